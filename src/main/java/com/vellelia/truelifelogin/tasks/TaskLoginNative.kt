/*
 * Signs in with two string arguments on a background thread through
 * SDKHttpServices.loginFromNative and reports the outcome to an OnTaskLogin listener. execute must
 * be given at least two non-null strings, which are passed in order together with the stored
 * preferences. On a code-200 reply, onPostExecute passes the data to UtilsSDK.setPreferenceToken
 * before calling onSuccess, so that step has finished when the listener runs. Non-200 replies
 * become an error string taken from the top-level message or from data.error. Empty replies and
 * exceptions become the fixed SDK error.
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

internal class TaskLoginNative(context: Context, pref: PreferencesTrueID) : AsyncTask<String, Void, JSONObject>() {

    companion object {
        private val TAG = TaskLogout::class.java.simpleName
    }

    private var context = WeakReference<Context>(context)
    private val pref = pref
    private var callback: OnTaskLogin? = null

    fun setOnTaskLogin(callback: OnTaskLogin) {
        this.callback = callback
    }

    interface OnTaskLogin {
        fun onSuccess(result: String)
        fun onFailed(error: String)
    }

    override fun doInBackground(vararg params: String?): JSONObject {
        val mContext = this.context.get()!!.applicationContext
        val sdkHttpService = SDKHttpServices(mContext)
        // Fewer than two arguments, or a null one, throws here on the background thread before any
        // request is made.
        return sdkHttpService.loginFromNative(params[0]!!, params[1]!!, pref)
    }

    override fun onPostExecute(result: JSONObject) {
        super.onPostExecute(result)
        val mContext = this.context.get()!!.applicationContext

        try {
            // An empty reply object has no code or data, so it is reported as the fixed SDK error.
            val isEmpty = result.length() == 0

            if (isEmpty) {
                callback?.onFailed(UtilsSDK.getErrorObjectFromCode(mContext, "sdk.error#480001").toString())
                return
            }

            val data = result.getJSONObject("data")
            val requestCode = result.getInt("code")

            if (requestCode == 200) {
                UtilsSDK.setPreferenceToken(data!!, mContext)
                callback?.onSuccess(data.toString())

            } else {
                // A non-200 reply whose data is empty falls back to the top-level "message"
                // string.
                val isEmptyError = data?.length() == 0
                if (isEmptyError) {
                    callback?.onFailed(result.getString("message"))
                    return
                }

                val error = data?.getJSONObject("error")
                // The error object is converted by UtilsSDK.getErrorObject and passed on in its
                // string form.
                val webServiceError = UtilsSDK.getErrorObject(mContext, error!!)
                callback?.onFailed(webServiceError.toString())
            }

        } catch (ex: Exception) {
            // Catches any Exception from parsing, from the token step or from the listener, and
            // reports the fixed SDK error.
            ex.printStackTrace()
            Logcat.e(TAG, "Exception : " + ex)
            callback?.onFailed(UtilsSDK.getErrorObjectFromCode(mContext, "sdk.error#480001").toString())
        }
    }
}
