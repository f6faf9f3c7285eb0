/*
 * Background task that loads URL and error configuration for the given preferences and builds a
 * TrackingService from a remote JSON config. It then hands that service to a callback on the main
 * thread. setOnLoadConfigs must be called before execute, because onPostExecute calls the callback
 * without a null check.
 */
package com.vellelia.truelifelogin.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.vellelia.truelifelogin.utils.AAAFirebaseConfigs;
import com.vellelia.truelifelogin.utils.Logcat;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;
import com.vellelia.truelifelogin.utils.TrackingService;

import java.lang.ref.WeakReference;

public class LoadConfigsDefault extends AsyncTask<Void, Void, Void> {

    protected static final String TAG = LoadConfigsDefault.class.getSimpleName();
    /**
     * Held weakly so a running task does not keep a finished Activity alive. Each of the three
     * calls in doInBackground reads it afresh with get().
     */
    private WeakReference<Activity> activity;
    private PreferencesTrueID preferences;
    private TrackingService trackingService;
    private OnLoadConfigs callback;

    public interface OnLoadConfigs {
        void onPostExecute(TrackingService trackingService);
    }

    public void setOnLoadConfigs(OnLoadConfigs callback) {
        this.callback = callback;
    }

    public LoadConfigsDefault(Activity activity, PreferencesTrueID preferences) {
        this.activity = new WeakReference<>(activity);
        this.preferences = preferences;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Runs off the main thread. trackingService is assigned here and read in onPostExecute,
        // which AsyncTask runs only after this method returns.
        AAAFirebaseConfigs.loadUrlConfig(activity.get(), preferences);
        AAAFirebaseConfigs.loadError(activity.get());
        trackingService = new TrackingService(activity.get(), "https://app-config.example/AAA_GA.json");
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        Logcat.i(TAG, "LoadConfigsDefault Success");
        callback.onPostExecute(trackingService);
    }

}
