package com.utility.lock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.utility.lock.database.DatabaseInterface;
import com.utility.lock.preferences.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in a fresh app: the app keeps its database handler and preferences in statics,
 * which Robolectric does not clear between tests. AsyncTasks run at once; plain threads are waited
 * for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Records the services and activities the app starts and answers its bindService calls; taken
     * fresh before each test.
     */
    protected ShadowApplication host;

    /**
     * Starts the app from its launcher as Android does, plays the host's part for the service it
     * starts (created, then handed to bindService) and returns the screen it opens.
     */
    ImageActivity launch() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records the start, so the service is created here by hand.
        startService(host.getNextStartedService());
        // When an admin request is made, it comes back first here; it names an action and no
        // component.
        Intent screen = host.getNextStartedActivity();
        // Past the device-admin request, which is left unanswered.
        if (screen.getComponent() == null) screen = host.getNextStartedActivity();
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, screen).setup().get();
        // The grid is filled off the main thread; the spinner going away marks it done.
        waitFor(() -> activity.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        return activity;
    }

    UtilityLockService startService(Intent intent) {
        UtilityLockService service = Robolectric.buildService(UtilityLockService.class, intent).create().get();
        // Without this, bindService from the screens would get no binder from the service.
        host.setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), UtilityLockService.class), service.onBind(intent));
        return service;
    }

    @Before
    public void runAsyncTasksInline() {
        host = shadowOf(RuntimeEnvironment.getApplication());
        // AsyncTasks run on the calling thread; a test may override this again to hold them back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void forgetAppStatics() throws Exception {
        // Looked up by name, so renaming either field makes every test fail at teardown.
        Field handler = DatabaseInterface.class.getDeclaredField("databaseHandler");
        handler.setAccessible(true);
        // Closed before it is dropped, so the next test's app opens the database afresh.
        if (handler.get(null) != null) ((SQLiteOpenHelper) handler.get(null)).close();
        handler.set(null, null);
        Field preferences = Preferences.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }

    /** The lock button's window, or null when none is added. */
    static View overlay() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews())
            if (view.findViewById(R.id.image1) != null) return view;
        return null;
    }

    /** The tint of the overlay's built-in image. */
    static int overlayColor() {
        ImageView image = (ImageView) overlay().findViewById(R.id.image1);
        // Throws when no overlay is added or image1 has no colour filter.
        return ((PorterDuffColorFilter) image.getDrawable().getColorFilter()).getColor();
    }

    /** Runs the main looper until the condition holds, for work that the app hands to a thread. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 50 s of looper time and about 5 s of real sleep before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            // The real sleep gives the app's own threads time to run; idling the looper does not
            // run them.
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
