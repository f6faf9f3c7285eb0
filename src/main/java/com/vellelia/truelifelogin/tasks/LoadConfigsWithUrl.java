/*
 * Does the same configuration load as the default loader. When it finishes, it also picks a web
 * page URL by name, appends the caller's query string, and passes both the TrackingService and the
 * full URL to the callback. The APIs URL fields are read only in onPostExecute, after
 * loadUrlConfig has run in the background.
 */
package com.vellelia.truelifelogin.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.vellelia.truelifelogin.utils.AAAFirebaseConfigs;
import com.vellelia.truelifelogin.utils.APIs;
import com.vellelia.truelifelogin.utils.Logcat;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;
import com.vellelia.truelifelogin.utils.TrackingService;

import java.lang.ref.WeakReference;

public class LoadConfigsWithUrl extends AsyncTask<Void, Void, Void> {

    protected static final String TAG = LoadConfigsWithUrl.class.getSimpleName();
    private WeakReference<Activity> activity;
    private PreferencesTrueID preferences;

    private TrackingService trackingService;
    private OnLoadConfigs callback;
    private String urlName;
    /**
     * Appended verbatim to the chosen URL. Inside doInBackground, the varargs parameter with the
     * same name hides this field.
     */
    private String params;

    public interface OnLoadConfigs {
        void onPostExecute(TrackingService trackingService, String url);
    }

    public void setOnLoadConfigs(OnLoadConfigs callback) {
        this.callback = callback;
    }

    public LoadConfigsWithUrl(Activity activity, PreferencesTrueID preferences, String urlName, String params) {
        this.activity = new WeakReference<>(activity);
        this.preferences = preferences;
        this.urlName = urlName;
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        AAAFirebaseConfigs.loadUrlConfig(activity.get(), preferences);
        AAAFirebaseConfigs.loadError(activity.get());
        trackingService = new TrackingService(activity.get(), "https://app-config.example/AAA_GA.json");
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Logcat.i(TAG, "LoadConfigsWithUrl Success");
        // The name match is case-insensitive, and a null urlName throws here. An unknown name
        // leaves url empty, so the callback receives only params. For example, urlName "SignUp"
        // with params "?device=android..." gives web_signup_url followed by that query.
        String url = "";
        if (urlName.equalsIgnoreCase("signin")) {
            url = APIs.web_signin_url;
        } else if (urlName.equalsIgnoreCase("signup")) {
            url = APIs.web_signup_url;
        } else if (urlName.equalsIgnoreCase("verify")) {
            url = APIs.web_verify_thaiid_url;
        } else if (urlName.equalsIgnoreCase("recovery")) {
            url = APIs.web_recovery_url;
        }
        url = url + params;

        callback.onPostExecute(trackingService, url);
    }

}
