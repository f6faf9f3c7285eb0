/*
 * Signs in with a username and password in the background through the service's native login call,
 * sending client and device values from preferences. On the main thread, the JSON reply either
 * becomes a formatted SDK error for onFailed, or has its tokens stored through UtilsSDK before
 * onSuccess receives it.
 */
package com.vellelia.truelifelogin.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.vellelia.truelifelogin.authentication.ParseComServerAuthenticate;
import com.vellelia.truelifelogin.utils.Logcat;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;
import com.vellelia.truelifelogin.utils.UtilsSDK;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class TaskLogin extends AsyncTask<String, Void, String> {

    private String TAG = TaskLogout.class.getSimpleName();

    private WeakReference<Activity> activity;
    private PreferencesTrueID pf;
    private ParseComServerAuthenticate service;

    private OnTaskLogin callback;

    public interface OnTaskLogin {
        void onSuccess(String response);
        void onFailed(String code);
    }

    public TaskLogin(Activity activity, ParseComServerAuthenticate service, PreferencesTrueID pf) {
        this.activity = new WeakReference<>(activity);
        this.service = service;
        this.pf = pf;
    }

    public void setOnTaskLogin(OnTaskLogin callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // execute must be given the username first and the password second, both as strings.
        String username = params[0];
        String password = params[1];
        return service.getAccessTokenLoginNative(username, password,
                pf.getClient_id(), pf.getAndroid_id(), pf.getAndroid_model(),
                pf.getLocation(), pf.getIp_address(), pf.getScope());
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        Logcat.i(TAG, "TaskLogin Success");
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("error")) {
                JSONObject jObj = UtilsSDK.getErrorObject(activity.get(), jsonObject.getJSONObject("error"));
                callback.onFailed(jObj.toString());
            } else {
                UtilsSDK.setPreferenceToken(jsonObject, activity.get());
                // The reply is passed on as jsonObject.toString(), so its key order and spacing
                // may differ from the raw response.
                callback.onSuccess(jsonObject.toString());
            }
        } catch (Exception e) {
            // This catches any exception, including ones thrown by setPreferenceToken or by the
            // success callback itself. So one run can call onSuccess and then onFailed as well. A
            // null or non-JSON response also ends here.
            callback.onFailed(e.getMessage());
        }
    }

}
