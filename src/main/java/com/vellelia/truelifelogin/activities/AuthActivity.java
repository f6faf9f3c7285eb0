/*
 * Accepts access and refresh tokens handed over in the launching intent and saves them into the
 * SDK preferences as both the root and the client token pair. It can then open the host app
 * through a URL scheme taken from a string resource. It always closes itself without showing any
 * screen.
 */
package com.vellelia.truelifelogin.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.vellelia.truelifelogin.utils.Logcat;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;

/**
 * Authentication activity.
 */
public class AuthActivity extends Activity {

    private String TAG = AuthActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logcat.i(TAG, "onCreate()");

        Intent intent = getIntent();
        String access_token = intent.getStringExtra("access_token");
        String refresh_token = intent.getStringExtra("refresh_token");
        boolean isFromMore = intent.getBooleanExtra("isFromMore", false);

        PreferencesTrueID pf = new PreferencesTrueID(this);

        // Both tokens must be present and non-empty. If either is missing, nothing is written and
        // the stored tokens stay as they were.
        if (access_token != null && !"".equals(access_token) && refresh_token != null && !"".equals(refresh_token)) {

            Logcat.i(TAG, "Set token to sdk preference.");

            pf.setAccess_token_root(access_token);
            pf.setRefresh_token_root(refresh_token);
            pf.setAccess_token_client(access_token);
            pf.setRefresh_token_client(refresh_token);
            pf.setRoot_refresh_token(refresh_token);
            pf.setVersion("3");

            if (isFromMore) {

                Logcat.i(TAG, "Data isFromMore is true");

                Resources resources = this.getResources();
                // The scheme is looked up by resource name at run time, so the app must define a
                // string named trueid_client_scheme_for_app.
                int schemeResourceId = resources.getIdentifier("trueid_client_scheme_for_app", "string", this.getPackageName());

                Intent clientIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(getString(schemeResourceId) + "://?referral=trueid");
                clientIntent.setData(uri);
                clientIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(clientIntent);
            }

        } else {
            Logcat.d(TAG, "AccessToken or RefreshToken not found.");
        }

        // Reached on every path, so the activity never stays on screen.
        finish();
    }

}
