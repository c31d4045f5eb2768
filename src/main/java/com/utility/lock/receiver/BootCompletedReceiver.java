package com.utility.lock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.lock.UtilityLockService;
import com.utility.lock.preferences.Preferences;
import com.utility.lock.utils.Utils;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Ignores any broadcast other than boot completed, even when the receiver is reached with
        // another action.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;

        // Read on the main thread before the worker starts, so the thread only sees a final value.
        final boolean lockStatus = Preferences.get(context, Preferences.KEY_LOCK_STATUS, false);

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Every failure while checking or starting the service is silently dropped.
                try {

                    if (lockStatus) {

                        if (!Utils.isServiceRunning(context, UtilityLockService.class)) {
                            Intent intent = new Intent(context, UtilityLockService.class);
                            // The category only tags the intent, and the service still has to read
                            // it for it to matter.
                            intent.addCategory("utilityLockService");
                            context.startService(intent);
                        }

                    }

                } catch (Throwable t) {
                }
            }

        });

        thread.start();
    }
}
