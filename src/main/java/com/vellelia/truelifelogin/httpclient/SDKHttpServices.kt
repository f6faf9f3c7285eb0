/*
 * Builds the requests for the login SDK's token, QR, logout, profile, binding and server-time
 * calls, and sends each one through a new SDKHttpClient. Most parameters come from the
 * PreferencesTrueID instance created in init; logout and getProfileServer read only the instance
 * passed in, while loginFromNative reads from both. Form-style calls use the encoded Uri.Builder
 * query as the POST body, and bindingTrueMoney sends JSON instead. All calls block on network I/O,
 * and the request methods return the client's JSONObject unchanged.
 */
package com.vellelia.truelifelogin.httpclient

import android.content.Context
import android.net.Uri
import android.os.StrictMode

import com.vellelia.truelifelogin.libraries.JWTUtils
import com.vellelia.truelifelogin.utils.APIs
import com.vellelia.truelifelogin.utils.PreferencesTrueID

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress

import org.apache.commons.net.ntp.NTPUDPClient
import org.json.JSONException
import org.json.JSONObject

class SDKHttpServices(private val context: Context) {
    private var pf: PreferencesTrueID

    init {
        this.pf = PreferencesTrueID(this.context)
    }

    /**
     * Sends a refresh_token grant. The URL falls back to the stored pf.apiGetTokenUrl when
     * APIs.api_get_token_url is null, and scope is added only when isRoot is true.
     */
    fun postRefreshToken(refreshToken: String, isRoot: Boolean): JSONObject {
        val builder = Uri.Builder()
        builder.appendQueryParameter("client_id", pf.client_id)
        builder.appendQueryParameter("grant_type", "refresh_token")
        builder.appendQueryParameter("refresh_token", refreshToken)
        builder.appendQueryParameter("device_id", pf.android_id)
        builder.appendQueryParameter("device_model", pf.android_model)
        builder.appendQueryParameter("latlong", pf.location)
        builder.appendQueryParameter("ip_address", pf.ip_address)
        if (isRoot) {
            builder.appendQueryParameter("scope", pf.scope)
        }

        // Uri.Builder percent-encodes each value and joins the pairs with &; for example, a token
        // a+b becomes refresh_token=a%2Bb. This string is the POST body.
        val query = builder.build().encodedQuery
        return SDKHttpClient(context).post(
            APIs.api_get_token_url
                ?: pf.apiGetTokenUrl, query, ""
        )
    }


    /**
     * QR grant: posts the scanned qrData together with the stored client refresh token and the
     * device fields, with no bearer.
     */
    fun sendQRData(qrData: String): JSONObject {
        val builder = Uri.Builder()
        builder.appendQueryParameter("client_id", pf.client_id)
        builder.appendQueryParameter("grant_type", "qr_code")
        builder.appendQueryParameter("scope", pf.scope)
        builder.appendQueryParameter("device_id", pf.android_id)
        builder.appendQueryParameter("device_model", pf.android_model)
        builder.appendQueryParameter("latlong", pf.location)
        builder.appendQueryParameter("ip_address", pf.ip_address)
        builder.appendQueryParameter("refresh_token", pf.refresh_token_client)
        builder.appendQueryParameter("qr_data", qrData)

        val query = builder.build().encodedQuery
        return SDKHttpClient(context).post(APIs.api_auth_qrcode, query, "")
    }

    /**
     * Get Server Time URL
     *
     * @return time Server
     */
    @Synchronized
    @Throws(JSONException::class)
    fun getServerTime(): Long {
        // After a failed request the client returns an empty object, so getJSONObject throws the
        // declared JSONException. Otherwise the result is 0 unless the code is 200 and data has a
        // date; @Synchronized serialises calls on this instance.
        val response = SDKHttpClient(context).get(APIs.api_server_time)
        val data = response.getJSONObject(SDKJsonParser.DATA)
        val code = response.getInt(SDKJsonParser.CODE)
        var time: Long = 0
        if (code == HttpURLConnection.HTTP_OK) {
            if (data.has("date")) {
                time = data.getLong("date")
            }
        }
        return time
    }

    /**
     * Returns the NTP transmit timestamp in whole seconds, e.g. 1700000123456 ms becomes
     * 1700000123. The result is 0 when no timestamp comes back, and lookup or socket failures
     * propagate as IOException.
     */
    @Throws(IOException::class)
    fun serverTimeNTP(): Long {
        // The UDP exchange runs on the calling thread. Permitting everything stops StrictMode from
        // rejecting that network access, and the policy stays in force on the thread afterwards.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        var server_time: Long = 0
        val ntpUDPClient = NTPUDPClient()
        val ntpInfo =
            ntpUDPClient.getTime(InetAddress.getByName(APIs.external_ntp_google))
        val message = ntpInfo?.message
        val timeStamp = message?.transmitTimeStamp
        if (timeStamp != null) {
            server_time = timeStamp.time / 1000
        }

        return server_time
    }

