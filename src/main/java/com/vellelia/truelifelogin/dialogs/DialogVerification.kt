/*
 * Runs a full-screen WebView dialog for a web login, sign-up, password-recovery and
 * account-mapping flow, and turns what the pages report into listener and callback calls. The
 * constructor splits the given URL into an authorization URL, a code verifier and a state value,
 * then loads the URL and installs WebClientVerification, whose page, error and data events come
 * back into this class. onDataResult branches on the result type: a returned code is checked
 * against the stored state and exchanged for tokens, while token results are stored and handed to
 * OnDialogVerification.getInfo. Other types map to listener or callback methods, and most paths
 * end by dismissing the dialog. onPage keeps the previous page's URL so that back-button
 * visibility follows from page-to-page transitions.
 */
package com.vellelia.truelifelogin.dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.vellelia.truelifelogin.R
import com.vellelia.truelifelogin.constants.MappingCase
import com.vellelia.truelifelogin.constants.SDKEnvironment
import com.vellelia.truelifelogin.interfaces.LoginServiceListener
import com.vellelia.truelifelogin.tasks.TaskExchangeAuthorization
import com.vellelia.truelifelogin.tasks.TaskGetTokenFromCode
import com.vellelia.truelifelogin.utils.AAATracking
import com.vellelia.truelifelogin.utils.APIs
import com.vellelia.truelifelogin.utils.Auth0
import com.vellelia.truelifelogin.utils.FileSDK
import com.vellelia.truelifelogin.utils.PreferencesTrueID
import com.vellelia.truelifelogin.utils.TrackingService
import com.vellelia.truelifelogin.utils.UtilsSDK

import org.json.JSONException
import org.json.JSONObject

@SuppressLint("InlinedApi")
class DialogVerification
/**
 * openUrl must not be null, because init dereferences it with !!. pf supplies the environment
 * label and the auto-login setting.
 */
