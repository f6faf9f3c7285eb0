/*
 * Sends QR data to the server in the background and reports the result to a QRSendingListener.
 * Reply handling follows the token refresh task, but success stores nothing and failures carry no
 * revoke flag. An empty reply or any parse exception gives the fixed SDK error. A non-200 reply
 * gives the server message when data is empty, or else an error object built from data.error.
 */
package com.vellelia.truelifelogin.tasks

import android.content.Context
import android.os.AsyncTask

import com.vellelia.truelifelogin.httpclient.SDKHttpServices
import com.vellelia.truelifelogin.utils.Logcat
import com.vellelia.truelifelogin.utils.UtilsSDK

import java.lang.ref.WeakReference

import org.json.JSONObject

class TaskSendQR(context: Context, private val qrData: String) : AsyncTask<String, Void, JSONObject>() {

    /**
     * Weak so that the task does not keep the caller's Context reachable.
     */
    private val context: WeakReference<Context>

    private var callback: QRSendingListener? = null

    init {
        this.context = WeakReference(context)
    }

    override fun doInBackground(vararg strings: String): JSONObject {
        val context = this.context.get()
        val httpServices = SDKHttpServices(context!!)
        return httpServices.sendQRData(qrData)
    }

    override fun onPostExecute(jsonObject: JSONObject) {
        super.onPostExecute(jsonObject)

        val context = context.get()
        val mAppContext = context!!.applicationContext

        try {
            if (jsonObject.length() == 0) {
                callback?.onFailed(UtilsSDK.getErrorObjectFromCode(mAppContext, "sdk.error#480001").toString())
                return
            }

            // Read before the code check, so a reply without data goes to the catch even on code
            // 200.
            val jData = jsonObject.getJSONObject("data")
            if (jsonObject.getInt("code") == 200) {
                callback?.onSucceed()
            } else {
                if (jData.length() == 0) {
                    callback?.onFailed(jsonObject.getString("message"))
                    return
                }

                val jError = jData.getJSONObject("error")
                val errObj = UtilsSDK.getErrorObject(context, jError)
                callback?.onFailed(errObj.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logcat.e(TAG, "Exception : $e")

            callback?.onFailed(UtilsSDK.getErrorObjectFromCode(mAppContext, "sdk.error#480001").toString())
        }

    }

    fun setQRSendingListener(callback: QRSendingListener) {
        this.callback = callback
    }

    companion object {

        private val TAG = TaskSendQR::class.java.simpleName
    }

    interface QRSendingListener {
        fun onSucceed()
        fun onFailed(error: String)
    }
}