    /**
     * Sends only the login code, root_token and scope, with no client or device fields.
     */
    fun tokenFromCode(loginCode: String): JSONObject {
        val builder = Uri.Builder()
        builder.appendQueryParameter("login_code", loginCode)
        builder.appendQueryParameter("root_token", "1")
        builder.appendQueryParameter("scope", pf.scope)

        val query = builder.build().encodedQuery
        return SDKHttpClient(context).post(APIs.api_get_token_url, query, "")
    }


    /**
     * Posts to the revoke URL with the passed preferences' client access token as bearer; every
     * field comes from pref, none from pf.
     */
    fun logout(pref: PreferencesTrueID): JSONObject {
        val builder = Uri.Builder()
        builder.appendQueryParameter("ip_address", pref.ip_address)
        builder.appendQueryParameter("client_id", pref.client_id)
        builder.appendQueryParameter("device_model", pref.android_model)
        builder.appendQueryParameter("latlong", pref.location)

        val query = builder.build().encodedQuery
        return SDKHttpClient(context).post(
            APIs.revoke_url,
            query,
            pref.access_token_client
        )
    }


    /**
     * Fetches the profile with a POST carrying only ip and location, authorised by the passed
     * preferences' access token.
     */
    fun getProfileServer(pref: PreferencesTrueID): JSONObject {
        val builder = Uri.Builder()
        builder.appendQueryParameter("ip_address", pref.ip_address)
        builder.appendQueryParameter("latlong", pref.location)

        val query = builder.build().encodedQuery
        return SDKHttpClient(context).post(
            APIs.api_get_user_info_url,
            query,
            pref.access_token_client
        )
    }


    /**
     * Plain unauthenticated GET, returned in the same envelope.
     */
    fun loadFireBase(urlFireBase: String): JSONObject {
        return SDKHttpClient(context)[urlFireBase]
    }


    /**
     * Password grant: the password goes through JWTUtils.encode before sending. client_id comes
     * from pref, while scope and the device fields come from pf.
     */
    fun loginFromNative(user: String, pass: String, pref: PreferencesTrueID): JSONObject {
        val builder = Uri.Builder()
        builder.appendQueryParameter("username", user)
        builder.appendQueryParameter("password", JWTUtils.encode(pass))
        builder.appendQueryParameter("client_id", pref.client_id)
        builder.appendQueryParameter("grant_type", "password")
        builder.appendQueryParameter("scope", pf.scope)
        builder.appendQueryParameter("state", "1")
        builder.appendQueryParameter("extras", "android")
        builder.appendQueryParameter("device_id", pf.android_id)
        builder.appendQueryParameter("device_model", pf.android_model)
        builder.appendQueryParameter("latlong", pf.location)
        builder.appendQueryParameter("root_token", "1")
        builder.appendQueryParameter("ip_address", pf.ip_address)

        val query = builder.build().encodedQuery
        return SDKHttpClient(context).post(APIs.api_get_token_url, query, "")
    }


    /**
     * Authorization-code grant: code and verifier come from the caller and redirect_uri from the
     * stored preferences.
     */
    fun exchangeAuthorization(verifier: String, code: String): JSONObject {
        val builder = Uri.Builder()
        builder.appendQueryParameter("code", code)
        builder.appendQueryParameter("grant_type", "authorization_code")
        builder.appendQueryParameter("client_id", pf.client_id)
        builder.appendQueryParameter("device_id", pf.android_id)
        builder.appendQueryParameter("device_model", pf.android_model)
        builder.appendQueryParameter("latlong", pf.location)
        builder.appendQueryParameter("ip_address", pf.ip_address)
        builder.appendQueryParameter("code_verifier", verifier)
        builder.appendQueryParameter("root_token", "1")
        builder.appendQueryParameter("redirect_uri", pf.reDirectUrl)

        val query = builder.build().encodedQuery
        return SDKHttpClient(context).post(APIs.api_get_token_url, query, "")
    }


    /**
     * Call URL for TrueMoneyBinding
     *
     * @return JSONObject response
     */
    fun bindingTrueMoney(ids: String, accessToken: String): JSONObject {

        // Sent as a raw JSON body with the given token as bearer, e.g.
        // {"binding_ids":"abc","device_id":"..."}, with binding_ids kept as one string.
        val obj = JSONObject()
        obj.put("binding_ids", ids)
        obj.put("device_id", pf.android_id)

        return SDKHttpClient(context).post(
            APIs.tmn_binding_url,
            obj.toString(), accessToken, true
        )
    }


}
