/*
 * Sends a logout request for the stored preferences on a background thread and only writes the
 * reply's string form to the debug log. No listener is notified, so callers get no result back.
 */
package com.vellelia.truelifelogin.tasks

import android.content.Context
import android.os.AsyncTask
import com.vellelia.truelifelogin.httpclient.SDKHttpServices
import com.vellelia.truelifelogin.utils.Logcat
import com.vellelia.truelifelogin.utils.PreferencesTrueID
import java.lang.ref.WeakReference

internal class TaskLogout(context: Context, pref: PreferencesTrueID) : AsyncTask<String, Void, String>() {
    companion object {
        private val TAG = TaskLogout::class.java.simpleName
    }

    private var context = WeakReference<Context>(context)
    val pref = pref

    /**
     * Any arguments passed to execute are ignored.
     */
    override fun doInBackground(vararg params: String?): String {

        val mContext = this.context.get()!!.applicationContext
        val sdkHttpService = SDKHttpServices(mContext)
        return sdkHttpService.logout(pref).toString()
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // The only effect on the main thread is this debug log line.
        Logcat.d(TAG, "result " + result)
    }

}
