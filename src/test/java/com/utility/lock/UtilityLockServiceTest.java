/*
 * Robolectric tests of the lock button that UtilityLockService adds as an overlay window. They
 * cover its place, size and opacity from the preferences, a tap with and without device admin,
 * dragging, a refused window, and the restart after the task is removed.
 * AppTest.startService(null) creates the service, and overlay() finds its window among those that
 * Robolectric's window manager holds. Touches go straight to that view as hand-made MotionEvents.
 */
package com.utility.lock;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.utility.lock.preferences.Preferences;
import com.utility.lock.receiver.AdminReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UtilityLockServiceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void overlayTakesItsPlaceSizeAndOpacityFromThePreferences() {
        Preferences.put(app, Preferences.KEY_X, 120);
        Preferences.put(app, Preferences.KEY_Y, 340);
        Preferences.put(app, Preferences.KEY_ICON_SIZE, 40);
        // Opacity is kept in tenths: 8 becomes alpha 0.8.
        Preferences.put(app, Preferences.KEY_ICON_OPACITY, 8);
        UtilityLockService service = startService(null);

        View overlay = overlay();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(120, params.x);
        assertEquals(340, params.y);
        assertEquals(40, overlay.findViewById(R.id.image1).getLayoutParams().width);
        assertEquals(0.8f, overlay.getAlpha(), 0.001f);

        Preferences.put(app, Preferences.KEY_ICON_SIZE, 70);
        // params was read before the size changed. These assertions pass only when the service
        // updates that same LayoutParams object and the image's width together.
        service.updateImageParams();
        assertEquals(70, params.width);
        assertEquals(70, overlay.findViewById(R.id.image1).getLayoutParams().width);
    }

    @Test
    public void aTapLocksTheScreenForAnAdmin() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        // With the receiver registered as active admin, a tap locks the screen, and the test sees
        // that through KeyguardManager.
        startService(null);

        tap(overlay());

        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void aTapWithoutAdminRemovesTheOverlayAndStops() {
        Preferences.put(app, Preferences.KEY_LOCK_STATUS, true);
        UtilityLockService service = startService(null);

        // Without admin, the tap takes the overlay away, turns the lock flag off, shows a message
        // and stops the service.
        tap(overlay());

        assertNull(overlay());
        assertFalse(Preferences.get(app, Preferences.KEY_LOCK_STATUS, true));
        assertEquals("Not Registered as admin", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aDragMovesTheOverlayUnlessItsPositionIsFixed() {
        startService(null);
        View overlay = overlay();

        // The drag's end point is both applied to the window and saved as KEY_X and KEY_Y.
        drag(overlay, 60, 40);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(110, params.x);
        assertEquals(340, params.y);
        assertEquals(110, Preferences.get(app, Preferences.KEY_X, 0));
        assertEquals(340, Preferences.get(app, Preferences.KEY_Y, 0));

        Preferences.put(app, Preferences.KEY_IS_FIX_POSITION, true);
        // With KEY_IS_FIX_POSITION set, the same drag changes neither the window nor the saved
        // place.
        drag(overlay, 60, 40);
        assertEquals(110, params.x);
        assertEquals(110, Preferences.get(app, Preferences.KEY_X, 0));
    }

    @Test
    public void withoutLeaveToDrawOverAppsTheLockIsTurnedOff() throws Exception {
        Preferences.put(app, Preferences.KEY_LOCK_STATUS, true);
        // The button's picture is decoded after the window was refused.
        File picture = new File(app.getFilesDir(), "Profile Picture/images/local_9.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Preferences.put(app, Preferences.KEY_SAVE_DEFAULT_IMAGE, "local_9.png");
        // Built without AppTest.startService, so no bind is set up. The service's own
        // getSystemService hands it the refusing window manager.
        UtilityLockService service = Robolectric.buildService(NoOverlayAllowed.class).create().get();

        // The refused window leaves no overlay, turns the lock flag off and stops the service.
        assertNull(overlay());
        assertFalse(Preferences.get(app, Preferences.KEY_LOCK_STATUS, true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The refused view still receives the saved picture; the test checks this through the view
        // kept by NoOverlayAllowed.
        waitFor(() -> NoOverlayAllowed.refused.findViewById(R.id.image2).getVisibility() == View.VISIBLE);
    }

    @Test
    public void removingTheTaskStartsTheServiceAgain() {
        // Removing the task must start the service again with the same TAG category that
        // MainActivity uses.
        startService(null).onTaskRemoved(new Intent());

        Intent restart = host.getNextStartedService();
        assertEquals(UtilityLockService.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.hasCategory(UtilityLockService.TAG));
    }

    private static void tap(View overlay) {
        // Down and up at the same point, 50 ms apart.
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 500, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 500, 0));
    }

    private static void drag(View overlay, int dx, int dy) {
        // Down, one move by (dx, dy), then up at the moved point, over 200 ms.
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 500, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 200 + dx, 500 + dy, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 200 + dx, 500 + dy, 0));
    }

    /** A system that refuses the overlay window, as without leave to draw over other apps. */
    public static class NoOverlayAllowed extends UtilityLockService {
        /**
         * Static because Robolectric builds the service. It holds the view that was passed to the
         * refused addView.
         */
        static View refused;

        @Override
        public Object getSystemService(String name) {
            Object system = super.getSystemService(name);
            // Only the window manager is wrapped; every other service comes back unchanged.
            if (!WINDOW_SERVICE.equals(name)) return system;
            // WindowManager is an interface, so a dynamic proxy can forward all its calls to the
            // real one except addView. That call records the view and throws SecurityException, as
            // the system does without leave to draw over other apps.
            return Proxy.newProxyInstance(getClassLoader(), new Class<?>[]{WindowManager.class}, (proxy, method, args) -> {
                if (!method.getName().equals("addView")) return method.invoke(system, args);
                refused = (View) args[0];
                throw new SecurityException("permission denied");
            });
        }
    }
}
