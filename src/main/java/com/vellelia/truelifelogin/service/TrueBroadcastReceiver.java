/*
 * On any broadcast, whatever its action, it logs and starts TrueService with the extra
 * "TRUEID_SSO_START_SERVICE", which onStartCommand requires before it schedules its timer.
 */
package com.vellelia.truelifelogin.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vellelia.truelifelogin.utils.Logcat;
import com.vellelia.truelifelogin.utils.TrackingService;

public class TrueBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logcat.i(TrackingService.TAG, "TrueBroadcastReceiver :");
        Intent intentService = new Intent(context, TrueService.class);
        intentService.putExtra("TRUEID_SSO_START_SERVICE", "TRUEID_SSO_START_SERVICE");
        context.startService(intentService);
    }
}
