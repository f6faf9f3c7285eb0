/*
 * A started service that, on an intent carrying the extra "TRUEID_SSO_START_SERVICE", schedules a
 * repeating timer. Each tick broadcasts that same action, every APIs.time_refresh_token seconds.
 * The timer is static, so all instances share it; a new start replaces it, and onDestroy cancels
 * it. Binding always yields null. START_STICKY asks the system to recreate the service after it is
 * killed.
 */
package com.vellelia.truelifelogin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vellelia.truelifelogin.utils.APIs;
import com.vellelia.truelifelogin.utils.Logcat;
import com.vellelia.truelifelogin.utils.TrackingService;

import java.util.Timer;
import java.util.TimerTask;

public class TrueService extends Service {
    String TAG = TrueService.class.getSimpleName();
    /**
     * A cancelled Timer cannot be scheduled again, which is why onStartCommand builds a new one
     * each time.
     */
    private static Timer timer = new Timer();

    public TrueService() {
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Both branches return null, so no client can bind to this service.
        if (arg0.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            return null;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A sticky restart can deliver a null intent; it skips scheduling and just returns
            // START_STICKY.
            if (intent != null) {
                // An intent without this extra makes getStringExtra return null. The call to
                // equals then throws, and the catch below logs the exception.
                if ((intent.getStringExtra("TRUEID_SSO_START_SERVICE")).equals("TRUEID_SSO_START_SERVICE")) {
                    Logcat.i(TrackingService.TAG, "Service Time : " + APIs.time_refresh_token * 1000);
                    // Cancels the previous timer before replacing it, so only one schedule runs.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setAction("TRUEID_SSO_START_SERVICE");
                            sendBroadcast(intent);
                        }
                    }, APIs.time_refresh_token * 1000, APIs.time_refresh_token * 1000);
                } else {
                    Logcat.i(TrackingService.TAG, "Service : NO ACTION");
                }
            }
        } catch (Exception e) {
            Logcat.i(TrackingService.TAG, "Service Exception :" + e.getMessage());
        }
        return Service.START_STICKY;
    }
}
