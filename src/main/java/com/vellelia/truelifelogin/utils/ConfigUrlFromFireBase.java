/*
 * Downloads remote JSON configuration, keeps a copy in app storage, and loads the settings for the
 * current environment into the static APIs fields. getConfigUrlFromFireBase prefers a fresh
 * download. It falls back to the stored APIs.json when offline, when the response carries an
 * "error" key, or when parsing fails, and every path that finds data ends in jsonBinding.
 * getErrorCodeFromFireBase only refreshes the stored errorCode.json and parses nothing. Both
 * methods share the Context for storage, and binding reads the environment from PreferencesTrueID.
 */
package com.vellelia.truelifelogin.utils;

import android.content.Context;

import com.vellelia.truelifelogin.httpclient.Validate;
import com.vellelia.truelifelogin.libraries.CurlFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUrlFromFireBase {

    protected static final String TAG = ConfigUrlFromFireBase.class.getSimpleName();
    private Context context;
    private PreferencesTrueID pf;

    public ConfigUrlFromFireBase(Context context, PreferencesTrueID pf) {
        this.context = context;
        this.pf = pf;
    }

    /**
     * The stored errorCode.json is replaced only when the download is non-null and non-empty, so a
     * failed fetch leaves the previous copy in place.
     */
    public void getErrorCodeFromFireBase(String url_error_code) {
        // Get json from firebase
        String DataJsonFireBase = CurlFunctions.getDataFromUrlFireBase(url_error_code, "errorCode.json");
        // Check errorCode.json file into storage
        boolean checkFile = FileSDK.isPresentJsonFile(context, "errorCode.json");
        if (DataJsonFireBase != null && !DataJsonFireBase.isEmpty()) {
            if (checkFile) {
                FileSDK.deleteJsonFile(context, "errorCode.json");
            }
            FileSDK.createJsonFile(context, "errorCode.json", DataJsonFireBase);
        }
    }

    public void getConfigUrlFromFireBase(String url) {
        boolean checkNetwork;
        String responseServer = null;
        checkNetwork = Validate.hasInternetAccess(context);
        if (checkNetwork) {
            String response;
            response = CurlFunctions.getDataFromUrlFireBase(url, "APIs.json");
            //Check file on Json is success or error
            try {
                // A null or non-JSON response throws here and lands in the catch, which takes the
                // same stored-file fallback as an error response.
                JSONObject jsonObject = new JSONObject(response);
                // A response object that contains an "error" key counts as a failed download: the
                // stored copy is bound and left unchanged.
                boolean isError = jsonObject.has("error");
                if (isError) {
                    if (FileSDK.isPresentJsonFile(context, "APIs.json")) {
                        responseServer = FileSDK.readJsonFile(context, "APIs.json");
                        jsonBinding(responseServer);
                    } else {
                        Logcat.e(TAG, "Cannot load file from AAA_CONFIG.json");
                    }
                } else {
                    // Binding runs before the file is rewritten, and jsonBinding swallows its own
                    // JSONException, so the stored copy is replaced even if binding stopped
                    // partway.
                    responseServer = response;
                    jsonBinding(responseServer);
                    if (FileSDK.isPresentJsonFile(context, "APIs.json")) {
                        FileSDK.deleteJsonFile(context, "APIs.json");
                    }
                    FileSDK.createJsonFile(context, "APIs.json", response);

                }
            } catch (Exception e) {
                if (FileSDK.isPresentJsonFile(context, "APIs.json")) {
                    responseServer = FileSDK.readJsonFile(context, "APIs.json");
                    jsonBinding(responseServer);
                } else {
                    Logcat.e(TAG, "Cannot load file from AAA_CONFIG.json");
                }
                e.printStackTrace();
            }
        } else {
            // Without internet access no download is tried, and only the stored copy can supply
            // the configuration.
            if (FileSDK.isPresentJsonFile(context, "APIs.json")) {
                responseServer = FileSDK.readJsonFile(context, "APIs.json");
                jsonBinding(responseServer);
            } else {
                Logcat.e(TAG, "Cannot load file from AAA_CONFIG.json");
            }
        }
    }

    /**
     * Reads the object named by the current environment. For example, with environment "staging",
     * {"staging":{"timeout":30,...}} sets APIs.timeout to 30. Every key is required. A missing key
     * throws at that line, so earlier fields keep their new values, later ones keep their old
     * values, and bindPrefsFireBase is skipped.
     */
    private void jsonBinding(String response) {
        try {
            String environment = pf.getEnvironment();
            Logcat.w(TAG, "SDK running on environment : " + environment);
            JSONObject jsonObject = new JSONObject(response);

            APIs.web_signin_url = jsonObject.getJSONObject(environment).getString("web_signin_url");
            APIs.web_signup_url = jsonObject.getJSONObject(environment).getString("web_signup_url");
            APIs.web_verify_thaiid_url = jsonObject.getJSONObject(environment).getString("web_verify_thaiid_url");
            APIs.jwk_url = jsonObject.getJSONObject(environment).getString("jwk_url");
            APIs.web_recovery_url = jsonObject.getJSONObject(environment).getString("web_recovery_url");
            APIs.api_get_token_url = jsonObject.getJSONObject(environment).getString("api_get_token_url");
            APIs.api_get_user_info_url = jsonObject.getJSONObject(environment).getString("api_get_user_info_url");
            APIs.policy_th_url = jsonObject.getJSONObject(environment).getString("policy_th_url");
            APIs.policy_en_url = jsonObject.getJSONObject(environment).getString("policy_en_url");
            APIs.term_th_url = jsonObject.getJSONObject(environment).getString("term_th_url");
            APIs.term_en_url = jsonObject.getJSONObject(environment).getString("term_en_url");
            APIs.revoke_url = jsonObject.getJSONObject(environment).getString("api_revoke_url");
            APIs.timeout = jsonObject.getJSONObject(environment).getInt("timeout");
            APIs.time_refresh_token = jsonObject.getJSONObject(environment).getInt("time_refresh_token");
            APIs.api_get_root_token_credential = jsonObject.getJSONObject(environment).getString("api_get_root_token_credential");
            APIs.kid_android = jsonObject.getJSONObject(environment).getString("kid_android");
            APIs.default_scope = jsonObject.getJSONObject(environment).getString("default_scope");
            APIs.api_auth_qrcode = jsonObject.getJSONObject(environment).getString("api_auth_qrcode");
            APIs.tmn_binding_url = jsonObject.getJSONObject(environment).getString("tmn_binding_url");

            // Reached only when every key above was found; it hands the jwk URL, kid and token URL
            // to UtilsSDK.bindPrefsFireBase.
            UtilsSDK.bindPrefsFireBase(context, APIs.jwk_url, APIs.kid_android, APIs.api_get_token_url);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
}
