/*
 * Runs JWTUtilsSDK.check in the background and maps its string result to a callback. Any result
 * containing sdk.error becomes onFailed with a formatted error JSON and a JWTInvalidCase. Anything
 * else goes unchanged to onSucceed. setOnJWTListener must be called before execute.
 */
package com.vellelia.truelifelogin.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.vellelia.truelifelogin.constants.JWTInvalidCase;
import com.vellelia.truelifelogin.internal.JWTUtilsSDK;
import com.vellelia.truelifelogin.utils.UtilsSDK;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class TaskJWTValid extends AsyncTask<String, Void, String> {

    protected static final String TAG = TaskJWTValid.class.getSimpleName();
    private WeakReference<Context> context;
    private OnJWTListener callback;

    public interface OnJWTListener {
        void onSucceed(String response);
        void onFailed(String code, JWTInvalidCase invalidCase);
    }

    public void setOnJWTListener(OnJWTListener callback) {
        this.callback = callback;
    }

    public TaskJWTValid(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // String params passed to execute are ignored; the check depends only on the context.
        return JWTUtilsSDK.check(context.get());
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Detection uses contains, but the switch needs an exact match. A result that holds
        // sdk.error#486001 together with any extra text falls through to NONE instead of EXPIRE.
        if (response.contains("sdk.error")) {
            JSONObject jObj = UtilsSDK.getErrorObject(context.get(), JWTUtilsSDK.getErrorCode(response));
            switch (response) {
                case "sdk.error#486001":
                    // jwt Expired
                    callback.onFailed(jObj.toString(), JWTInvalidCase.EXPIRE);
                    break;
                case "sdk.error#486009":
                    // jwt Revoke
                    callback.onFailed(jObj.toString(), JWTInvalidCase.REVOKE);
                    break;
                default: // Other
                    callback.onFailed(jObj.toString(), JWTInvalidCase.NONE);
                    break;
            }
        } else {
            callback.onSucceed(response);
        }
    }

}
