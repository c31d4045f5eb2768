package com.utility.lock.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * Needed for device admin registration, and it uses the default callbacks only.
 */
public class AdminReceiver extends DeviceAdminReceiver {



}
