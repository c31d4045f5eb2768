/*
 * Drives the app's broadcast receivers through Robolectric and checks which broadcasts start
 * UtilityLockService. Boot and connectivity broadcasts should start it only while KEY_LOCK_STATUS
 * is true, and a connectivity broadcast should also skip the start once the activity manager lists
 * the service as running. The admin receiver is checked against its manifest entry and its
 * declared policies. Both helper assertions take the recorded service start off the queue, so each
 * check sees only starts made after the previous one.
 */
package com.utility.lock.receiver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.utility.lock.AppTest;
import com.utility.lock.UtilityLockService;
import com.utility.lock.preferences.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheServiceOnlyWhenTheLockIsOn() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNoServiceStarted();

        Preferences.put(app, Preferences.KEY_LOCK_STATUS, true);
        // A direct call with a screen-on intent checks that the boot receiver ignores actions
        // other than boot completed, even with the lock on.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNoServiceStarted();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertServiceStarted();
    }

    @Test
    public void connectivityStartsTheServiceOnlyWhenTheLockIsOnAndItIsNotRunning() throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNoServiceStarted();

        Preferences.put(app, Preferences.KEY_LOCK_STATUS, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertServiceStarted();

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, UtilityLockService.class);
        // Registering a running entry for UtilityLockService makes the activity manager report it
        // as running, and the test expects no start after that.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNoServiceStarted();
    }

    @Test
    public void adminReceiverIsADeviceAdminThatMayForceLock() throws Exception {
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        // GET_META_DATA loads the receiver's meta-data, which DeviceAdminInfo needs in order to
        // read the declared policies.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission);
        ResolveInfo resolved = new ResolveInfo();
        resolved.activityInfo = receiver;
        assertTrue(new DeviceAdminInfo(app, resolved).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
        // The query for the admin-enabled action, limited to this package, must resolve to
        // AdminReceiver as its first match.
        assertEquals(admin, app.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()), 0).get(0).activityInfo.getComponentName());
    }

    private void assertServiceStarted() throws InterruptedException {
        // Peeking leaves the start recorded; getNextStartedService below then removes it, so later
        // checks do not see it again.
        waitFor(() -> host.peekNextStartedService() != null);
        Intent started = host.getNextStartedService();
        assertEquals(UtilityLockService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasCategory(UtilityLockService.TAG));
    }

    /** The receivers decide on a thread of their own, so it is given time first. */
    private void assertNoServiceStarted() throws InterruptedException {
        Thread.sleep(300);
        // Idling the main looper runs any work queued on the main thread, so a start made there is
        // recorded before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getNextStartedService());
    }
}
