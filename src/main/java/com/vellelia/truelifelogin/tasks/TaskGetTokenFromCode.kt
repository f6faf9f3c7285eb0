/*
 * Exchanges a login code for a token on a background thread and reports the outcome through an
 * OnGetToken listener. The caller sets the listener with setOnGetToken before execute.
 * doInBackground sends the code given at construction to SDKHttpServices.tokenFromCode.
 * onPostExecute then runs on the main thread and sorts the JSON reply into success or error by its
 * numeric "code" and its "data" object. An empty reply or a parse failure maps to the same fixed
 * SDK error code.
 */
package com.vellelia.truelifelogin.tasks

import android.content.Context
import android.os.AsyncTask
import com.vellelia.truelifelogin.httpclient.SDKHttpServices
import com.vellelia.truelifelogin.utils.Logcat
import com.vellelia.truelifelogin.utils.UtilsSDK
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

internal class TaskGetTokenFromCode(context: Context, loginCode: String) : AsyncTask<String, Void, JSONObject>() {

    companion object {
        private val TAG = TaskGetTokenFromCode::class.java.simpleName
    }

    /**
     * Held weakly so the task does not keep the caller's Context alive; both callbacks unwrap it
     * with !!, so the Context must still exist when each runs.
     */
    private var mContext = WeakReference<Context>(context)
    /**
     * Optional; when it is unset every outcome is still worked out but dropped, because each call
     * goes through ?.
     */
    private var callback: OnGetToken? = null
    private val loginCode = loginCode

    fun setOnGetToken(callback: OnGetToken) {
        this.callback = callback
    }


    interface OnGetToken {
        fun onError(msg: String)
        @Throws(JSONException::class)
        fun onSuccess(jsonObj: JSONObject)
    }

    /**
     * The params passed to execute are ignored; the code comes from the constructor argument.
     */
    override fun doInBackground(vararg params: String?): JSONObject {

        val mContext = this.mContext.get()!!.applicationContext
        val services = SDKHttpServices(mContext)

        return services.tokenFromCode(loginCode)
    }

    override fun onPostExecute(result: JSONObject) {
        super.onPostExecute(result)

        val applicationContext = this.mContext.get()!!.applicationContext

        try {
            val isEmpty = result.length() == 0

            // An empty object such as {} has nothing to parse, so it is reported as the fixed SDK
            // error.
            if (isEmpty) {
                callback?.onError(UtilsSDK.getErrorObjectFromCode(applicationContext, "sdk.error#480001").toString())
                return
            }

            // getJSONObject throws JSONException if "data" is missing or not an object, which
            // lands in the catch below.
            val data = result.getJSONObject("data");
            val requestCode = result.getInt("code")

            // Only 200 counts as success, and then just the data object goes to onSuccess, not the
            // whole reply.
            if (requestCode == 200) {
                callback?.onSuccess(data)
            } else {
                // A non-200 reply with empty data has no error detail, so the top-level "message"
                // string is passed on instead.
                val isEmptyError = data.length() == 0
                if (isEmptyError) {
                    callback?.onError(result.getString("message"))
                    return
                }

                val error = data.getJSONObject("error")
                val webServiceError = UtilsSDK.getErrorObject(applicationContext, error)
                callback?.onError(webServiceError.toString())
            }

        } catch (ex: JSONException) {
            // Any JSONException, including one thrown from onSuccess, is logged and turned into
            // the fixed SDK error.
            ex.printStackTrace()

            Logcat.e(TAG, "Exception : " + ex)
            callback?.onError(UtilsSDK.getErrorObjectFromCode(applicationContext, "sdk.error#480001").toString())
        }

    }

}
