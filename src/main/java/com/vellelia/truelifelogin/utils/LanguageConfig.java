/*
 * All the work happens in the constructor. It copies the activity's configuration, sets the
 * requested locale on the copy, and reads each message from resources built for that copy into a
 * public field.
 */
package com.vellelia.truelifelogin.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.vellelia.truelifelogin.R;

import java.util.Locale;

/**
 * The native login's messages in the SDK's language (pf.getLanguage()); a language with no
 * translation falls back to the default texts.
 */
public class LanguageConfig {

    public String error_user;
    public String error_pass;
    public String error_wrong_user;
    public String error_server_wrong_id_1;
    public String error_server_wrong_id_2;
    public String error_server_wrong_id_3;
    public String error_server_wrong_id_4;

    public LanguageConfig(Activity activity, String language) {
        // A copy, so the activity's own configuration and resources stay as they were.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        // A null or empty language keeps the device's locale, while a code such as "fr" selects
        // new Locale("fr") instead.
        if (language != null && !language.isEmpty()) {
            configuration.setLocale(new Locale(language));
        }
        Resources res = activity.createConfigurationContext(configuration).getResources();

        // Each message is read once here, so a later change of language needs a new
        // LanguageConfig.
        error_user = res.getString(R.string.trueid_error_user);
        error_pass = res.getString(R.string.trueid_error_pass);
        error_wrong_user = res.getString(R.string.trueid_error_wrong_user);
        error_server_wrong_id_1 = res.getString(R.string.trueid_error_server_wrong_id_1);
        error_server_wrong_id_2 = res.getString(R.string.trueid_error_server_wrong_id_2);
        error_server_wrong_id_3 = res.getString(R.string.trueid_error_server_wrong_id_3);
        error_server_wrong_id_4 = res.getString(R.string.trueid_error_server_wrong_id_4);
    }
}
