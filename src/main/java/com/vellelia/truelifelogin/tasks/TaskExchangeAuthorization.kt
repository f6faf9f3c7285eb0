/*
 * Exchanges a verifier and an authorization code through SDKHttpServices on a background thread,
 * then reports the reply to an ExchangeListener on the main thread. An empty reply or a parse
 * failure gives a generic 480001 error object. Code 200 passes "data" to onSucceed, and other
 * codes give either the raw message or a formatted error object.
 */
package com.vellelia.truelifelogin.tasks

import android.content.Context
import android.os.AsyncTask
import com.vellelia.truelifelogin.httpclient.SDKHttpServices
import com.vellelia.truelifelogin.utils.Logcat
import com.vellelia.truelifelogin.utils.UtilsSDK
import java.lang.ref.WeakReference
import org.json.JSONObject

internal class TaskExchangeAuthorization(context: Context, private val verifier: String, private val code: String): AsyncTask<String, Void, JSONObject>() {
    private var callback: ExchangeListener? = null
    private var mContext: WeakReference<Context?>

    init {
        mContext = WeakReference(context)
    }

    interface ExchangeListener {
        fun onSucceed(jsonObject: JSONObject)
        fun onFailed(error: String)
    }

    fun setExchangeListener(callback: ExchangeListener) {
        this.callback = callback
    }

    override fun doInBackground(vararg params: String): JSONObject {
        val applicationContext = mContext.get()!!.applicationContext
        val httpServices = SDKHttpServices(applicationContext!!)
        return httpServices.exchangeAuthorization(verifier, code)
    }

    override fun onPostExecute(jsonObject: JSONObject) {
        super.onPostExecute(jsonObject)
        // Unlike the lookup in doInBackground, this one is null-safe, and the context is asserted
        // non-null only on the error branches.
        val applicationContext = mContext.get()?.applicationContext

        try {
            if (jsonObject.length() == 0) {
                callback?.onFailed(UtilsSDK.getErrorObjectFromCode(applicationContext!!, "sdk.error#480001").toString())
                return
            }

            val jsonData = jsonObject.getJSONObject("data")

            val code = jsonObject.getInt("code")
            if (code == 200) {
                // onSucceed receives the "data" object as it is, with none of its fields checked.
                callback?.onSucceed(jsonData)
            } else {
                if (jsonData.length() == 0) {
                    // With an empty "data", the top-level "message" string is passed raw, not as
                    // an error object.
                    callback?.onFailed(jsonObject.getString("message"))
                    return
                }

                val errObject = jsonData.getJSONObject("error")
                val error = UtilsSDK.getErrorObject(applicationContext!!, errObject)
                callback?.onFailed(error.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logcat.e(TAG, "Exception : $e")
            callback?.onFailed(UtilsSDK.getErrorObjectFromCode(applicationContext!!, "sdk.error#480001").toString())
        }
    }

    companion object {
        private val TAG = TaskExchangeAuthorization::class.java.simpleName
    }
}
