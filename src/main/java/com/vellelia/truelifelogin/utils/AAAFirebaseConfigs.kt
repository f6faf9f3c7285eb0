/*
 * Fetches remote JSON documents through SDKHttpServices.loadFireBase and keeps the data object of
 * each one in a local JSON file: APIs.json, errorCode.json or tracking.json. Each loader replaces
 * its cached file only when the reply code is 200, and otherwise leaves the old file in place.
 * Only the URL config is parsed further. jsonBinding copies the block for the environment held in
 * PreferencesTrueID into the static APIs fields and then into preferences, using the fresh data
 * or, when the fetch does not return 200, the cached file.
 */
package com.vellelia.truelifelogin.utils

import android.content.Context

import com.vellelia.truelifelogin.httpclient.SDKHttpServices

import org.json.JSONException
import org.json.JSONObject

/**
 * this class will be used to load dynamic configuration (URL) from FireBase services - AAA Config file
 * in home of SDK because there is no prefs at that time.
 */
class AAAFirebaseConfigs {
    companion object {

        private val TAG = AAAFirebaseConfigs::class.java.simpleName

        // Reference to variables in APIs class
        @JvmStatic
        fun loadUrlConfig(context: Context, pf: PreferencesTrueID) {

            // On code 200 the data object is bound into APIs first and then written to APIs.json,
            // replacing any earlier copy. Otherwise the last saved APIs.json, if present, is bound
            // instead, so the fields still get values when the fetch does not return 200.
            var httpServices = SDKHttpServices(context)

            val jData = httpServices.loadFireBase("https://sdk-config.example/AAA_CONFIG.json")
            try {
                // A reply without an integer code throws JSONException, which is only printed, so
                // neither the binding nor the cache fallback happens.
                if (jData.getInt("code") == 200) {

                    val jcon = jData.getJSONObject("data")

                    // Setup variables
                    jsonBinding(context, jcon.toString(), pf)

                    // Renew the json cache
                    if (FileSDK.isPresentJsonFile(context, "APIs.json")) {
                        FileSDK.deleteJsonFile(context, "APIs.json")
                    }

                    FileSDK.createJsonFile(context, "APIs.json", jcon.toString())
                } else {
                    // Use cached json if the response code somehow not 200 to read
                    val isFilePresent = FileSDK.isPresentJsonFile(context, "APIs.json")
                    if (isFilePresent) {
                        val jsonstrConfig = FileSDK.readJsonFile(context, "APIs.json")
                        // The cached text is the data object saved by an earlier success, so it
                        // has the per-environment shape that jsonBinding expects.
                        jsonBinding(context, jsonstrConfig, pf)
                    } else {
                        Logcat.e(TAG, "Cannot load file from AAA_CONFIG.json")
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        /**
         * Only refreshes the errorCode.json cache; on a non-200 reply the existing file is left as
         * it is.
         */
        @JvmStatic
        fun loadError(context: Context) {
            var httpServices = SDKHttpServices(context)

            val jData = httpServices.loadFireBase("https://sdk-config.example/AAA_ERROR_CODE.json")
            try {
                if (jData.getInt("code") == 200) {
                    val jcon = jData.getJSONObject("data")

                    // Renew the json cache
                    if (FileSDK.isPresentJsonFile(context, "errorCode.json")) {
                        FileSDK.deleteJsonFile(context, "errorCode.json")
                    }

                    FileSDK.createJsonFile(context, "errorCode.json", jcon.toString())
                } else {
                    // Keep the cached json if the response code somehow not 200
                    val isFilePresent = FileSDK.isPresentJsonFile(context, "errorCode.json")
                    if (!isFilePresent) {
                        Logcat.e(TAG, "Cannot load file from AAA_ERROR_CODE.json")
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * Same caching pattern for tracking.json, whose presence AAATracking.screen checks before
         * it reports screens.
         */
        @JvmStatic
        fun loadGA(context: Context) {
            val httpServices = SDKHttpServices(context)

            val jData = httpServices.loadFireBase("https://sdk-config.example/AAA_GA.json")
            try {
                if (jData.getInt("code") == 200) {
                    val jcon = jData.getJSONObject("data")

                    // Renew the json cache
                    if (FileSDK.isPresentJsonFile(context, "tracking.json")) {
                        FileSDK.deleteJsonFile(context, "tracking.json")
                    }

                    FileSDK.createJsonFile(context, "tracking.json", jcon.toString())
                } else {
                    // Keep the cached json if the response code somehow not 200
                    val isFilePresent = FileSDK.isPresentJsonFile(context, "tracking.json")
                    if (!isFilePresent) {
                        Logcat.e(TAG, "Cannot load file from AAA_GA.json")
                    }
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        /**
         * setup variables
         * @param strJson
         */
        private fun jsonBinding(context: Context, strJson: String, pf: PreferencesTrueID) {

            // Each key is read from the environment block in turn. A missing key or block throws
            // here, so the fields assigned so far stay updated while the rest, and the prefs
            // binding, stay unchanged.
            try {
                val environment = pf.environment

                Logcat.w(TAG, "Load URLs configs in environment : ${environment?.toUpperCase()}")
                // The expected shape is an object keyed by environment name, whose value holds
                // every key read below, for example web_signin_url and timeout.
                val jcon = JSONObject(strJson)

                APIs.web_signin_url = jcon.getJSONObject(environment).getString("web_signin_url")
                APIs.web_signup_url = jcon.getJSONObject(environment).getString("web_signup_url")
                APIs.web_verify_thaiid_url = jcon.getJSONObject(environment).getString("web_verify_thaiid_url")
                APIs.jwk_url = jcon.getJSONObject(environment).getString("jwk_url")
                APIs.web_recovery_url = jcon.getJSONObject(environment).getString("web_recovery_url")
                APIs.api_get_token_url = jcon.getJSONObject(environment).getString("api_get_token_url")
                APIs.api_get_user_info_url = jcon.getJSONObject(environment).getString("api_get_user_info_url")
                APIs.policy_th_url = jcon.getJSONObject(environment).getString("policy_th_url")
                APIs.policy_en_url = jcon.getJSONObject(environment).getString("policy_en_url")
                APIs.term_th_url = jcon.getJSONObject(environment).getString("term_th_url")
                APIs.term_en_url = jcon.getJSONObject(environment).getString("term_en_url")
                // The JSON key is api_revoke_url, while the field is revoke_url.
                APIs.revoke_url = jcon.getJSONObject(environment).getString("api_revoke_url")
                // timeout and time_refresh_token are read as integers, unlike the string URLs.
                APIs.timeout = jcon.getJSONObject(environment).getInt("timeout")
                APIs.time_refresh_token = jcon.getJSONObject(environment).getInt("time_refresh_token")
                APIs.api_get_root_token_credential = jcon.getJSONObject(environment).getString("api_get_root_token_credential")
                APIs.kid_android = jcon.getJSONObject(environment).getString("kid_android")
                APIs.default_scope = jcon.getJSONObject(environment).getString("default_scope")
                APIs.api_auth_qrcode = jcon.getJSONObject(environment).getString("api_auth_qrcode")
                // Also renamed: the server_datetime key fills api_server_time.
                APIs.api_server_time = jcon.getJSONObject(environment).getString("server_datetime")
                // The prefs copy of jwk_url, kid_android and api_get_token_url runs only after all
                // twenty fields are read, so a partly parsed config never reaches the prefs.
                APIs.tmn_binding_url = jcon.getJSONObject(environment).getString("tmn_binding_url")


                // To bind the value to the prefs
                UtilsSDK.bindPrefsFireBase(context, APIs.jwk_url, APIs.kid_android, APIs.api_get_token_url)

            } catch (e: JSONException) {
                // Failures are only printed; callers get no signal that the binding stopped early.
                e.printStackTrace()
            }

        }
    }
}
