/*
 * A full-screen dialog with no title that loads the given URL in a WebView with JavaScript enabled
 * and shows a close button. Cancelling the dialog calls onCanceled on the LoginServiceListener set
 * through setOnDialogTermAndCondition. If no listener has been set, it instead logs a message
 * naming pf.client_class.
 */
package com.vellelia.truelifelogin.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import com.vellelia.truelifelogin.R
import com.vellelia.truelifelogin.interfaces.LoginServiceListener
import com.vellelia.truelifelogin.utils.Logcat
import com.vellelia.truelifelogin.utils.PreferencesTrueID
import android.webkit.WebView
import android.widget.Button

class DialogTermAndCondition(val activity: Activity,openUrl:String,val pf: PreferencesTrueID) : Dialog(activity) {

    companion object {
        private val TAG: String = DialogTermAndCondition::class.java.simpleName
    }

    private var serviceListener: LoginServiceListener? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.webview_term_and_condition)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        val webSetting = findViewById<WebView>(R.id.webView).settings
        webSetting.javaScriptEnabled        = true
        webSetting.loadWithOverviewMode     = true
        webSetting.useWideViewPort          = true

        findViewById<WebView>(R.id.webView).loadUrl(openUrl)
        // On back key down the dialog is dismissed, not cancelled, so this path does not run the
        // cancel listener itself. The listener returns false for every key event, so none of them
        // are consumed here.
        findViewById<WebView>(R.id.webView).setOnKeyListener { _, keyCode, event ->

            if (event.action == KeyEvent.ACTION_DOWN) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss()
                }
            }
            false
        }

        this@DialogTermAndCondition.setOnCancelListener {

            dismiss()

            // Without a registered listener, the cancel is only logged. The log message is built
            // from the string resource with the client class and the method name onCanceled().
            if (serviceListener != null) {
                serviceListener?.onCanceled()
            } else {
                Logcat.i(TAG, activity.getString(R.string.trueid_error_implement, pf.client_class, "onCanceled()"))
            }
        }

        // The close button dismisses without cancelling, so onCanceled is not called from here.
        findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }
    }

    fun setOnDialogTermAndCondition(serviceListener: LoginServiceListener) {
        this.serviceListener = serviceListener
    }
}