constructor(val activity: Activity, private val ga: TrackingService?, openUrl: String?, val pf: PreferencesTrueID) : Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar), WebClientVerification.OnVerificationClientListener {

    // Both listeners stay null until setOnDialogVerification runs, and every call on them is a
    // safe call, so events that arrive earlier reach no one.
    private var callback: OnDialogVerification? = null
    private var serviceListener: LoginServiceListener? = null

    // Holds the URL of the last finished page. checkBackStackPage compares it with the next page's
    // URL and then overwrites it.
    private var onPage = ""

    // codeVerifier and state come from the split opening URL. state is compared with the state a
    // code result returns, and codeVerifier is then sent in the token exchange.
    private var codeVerifier: String? = null
    private var state: String? = null

    // This class calls getInfo after tokens are stored, gotoNative on timeout or connection
    // errors, gotoRefreshToken on mapping success, and openDialog for the policy and terms pages.
    interface OnDialogVerification {
        fun checkAuth()
        fun getInfo(truemoney: String)
        fun gotoNative()
        fun gotoRefreshToken()
        fun openDialog(url: String)
    }

    fun setOnDialogVerification(serviceListener: LoginServiceListener, callback: OnDialogVerification) {
        this.serviceListener = serviceListener
        this.callback = callback
    }

    init {
        onPage = ""
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.webview_verification)
        val webSettings = this.findViewById<WebView>(R.id.webView).settings
        webSettings?.javaScriptEnabled = true
        webSettings?.loadWithOverviewMode = true
        webSettings?.useWideViewPort = true

        // Runs for the close button, for the alert's OK and for any other cancel. It tags the
        // cancel, calls onCanceled and dismisses only when the WebView has a current URL.
        this.setOnCancelListener {
            if (this.findViewById<WebView>(R.id.webView).url != null) {
                this.tagCancelPage(this.findViewById<WebView>(R.id.webView).url)
                serviceListener?.onCanceled()
                this.dismiss()
            }
        }

        // The label is shown, upper-cased, only for the alpha and staging environments. In every
        // other environment it is hidden but still takes up its space.
        if (pf.environment == SDKEnvironment.ALPHA.value || pf.environment == SDKEnvironment.STAGING.value) {
            this.findViewById<TextView>(R.id.textEnvironment).text = pf.environment.toUpperCase()
        } else {
            this.findViewById<TextView>(R.id.textEnvironment).visibility = View.INVISIBLE
        }


        // The result must hold auth_url, code_verifier and state. getString throws JSONException
        // for any missing key, and that exception leaves the constructor.
        val urlObj = Auth0.snipVerifierObject(openUrl!!)

        val url = urlObj.getString("auth_url")
        codeVerifier = urlObj.getString("code_verifier")

        state = urlObj.getString("state")

        this.findViewById<WebView>(R.id.webView).loadUrl(url)
        com.vellelia.truelifelogin.utils.Logcat.i(TAG, "raw start : " + url)
        this.findViewById<WebView>(R.id.webView).webViewClient = WebClientVerification(activity, this)

        this.findViewById<Button>(R.id.btnClose).setOnClickListener {
            this.cancel()
        }

        // Passes a null event so the on-screen back button follows the same rules as the hardware
        // back key.
        this.findViewById<Button>(R.id.btnBack).setOnClickListener {
            this.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        }

        // Seeds onPage with the start URL, so the first finished page is compared against where
        // the flow began.
        if (url != null) {
            onPage = url
        }
    }

    @Throws(JSONException::class)
    override fun onDataResult(data: String, type: String) {
        // The payload can carry authorization codes and tokens, so only its size is logged
        com.vellelia.truelifelogin.utils.Logcat.w(TAG, "data length : " + data.length)
        com.vellelia.truelifelogin.utils.Logcat.w(TAG, "type : " + type)

        val obj: JSONObject

        try {
            // Empty data becomes an empty object, so only type decides the branch. For example,
            // type "policy" with no data still opens the policy page.
            obj = if (data.isNotEmpty()) {
                JSONObject(data)
            } else {
                JSONObject()
            }

            // An error object ends the flow: it is logged, reported to the listener and the dialog
            // closes.
            if (obj.has("error")) {
                val errMsg = UtilsSDK.getErrorObject(activity, obj.getJSONObject("error"))
                com.vellelia.truelifelogin.utils.Logcat.e(TAG, "JSON Error : " + errMsg)
                serviceListener?.onLoginError(errMsg.toString())
                this.dismiss()
                return
            }

            // Tags the end event from the type string, before any branch runs. The error branch
            // above returns first, so it is never tagged.
            this.tagEndPage(type)

            // Types are matched with contains, and the first branch in this order that matches
            // wins.
            if (type.contains("code_success")) {
                if (obj.has("state") && obj.has("code")) {
                    val state = obj.getString("state")
                    val code = obj.getString("code")

                    // A state that differs from the stored one is rejected with the same error
                    // code as a result missing its keys.
                    if (state == this.state) {
                        exchangeAuthorization(this.codeVerifier!!, code)
                    } else {
                        serviceListener?.onLoginError(UtilsSDK.getErrorObjectFromCode(context, "1400180").toString())
                        this.dismiss()
                    }
                } else {
                    com.vellelia.truelifelogin.utils.Logcat.e(TAG, "KeyJSON : onFailed Not have Key")
                    serviceListener?.onLoginError(UtilsSDK.getErrorObjectFromCode(context, "1400180").toString())
                    this.dismiss()
                }
            } else if (type.contains("login_success")) {
                gettingInfo(obj)
            } else if (type.contains("forgotpassword_success") || type.contains("register_success")) {

                // Without login_code nothing happens and the dialog stays open. If client_id is
                // missing, getString throws, and the catch below dismisses the dialog.
                if (obj.has("login_code")) {
                    val loginCode = obj.getString("login_code")
                    val clientID = obj.getString("client_id")
                    val successForgot = type.contains("forgotpassword_success")
                    val isAutoLogin = pf.isAutoLogin
                    // With auto-login, the code is turned into tokens and the flow ends in
                    // getInfo. Without it, the raw login code and client ID go to the listener.
                    if (isAutoLogin) {
                        val truemoneyValue = checkObjTruemoney(obj)
                        getResponseFromCode(loginCode, truemoneyValue, successForgot)
                    } else {
                        closeWeb(successForgot, loginCode, clientID)
                    }
                }

            } else if (type.contains("mapping_failed")) {
                serviceListener?.onMappingFailed(MappingCase.FAILED.value)
                this.dismiss()
            } else if (type.contains("mapping_already")) {
                serviceListener?.onMappingAlready(MappingCase.ALREADY.value)
                this.dismiss()
            } else if (type.contains("mapping_success")) {
                this.callback?.gotoRefreshToken()
                this.dismiss()
            } else if (type.contains("policy")) {
                this.callback?.openDialog(APIs.policy_th_url)
            } else if (type.contains("termofuse")) {
                this.callback?.openDialog(APIs.term_th_url)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            com.vellelia.truelifelogin.utils.Logcat.e(TAG, e.toString())
            this.dismiss()
        }

    }


    @Throws(JSONException::class)
    private fun gettingInfo(jsonObject: JSONObject) {
        UtilsSDK.setPreferenceToken(jsonObject, activity)
        val truemoneyValue = checkObjTruemoney(jsonObject)

        callback?.getInfo(truemoneyValue)
        this.dismiss()

    }

    @Throws(JSONException::class)
    private fun checkObjTruemoney(jsonObj: JSONObject): String {
        var objVal = ""
        if (jsonObj.has("truemoney")) {
            objVal = if (jsonObj.getString("truemoney") == "register") {
                jsonObj.getString("truemoney")
            } else {
                ""
            }
        } else {
            objVal = ""
        }
        return objVal
    }

    // On the forgot-password path, the stored profile file is deleted before onForgotSuccess is
    // called.
    private fun closeWeb(successForgot: Boolean, loginCode: String, clientId: String) {
        if (successForgot) {
            clearProfileData()
            serviceListener?.onForgotSuccess(loginCode, clientId)
        } else {
            serviceListener?.onRegisterSuccess(loginCode, clientId)
        }
        this.dismiss()
    }

    @Throws(JSONException::class)
    private fun getResponseFromCode(loginCode: String, truemoneyValue: String, successForgot: Boolean) {
        // Runs the code-for-token task asynchronously. Its callbacks finish the flow, and the
        // error path is split by successForgot.
        val task = TaskGetTokenFromCode(context, loginCode)
        task.setOnGetToken(object : TaskGetTokenFromCode.OnGetToken {
            @Throws(JSONException::class)
            override fun onSuccess(jsonObj: JSONObject) {
                // Writes the earlier truemoney value into the token JSON, so checkObjTruemoney in
                // gettingInfo reads the same "" or "register" back.
                jsonObj.put("truemoney", truemoneyValue)
                gettingInfo(jsonObj)
            }

            override fun onError(msg: String) {
                if (successForgot) {
                    serviceListener?.onForgotError(msg)
                } else {
                    serviceListener?.onRegisterError(msg)
                }

                this@DialogVerification.dismiss()
            }
        })
        task.execute()
    }


    override fun onReceivedError(errorCode: Int, description: String, failingUrl: String) {
        // Timeouts and connection failures fall back to the native flow
        if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_CONNECT) {
            this.gotoNative(description)
        } else {
            this.notResponse(description)
        }
    }

    override fun onPageStarted(url: String) {
        this.showProgress()
    }

    // After each page load, it tracks the screen when ga is set, hides the progress bar, and tags
    // the start event. It then updates the back button, which also advances onPage, and finally
    // the close button.
    override fun onPageFinished(url: String) {
        ga?.let {
            AAATracking(it, serviceListener).screen(activity, it.TrackingScreensURL(url))
        }

        this.hideProgress()
        this.tagStartPage(url)
        this.checkBackStackPage(url)
        this.isShowingClose(url)

        // Any finished URL containing "logout" ends the dialog and reports a successful logout.
        if (url.contains("logout")) {
            this.dismiss()
            serviceListener?.onLogoutRespond(true, "true")
            AAATracking(ga, serviceListener).event("Logout", true)

        }
    }


    private fun gotoNative(msg: String) {
        com.vellelia.truelifelogin.utils.Logcat.e(TAG, "error message : " + msg)
        this.callback?.gotoNative()
        this.dismiss()
    }


    private fun notResponse(msg: String) {
        com.vellelia.truelifelogin.utils.Logcat.e(TAG, "not response error : " + msg)
        AlertDialog.Builder(activity)
                .setMessage("Service is not response.\nPlease try again").setPositiveButton("OK") { _, _ ->
                    this@DialogVerification.cancel()
                }
                .setCancelable(false)
                .create()
                .show()
    }

    private fun showProgress() {
        this.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }


    private fun hideProgress() {
        this.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    private fun isShowingClose(currentUrl: String) {
        // Hides the close button on URLs containing "success?" and shows it on every other URL.
        if (currentUrl.contains("success?")) {
            this.findViewById<Button>(R.id.btnClose).visibility = View.INVISIBLE
        } else {
            this.findViewById<Button>(R.id.btnClose).visibility = View.VISIBLE
        }
    }

    private fun checkBackStackPage(currentUrl: String) {
        // The back button shows only for these transitions. For example, going from ".../signin?x"
        // to ".../recovery?y" shows it, then ".../recovery/otp" shows it again, while going from
        // signup to signin hides it.
        if ((onPage.contains("signin") && currentUrl.contains("recovery")) ||
                (onPage.contains("recovery") && currentUrl.contains("recovery/otp")) ||
                (onPage.contains("recovery/otp") && currentUrl.contains("recovery")) ||
                onPage.contains("signup") && currentUrl.contains("signup/otp")) {
            this.findViewById<Button>(R.id.btnBack).visibility = View.VISIBLE
        } else {
            this.findViewById<Button>(R.id.btnBack).visibility = View.INVISIBLE
        }
        onPage = currentUrl
    }

    private fun clearProfileData() {
        // Skips the deletion while the activity is finishing.
        if (activity.isFinishing) {
            return
        }

        FileSDK.deleteJsonFile(activity, "profile_server.json")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is intercepted only when the WebView has history. It steps back when the back
        // button is visible and otherwise cancels the whole dialog. Without history, the key goes
        // to the default Dialog handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.findViewById<WebView>(R.id.webView).canGoBack()) {

            if (this.findViewById<Button>(R.id.btnBack).visibility == View.VISIBLE) {
                this.findViewById<WebView>(R.id.webView).goBack()
            } else {
                this.cancel()
            }

            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    // Matches on "?" so only query-string URLs are tagged. tagCancelPage below matches the bare
    // words instead. Both chains tag only the first match.
    private fun tagStartPage(url: String) {

        if (url.contains("signin?")) {
            AAATracking(ga, serviceListener).event("Login_Start", false)
        } else if (url.contains("signup?")) {
            AAATracking(ga, serviceListener).event("Signup_Start", false)
        } else if (url.contains("recovery?")) {
            AAATracking(ga, serviceListener).event("Forgot_Start", false)
        } else if (url.contains("mapping?")) {
            AAATracking(ga, serviceListener).event("Verify_Start", false)
        }
    }

    private fun tagCancelPage(url: String) {

        if (url.contains("signin")) {
            AAATracking(ga, serviceListener).event("Login_Cancel", false)
        } else if (url.contains("signup")) {
            AAATracking(ga, serviceListener).event("Signup_Cancel", false)
        } else if (url.contains("recovery")) {
            AAATracking(ga, serviceListener).event("Forgot_Cancel", false)
        } else if (url.contains("mapping")) {
            AAATracking(ga, serviceListener).event("Verify_Cancel", false)
        }
    }

    private fun tagEndPage(url: String) {

        if (url.contains("login_success")) {
            AAATracking(ga, serviceListener).event("Login_End", true)
        } else if (url.contains("register_success")) {
            AAATracking(ga, serviceListener).event("Signup_End", true)
        } else if (url.contains("forgotpassword_success")) {
            AAATracking(ga, serviceListener).event("Forgot_End", true)
        } else if (url.contains("mapping_success")) {
            AAATracking(ga, serviceListener).event("Verify_End", true)
        }
    }

    // On success, the tokens go through gettingInfo. On failure, the dialog is dismissed before
    // onLoginError receives the task's error text.
    private fun exchangeAuthorization(codeVerifier: String, code: String) {
        val auth = TaskExchangeAuthorization(context, codeVerifier, code)
        auth.setExchangeListener(object : TaskExchangeAuthorization.ExchangeListener {
            @Throws(JSONException::class)
            override fun onSucceed(jsonObject: JSONObject) {
                gettingInfo(jsonObject)
            }

            override fun onFailed(error: String) {
                this@DialogVerification.dismiss()
                com.vellelia.truelifelogin.utils.Logcat.e(TAG, "TaskExchangeAuthorization : onFailed " + error)
                serviceListener?.onLoginError(error)
            }
        })
        auth.execute()
    }

    companion object {
        private val TAG = DialogVerification::class.java.simpleName
    }
}
