/*
 * Robolectric checks of what the launcher's onCreate does: the lock flag it sets, the service
 * intent with the TAG category, and the activities it starts. A last test checks that
 * MyApplication adds its colour rows only once.
 */
package com.utility.lock;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.utility.lock.database.entity.UserImages;
import com.utility.lock.preferences.Preferences;
import com.utility.lock.receiver.AdminReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, AdminReceiver.class);

    @Test
    public void launcherTurnsTheLockOnAsksForAdminAndOpensChangeIcon() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(Preferences.get(app, Preferences.KEY_LOCK_STATUS, false));
        Intent service = host.getNextStartedService();
        assertEquals(UtilityLockService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.hasCategory(UtilityLockService.TAG));
        // The shadow hands back started activities newest first, so the admin request, started
        // after ImageActivity, comes out before it.
        Intent adminRequest = host.getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.getAction());
        assertEquals(admin, adminRequest.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(ImageActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anActiveAdminIsNotAskedAgain() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(ImageActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
        // With an active admin, only ImageActivity is started and nothing follows it.
        assertNull(host.getNextStartedActivity());
    }

    @Test
    public void colourRowsArePutInOnce() {
        // Robolectric has already created the application once. This second onCreate must find
        // rows 1 to 8 through isExists and add none; row 8 is the last colour, green_button.
        app.onCreate();

        assertEquals(8, UserImages.getAll().size());
        assertEquals("green_button", UserImages.get("8").imageName);
    }
}
