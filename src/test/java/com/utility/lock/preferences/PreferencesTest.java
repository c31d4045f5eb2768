/*
 * Checks that Preferences stores boolean, int and string values under its keys, reads them back
 * with defaults, and removes or clears them.
 */
package com.utility.lock.preferences;

import android.app.Application;
import android.content.Context;

import com.utility.lock.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PreferencesTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void typedValuesAreKeptInTheLockprefFile() {
        Preferences.put(app, Preferences.KEY_LOCK_STATUS, true);
        Preferences.put(app, Preferences.KEY_ICON_SIZE, 40);
        Preferences.put(app, Preferences.KEY_SAVE_DEFAULT_IMAGE, "blue_button");

        assertTrue(Preferences.get(app, Preferences.KEY_LOCK_STATUS, false));
        assertEquals(40, Preferences.get(app, Preferences.KEY_ICON_SIZE, 0));
        assertEquals("blue_button", Preferences.get(app, Preferences.KEY_SAVE_DEFAULT_IMAGE, ""));
        // A count of exactly three holds only if the preference file was empty before these puts.
        assertEquals(3, Preferences.getAll(app).size());
        // Reading the file named PREFS_NAME directly shows that KEY_ICON_SIZE is stored as an int
        // under the key ICON_SIZE.
        assertEquals(40, app.getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE).getInt("ICON_SIZE", 0));

        Preferences.remove(app, Preferences.KEY_ICON_SIZE);
        assertFalse(Preferences.contains(app, Preferences.KEY_ICON_SIZE));
        // After the removal the caller's default, here 50, comes back instead of the old value 40.
        assertEquals(50, Preferences.get(app, Preferences.KEY_ICON_SIZE, 50));

        // The test expects clear to report success.
        assertTrue(Preferences.clear(app));
        assertTrue(Preferences.getAll(app).isEmpty());
    }
}
