/*
 * Loads the server profile JSON, from a cached file when one exists or from the network otherwise,
 * and reports it through OnTaskInfoServer. doInBackground either reads profile_server.json and
 * wraps its text with SDKJsonParser.parser as a code-200 reply, or calls
 * SDKHttpServices.getProfileServer with the preferences. onPostExecute checks the code. On 200 it
 * writes the data to the cache file if the file is absent, then hands the data on with
 * pref.token_expires_second. Otherwise it builds an error string and flags whether the server
 * error code counts as a revoke according to SDKServerInvalid.
 */
package com.vellelia.truelifelogin.tasks

import android.content.Context
import android.os.AsyncTask
import com.vellelia.truelifelogin.constants.SDKServerInvalid
import com.vellelia.truelifelogin.httpclient.SDKHttpServices
import com.vellelia.truelifelogin.httpclient.SDKJsonParser
import com.vellelia.truelifelogin.utils.FileSDK
import com.vellelia.truelifelogin.utils.Logcat
import com.vellelia.truelifelogin.utils.PreferencesTrueID
import com.vellelia.truelifelogin.utils.UtilsSDK
import java.lang.ref.WeakReference
import org.json.JSONObject

internal class TaskInfoServer(context: Context, pref: PreferencesTrueID) : AsyncTask<Void, Void, JSONObject>() {

    companion object {
        private val TAG = TaskInfoServer::class.java.simpleName
    }

    private var context = WeakReference<Context>(context)
    /**
     * File name FileSDK uses for the cached profile; once it exists, later runs skip the network
     * request.
     */
    private val jwtName = "profile_server.json"
    private val pref = pref
    private var callback: OnTaskInfoServer? = null

    fun setOnTaskInfoServer(callback: OnTaskInfoServer) {
        this.callback = callback
    }

    interface OnTaskInfoServer {
        fun onSuccess(result: String, expire: Int)
        fun onFailed(error: String, isInvalid: Boolean)
    }

    override fun doInBackground(vararg params: Void?): JSONObject {
        val mContext = this.context.get()!!.applicationContext
        val json: JSONObject
        // Use the cached server profile file when present, otherwise fetch it
        if (FileSDK.isPresentJsonFile(mContext, jwtName)) {
            val jsonFromFile = FileSDK.readJsonFile(mContext, jwtName)
            // The cached text goes through the parser with code 200, so the main-thread code
            // treats a cache hit exactly like a successful fetch.
            json = SDKJsonParser.parser(jsonFromFile, 200)
        } else {
            val sdkHttpService = SDKHttpServices(mContext)
            json = sdkHttpService.getProfileServer(pref)
        }
        return json
    }

    override fun onPostExecute(result: JSONObject?) {
        super.onPostExecute(result)
        val mContext = this.context.get()!!.applicationContext

        try {
            // A null result makes this comparison false, so it falls through; the lookups then
            // yield null, and error!! below throws, which the catch reports as the fixed SDK
            // error.
            val isEmpty = result?.length() == 0

            if (isEmpty) {
                callback?.onFailed(UtilsSDK.getErrorObjectFromCode(mContext, "sdk.error#480001").toString(), false)
                return
            }

            val data = result?.getJSONObject("data")
            val requestCode = result?.getInt("code")

            if (requestCode == 200) {
                // Only the first successful load writes the cache; an existing file is never
                // overwritten here.
                if (!FileSDK.isPresentJsonFile(this.context.get()!!, jwtName)) {
                    FileSDK.createJsonFile(this.context.get()!!, jwtName, data.toString())
                }

                // The expiry value comes from the stored preferences, not from the reply.
                callback?.onSuccess(data.toString(), pref.token_expires_second)

            } else {
                val isEmptyError = data?.length() == 0
                if (isEmptyError) {
                    callback?.onFailed(result!!.getString("message"), false)
                    return
                }

                val error = data?.getJSONObject("error")
                // Stays false when the reply has no error object.
                var isRevoke = false

                error?.let { e ->
                    val errorCode = e.getString("code")
                    // getString throws if the error has no "code", ending in the catch with
                    // isRevoke false.
                    isRevoke = SDKServerInvalid.isRevoke(errorCode)
                }

                val webServiceError = UtilsSDK.getErrorObject(this.context.get()!!, error!!)
                // The second argument is true only when the server error code was classed as a
                // revoke; every other failure path passes false.
                callback?.onFailed(webServiceError.toString(), isRevoke)
            }

        } catch (ex: Exception) {
            // Catches any Exception, including JSON lookup failures and failed null assertions,
            // and reports the fixed SDK error with isRevoke false.
            ex.printStackTrace()
            Logcat.e(TAG, "Exception : " + ex)
            callback?.onFailed(UtilsSDK.getErrorObjectFromCode(this.context.get()!!, "sdk.error#480001").toString(), false)
        }
    }
}
