/*
 * Sends HTTPS POST and GET requests and wraps each server reply with its status code using
 * SDKJsonParser.parser. Before opening a connection, both request methods handle two cases
 * locally: a null or empty URL returns a 409 envelope, and a failed connectivity check returns a
 * 503 envelope, each with a locally built error body. Otherwise they open an HttpsURLConnection
 * with the shared timeout, read the input or error stream as text and hand it to the parser. Any
 * exception inside a request is logged and replaced by an empty JSONObject.
 */
package com.vellelia.truelifelogin.httpclient

import android.content.Context

import com.vellelia.truelifelogin.utils.Logcat
import com.vellelia.truelifelogin.utils.UtilsSDK

import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Creates HTTPS connections for POST and GET requests and wraps
 * the responses with SDKJsonParser.
 */
class SDKHttpClient(val context: Context) {

    /**
     * Milliseconds, applied separately as the connect timeout and the read timeout, so each phase
     * of a request may wait up to 10 s.
     */
    private val timeout = 10 * 1000

    /**
     * Post data to HTTP URL
     *
     * @param baseUrl HTTP URL path
     * @param data    Post data
     * @param bearer  Bearer Token
     * @return JSONObject
     */
    fun post(baseUrl: String?, data: String?, bearer: String): JSONObject {
        // Delegates with isRaw false, so no Content-Type header is set and the body goes out
        // exactly as given, such as the encoded query strings built in SDKHttpServices.
        return post(baseUrl, data, bearer, false)
    }

    /**
     * Post data to HTTP URL
     *
     * @param baseUrl HTTP URL path
     * @param data    Post data
     * @param bearer  Bearer Token
     * @param isRaw   send the data as JSON
     * @return JSONObject
     */
    fun post(baseUrl: String?, data: String?, bearer: String, isRaw: Boolean): JSONObject {
        var result: JSONObject
        val jsonResponse: String

        try {
            // Checked before any network access; the 409 envelope carries the error entry built by
            // getJsonConflict, not a server reply.
            if (baseUrl == null || baseUrl.length == 0) {
                return SDKJsonParser.parser(getJsonConflict(), 409)
            }

            // Connect to URL
            if (!Validate.hasInternetAccess(context)) {
                return SDKJsonParser.parser(getJsonNoContent(), 503)
            }

            val conn = URL(baseUrl).openConnection() as HttpsURLConnection

            // Set Header Authorization
            if (bearer.length != 0) {
                conn.setRequestProperty("Authorization", "Bearer $bearer")
            }

            if (isRaw) {
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }

            conn.requestMethod = "POST"
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.doInput = true
            conn.doOutput = true

            // Opening the output stream starts the request; when data is null nothing is written
            // and closing the stream sends an empty body.
            val os = conn.outputStream
            if (data != null) {
                val writer = BufferedWriter(OutputStreamWriter(os, charset("UTF-8")))
                writer.write(data)
                writer.flush()
                writer.close()
            }
            os.close()
            val responseCode = conn.responseCode

            // Only 200 reads inputStream; every other status, including other 2xx codes, reads
            // errorStream, whose text still reaches the parser with the real code.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val br = BufferedInputStream(conn.inputStream)
                val respond = br.bufferedReader().use { it.readText() }
                br.close()
                conn.disconnect()
                jsonResponse = respond

                Logcat.i(TAG, "HTTP SUCCESS : $responseCode")
            } else {
                val br = BufferedInputStream(conn.errorStream)
                val respond = br.bufferedReader().use { it.readText() }

                br.close()
                conn.disconnect()
                jsonResponse = respond

                Logcat.e(TAG, "HTTP ERROR : $jsonResponse")
            }
            // The parser puts timestamp, status and code around the body, so callers branch on the
            // CODE key of the result.
            result = SDKJsonParser.parser(jsonResponse, responseCode)

        } catch (ex: Exception) {
            Logcat.e(TAG, "Exception : $ex")
            result = JSONObject()
        }

        return result
    }

    /**
     * Get data to HTTP URL
     *
     * @param baseUrl HTTP URL path
     * @return JSONObject
     */
    operator fun get(baseUrl: String?): JSONObject {
        var result: JSONObject
        val jsonResponse: String

        try {
            if (baseUrl == null || baseUrl.length == 0) {
                return SDKJsonParser.parser(getJsonConflict(), 409)
            }

            // Connect to URL
            if (!Validate.hasInternetAccess(context)) {
                return SDKJsonParser.parser(getJsonNoContent(), 503)
            }

            val conn = URL(baseUrl).openConnection() as HttpsURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            val responseCode = conn.responseCode

            if (responseCode == HttpURLConnection.HTTP_OK) {
                val br = BufferedInputStream(conn.inputStream)
                val respond = br.bufferedReader().use { it.readText() }

                br.close()
                conn.disconnect()
                jsonResponse = respond

                Logcat.i(TAG, "HTTP SUCCESS : $jsonResponse")
            } else {
                val br = BufferedInputStream(conn.errorStream)
                val respond = br.bufferedReader().use { it.readText() }

                br.close()
                conn.disconnect()
                jsonResponse = respond

                Logcat.e(TAG, "HTTP ERROR : $jsonResponse")
            }

            result = SDKJsonParser.parser(jsonResponse, responseCode)

        } catch (ex: Exception) {
            Logcat.e(TAG, "Exception : $ex")
            result = JSONObject()
        }

        return result
    }

    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    private fun getSSLv3(): NoSSLv3SocketFactory {
        val context = SSLContext.getInstance("TLSv1")
        context.init(null, null, null)
        return NoSSLv3SocketFactory(context.socketFactory)
    }

    /**
     * getJSONObject No Connection
     *
     * @return String without Connection
     */
    @Throws(JSONException::class)
    private fun getJsonNoContent(): String {
        // Body for the 503 returned when the connectivity check fails: a single error key holding
        // the SDK error entry looked up by this key.
        val js = JSONObject()
        js.put(
            "error",
            UtilsSDK.getErrorCode("sdk.error#480008")
        )

        return js.toString()
    }

    /**
     * getJSONObject No url
     *
     * @return String without url
     */
    @Throws(JSONException::class)
    private fun getJsonConflict(): String {
        // Body for the 409 returned on a null or empty URL, shaped like getJsonNoContent but built
        // from a different error key.
        val js = JSONObject()
        js.put(
            "error",
            UtilsSDK.getErrorCode("sdk.error#480009")
        )

        return js.toString()
    }

    companion object {
        private val TAG = SDKHttpClient::class.java.simpleName
    }
}
