/*
 * An intent service that logs each received intent's string form at debug level and does nothing
 * more with it.
 */
package com.vellelia.truelifelogin.service;

import android.app.IntentService;
import android.content.Intent;

import com.vellelia.truelifelogin.utils.Logcat;

public class TrueIntentService extends IntentService {

    private TrueIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logcat.d("TrueIntentService", intent.toString());
    }
}
