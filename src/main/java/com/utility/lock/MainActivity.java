package com.utility.lock;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.utility.lock.preferences.Preferences;
import com.utility.lock.receiver.AdminReceiver;

/**
 * The launcher: turns the lock on, starts the overlay, asks for device admin when it is missing
 * and opens the "Change icon" screen.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the service is started, so the lock already reads as on by the time the
        // service runs.
        Preferences.put(getApplicationContext(), Preferences.KEY_LOCK_STATUS, true);

        Intent serviceIntent = new Intent(this, UtilityLockService.class);
        // The restart after the task is removed carries the same category, so both starts look
        // alike to the service.
        serviceIntent.addCategory(UtilityLockService.TAG);
        startService(serviceIntent);

        startActivity(new Intent(this, ImageActivity.class));

        // Asked last so that the system's request shows above the "Change icon" screen.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName adminComponent = new ComponentName(this, AdminReceiver.class);
        // With an active admin only the Change icon screen is started, and no request is made.
        if (!devicePolicyManager.isAdminActive(adminComponent)) {
            Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            startActivity(adminIntent);
        }

        // Only this screen ends; the service and the screens started above carry on.
        finish();
    }
}
