/*
 * Sends the stored client access token with bindingIDs on a background thread and turns the JSON
 * reply into a listener call on the main thread. The Context is held weakly and only its
 * application context is used. The listener must be set before execute, because a null callback
 * silently drops the result.
 */
package com.vellelia.truelifelogin.tasks

import android.content.Context
import android.os.AsyncTask
import com.vellelia.truelifelogin.httpclient.SDKHttpServices
import com.vellelia.truelifelogin.utils.Logcat
import com.vellelia.truelifelogin.utils.PreferencesTrueID
import com.vellelia.truelifelogin.utils.UtilsSDK
import java.lang.ref.WeakReference
import org.json.JSONObject

internal class TaskBindingTrueMoney(context: Context, private val bindingIDs: String): AsyncTask<String, Void, JSONObject>() {
    private var callback: BindingTrueMoneyListener? = null
    private var mContext: WeakReference<Context>?

    init {
        mContext = WeakReference(context)
    }

    interface BindingTrueMoneyListener {
        fun onSuccess(isOK: Boolean)
        fun onError(msg: String)
    }

    fun setBindingTrueMoneyListener(callback: BindingTrueMoneyListener) {
        this.callback = callback
    }

    override fun doInBackground(vararg params: String): JSONObject {
        // Only the application context reaches PreferencesTrueID and SDKHttpServices.
        val applicationContext = mContext?.get()!!.applicationContext
        val preference = PreferencesTrueID(applicationContext!!)
        val httpServices = SDKHttpServices(applicationContext)
        return httpServices.bindingTrueMoney(bindingIDs, preference.access_token_client)
    }

    override fun onPostExecute(jsonObject: JSONObject) {
        super.onPostExecute(jsonObject)
        val applicationContext = mContext?.get()!!.applicationContext

        try {
            // An empty object is read as a failed request and reported as the generic 480001 error
            // object.
            if (jsonObject.length() == 0) {
                callback?.onError(UtilsSDK.getErrorObjectFromCode(applicationContext!!, "sdk.error#480001").toString())
                return
            }

            // "data" is read before "code", so a reply without it goes to the catch block whatever
            // its code.
            val jsonData = jsonObject.getJSONObject("data")

            val code = jsonObject.getInt("code")
            if (code == 200) {
                // A 200 reply whose status is anything but "ok" still calls onSuccess, with false.
                val isOK = jsonData.getString("status") == "ok"
                callback?.onSuccess(isOK)
            } else {
                if (jsonData.length() == 0) {
                    callback?.onError(jsonObject.getString("message"))
                    return
                }

                val errObject = jsonData.getJSONObject("error")
                val error = UtilsSDK.getErrorObject(applicationContext!!, errObject)
                callback?.onError(error.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logcat.e(TAG, "Exception : $e")
            // Missing keys or wrong types in the reply end here with the same generic error as an
            // empty reply.
            callback?.onError(UtilsSDK.getErrorObjectFromCode(applicationContext!!, "sdk.error#480001").toString())
        }
    }

    companion object {
        private val TAG = TaskBindingTrueMoney::class.java.simpleName
    }
}
