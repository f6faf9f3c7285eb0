/*
 * Refreshes a token in the background and reports the outcome to a RefreshListener. doInBackground
 * posts the refresh token and the isRoot flag through SDKHttpServices. onPostExecute reads the
 * reply on the main thread: on code 200 it stores the data object as the token preference and
 * deletes the cached profile_server.json, and otherwise it passes an error string to onFailed. The
 * listener must be set before the task finishes, or the outcome is dropped.
 */
package com.vellelia.truelifelogin.tasks

import android.content.Context
import android.os.AsyncTask

import com.vellelia.truelifelogin.httpclient.SDKHttpServices
import com.vellelia.truelifelogin.utils.FileSDK
import com.vellelia.truelifelogin.utils.Logcat
import com.vellelia.truelifelogin.utils.UtilsSDK

import java.lang.ref.WeakReference

import org.json.JSONObject

class TaskRefreshToken(context: Context, private val refreshToken: String?, private val isRoot: Boolean) : AsyncTask<String, Void, JSONObject>() {

    /**
     * Held weakly so that the running task does not keep the caller's Context reachable.
     */
    private val context: WeakReference<Context>

    private var callback: RefreshListener? = null

    init {
        this.context = WeakReference(context)
    }

    override fun doInBackground(vararg strings: String): JSONObject {
        val context = context.get()!!
        val httpServices = SDKHttpServices(context)
        return httpServices.postRefreshToken(refreshToken!!, isRoot)
    }

    override fun onPostExecute(jsonObject: JSONObject) {
        super.onPostExecute(jsonObject)

        val context = context.get()!!
        val mAppContext = context.applicationContext

        try {

            if (jsonObject.length() == 0) {
                callback?.onFailed(UtilsSDK.getErrorObjectFromCode(mAppContext, "sdk.error#480001").toString(), false)
                return
            }

            // The data object is read before the code is checked, so a reply without a data object
            // goes to the catch even when the code is 200.
            val jData = jsonObject.getJSONObject("data")
            if (jsonObject.getInt("code") == 200) {
                UtilsSDK.setPreferenceToken(jData, mAppContext)
                FileSDK.deleteJsonFile(mAppContext, "profile_server.json")
                callback?.onSucceed()
            } else {

                if (jData.length() == 0) {
                    callback?.onFailed(jsonObject.getString("message"), false)
                    return
                }

                val jError = jData.getJSONObject("error")
                val errorCode = jError.getString("code")
                // Only this one error code marks the failure as a revocation; every other error
                // passes false.
                val isRevoke = errorCode == "1403001"
                val errObj = UtilsSDK.getErrorObject(mAppContext, jError)

                callback?.onFailed(errObj.toString(), isRevoke)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logcat.e(TAG, "Exception : $e")

            // Any missing code, data, error or message field ends here with the same fallback
            // error as an empty reply.
            callback?.onFailed(UtilsSDK.getErrorObjectFromCode(mAppContext, "sdk.error#480001").toString(), false)
        }

    }

    fun setOnTaskRefreshToken(callback: RefreshListener) {
        this.callback = callback
    }

    companion object {

        private val TAG = TaskRefreshToken::class.java.simpleName
    }

    interface RefreshListener {
        fun onSucceed()
        fun onFailed(error: String, isRevoke: Boolean)
    }
}
