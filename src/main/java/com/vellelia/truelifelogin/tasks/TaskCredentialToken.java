/*
 * Fetches a root token credential from the authenticate service in the background, then parses the
 * JSON reply on the main thread. An error object is turned into an SDK error JSON for onFailed,
 * along with a flag for one specific code. Otherwise, any access and refresh tokens are saved to
 * preferences before onSuccess receives the raw reply.
 */
package com.vellelia.truelifelogin.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.vellelia.truelifelogin.authentication.ParseComServerAuthenticate;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;
import com.vellelia.truelifelogin.utils.UtilsSDK;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCredentialToken extends AsyncTask<Void, Void, String> {

    private String TAG = TaskCredentialToken.class.getSimpleName();

    private WeakReference<Activity> activity;
    private ParseComServerAuthenticate service;
    private PreferencesTrueID pf;

    private OnTaskCredentialToken callback;

    public interface OnTaskCredentialToken {
        void onSuccess(String json);
        void onFailed(String code, boolean isTokenError);
    }

    public void setOnTaskCredentialToken(OnTaskCredentialToken callback) {
        this.callback = callback;
    }

    public TaskCredentialToken(Activity activity, ParseComServerAuthenticate service, PreferencesTrueID pf) {
        this.activity = new WeakReference<>(activity);
        this.service = service;
        this.pf = pf;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        // A reply that is not valid JSON ends in onFailed with the parser's message as the code.
        return service.getRootTokenCredential();
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("error")) {
                String code = jsonObject.getJSONObject("error").getString("code");
                JSONObject jObj = UtilsSDK.getErrorObject(activity.get(), jsonObject.getJSONObject("error"));
                // Only code 1403002 sets isTokenError. The caller gets the formatted error JSON,
                // not the raw code.
                boolean isTokenError = code.equals("1403002");
                callback.onFailed(jObj.toString(), isTokenError);
            } else {
                // A success reply without access_token still goes to onSuccess and leaves the
                // stored tokens untouched. If access_token is present, refresh_token must be
                // present too. Otherwise getString throws before either setter runs, so nothing is
                // saved and onFailed is called.
                if (jsonObject.has("access_token")) {
                    String at = jsonObject.getString("access_token");
                    String rt = jsonObject.getString("refresh_token");
                    pf.setRoot_token_credential(at);
                    pf.setRefresh_token_root(rt);
                    // Saving a new root token also clears the stored referral app value.
                    pf.setReferral_app("");
                }
                callback.onSuccess(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // isTokenError is always false for parse failures.
            callback.onFailed(e.getMessage(), false);
        }
    }

}
