/*
 * Watches a verification WebView and turns its navigation events into calls on
 * OnVerificationClientListener. Links that KeyVerification.isSuccess accepts are decoded, split
 * into a routing part and a data part for onDataResult, and not loaded; page start and finish are
 * passed straight through. Certificate errors raise an alert, load errors are logged and
 * forwarded, and each page start posts a timeOut check to the UI thread that onPageFinished
 * disarms.
 */
package com.vellelia.truelifelogin.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.vellelia.truelifelogin.constants.KeyVerification
import com.vellelia.truelifelogin.utils.Logcat
import java.net.URLDecoder

class WebClientVerification(val activity: Activity?, val callback: OnVerificationClientListener) : WebViewClient() {

    interface OnVerificationClientListener {
        fun onDataResult(data: String, type: String)
        fun onPageStarted(url: String)
        fun onPageFinished(url: String)
        fun onReceivedError(errorCode: Int, description: String, failingUrl: String)
    }

    /**
     * Read by the check posted from onPageStarted and cleared by onPageFinished; when it is true,
     * that check reports error -8, the value of WebViewClient.ERROR_TIMEOUT.
     */
    var timeOut = false
    /**
     * Evaluates to 30 000.
     */
    val waitTime = 1000 * 30
    companion object {
        private val TAG = WebClientVerification::class.java.simpleName
    }

    override
    /**
     * Returning true stops the WebView from loading the link; null links and links
     * KeyVerification.isSuccess rejects return false and load normally.
     */
    fun shouldOverrideUrlLoading(view: WebView, url: String?) : Boolean {
        var override = false

        if (url == null) {
            return override
        }

        Logcat.i(TAG, "raw : " + url)

        if (KeyVerification.isSuccess(url)) {
            val decodeURL = URLDecoder.decode(url, "UTF-8")
            // Both splits use the first match and return the whole string when the delimiter is
            // missing. For the decoded text a/b?{x}, routing is a/b? and data is {x}.
            val routing = decodeURL.substringBefore("{")
            val data = decodeURL.substringAfter("?")

            callback.onDataResult(data, routing)
            override = true
        }

        return override
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Without an activity there is no window for the alert, so the method returns at once and
        // also skips the base call.
        val _activity = activity ?: return
        // -11 is the value of WebViewClient.ERROR_FAILED_SSL_HANDSHAKE. The reported URL is the
        // view's current URL, or a fixed text when the view or its URL is null.
        val builder =   AlertDialog.Builder(_activity)
                .setMessage("There is a problem with this website certificate.\nPress continue to proceed.")
                .setPositiveButton("Continue", DialogInterface.OnClickListener { dialog, which ->
                    // the page is not loaded past a bad certificate; the failure is reported as for Close
                    handler?.cancel()
                    callback.onReceivedError(-11, "ERROR_FAILED_SSL_HANDSHAKE", view?.url ?: "web view null from ssl error")
                })
                .setNegativeButton("Close", DialogInterface.OnClickListener { dialog, which ->
                    handler?.cancel()

                    val errorUrl = view?.url

                    val _url =  errorUrl ?: "web view null from ssl error"
                    callback.onReceivedError(-11, "ERROR_FAILED_SSL_HANDSHAKE", _url)
                })

        builder.create().show()

        // The base implementation also cancels the handler, so the load is already refused while
        // the alert is still open.
        super.onReceivedSslError(view, handler, error)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String, failingUrl: String) {
        Logcat.e(TAG, "\nonReceivedError <errorCode> : " + errorCode + "\nonReceivedError <description> : " + description + "\nonReceivedError <failingUrl> : " + failingUrl)
        // After logging, the same values are forwarded before the base call.
        callback.onReceivedError(errorCode, description, failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
        callback.onPageStarted(url)

        // Inside this lambda, this is the client, so synchronized locks the client and checks from
        // successive page starts run one at a time. The result is posted to the UI thread, and
        // nothing is posted when activity is null.
        Thread {
            synchronized(this) {
                try {
                    // waitTime is read, but no delay is applied before the timeout check
                    waitTime
                    activity?.runOnUiThread {
                        if (timeOut) {
                            callback.onReceivedError(-8, "ERROR_TIMEOUT", url)
                        }
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }.start()

        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String) {
        // Cleared before the callback so a pending timeout check that runs afterwards sees false.
        timeOut = false
        callback.onPageFinished(url)
        super.onPageFinished(view, url)
    }
}
