package com.utility.lock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.utility.lock.UtilityLockService;
import com.utility.lock.preferences.Preferences;
import com.utility.lock.utils.Utils;

/**
 * Restarts the lock service on any received broadcast, with no check on its action.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i("CCR", "onreceive called");

        // Lock status is read once per broadcast, and only a true value starts the service.
        final boolean lockStatus = Preferences.get(context, Preferences.KEY_LOCK_STATUS, false);

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // startService can throw on newer platforms when called from the background, and
                // such errors are dropped here.
                try {

                    if (lockStatus) {

                        // Checking first avoids sending a second start to a service that is
                        // already running.
                        if (!Utils.isServiceRunning(context, UtilityLockService.class)) {
                            Intent intent = new Intent(context, UtilityLockService.class);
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
