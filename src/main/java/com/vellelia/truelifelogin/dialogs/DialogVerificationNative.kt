/*
 * Shows a full-screen dialog where the user enters a username and password, checks them on the
 * device, and runs a native login task when they pass. opened() records a start event and shows
 * the dialog. The login button validates the fields through checkConditionLogin, which picks a
 * showErrorMsgStatus case, and on a pass calls getLogin. getLogin hands the credentials to
 * TaskLoginNative. A failure there either puts a server message under the password field or goes
 * to the LoginServiceListener, and a success calls the OnDialogVerificationNative callback and
 * dismisses. setOnDialogVerificationNative should be called before opened() so that events and
 * callbacks have listeners.
 */
package com.vellelia.truelifelogin.dialogs

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.Button
import com.vellelia.truelifelogin.R
import com.vellelia.truelifelogin.interfaces.LoginServiceListener
import com.vellelia.truelifelogin.tasks.TaskLoginNative
import com.vellelia.truelifelogin.utils.AAATracking
import com.vellelia.truelifelogin.utils.LanguageConfig
import com.vellelia.truelifelogin.utils.Logcat
import com.vellelia.truelifelogin.utils.PreferencesTrueID
import com.vellelia.truelifelogin.utils.TrackingService
import com.vellelia.truelifelogin.utils.Utils
import com.vellelia.truelifelogin.utils.UtilsSDK
import com.vellelia.truelifelogin.views.CustomButtonText
import com.vellelia.truelifelogin.views.CustomEditText
import com.vellelia.truelifelogin.views.CustomTextView
import org.json.JSONException
import org.json.JSONObject

/**
 * The dialog uses a full-screen theme with no title bar. ga may be null and is only passed on to
 * AAATracking, and pf supplies the language and the isRunService flag.
 */
class DialogVerificationNative(val activity: Activity,
                            private val ga: TrackingService?,
                            val pf: PreferencesTrueID) : Dialog(activity, android.R.style.Theme_Black_NoTitleBar) {
    /**
     * Both stay null until setOnDialogVerificationNative is called, and every use goes through ?.,
     * so with no listener a notification is simply skipped.
     */
    private var serviceListener: LoginServiceListener? = null
    private var callback: OnDialogVerificationNative? = null

    private var languageConfig: LanguageConfig? = null

    init {
        // Window features must be requested before setContentView adds content, or Android throws,
        // so these two calls cannot swap places.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_verification_native)

        // Built once from the saved language; its error strings fill the error lines in
        // checkConditionLogin and showErrorLoginCode.
        languageConfig = LanguageConfig(activity, pf.language)

        // A back press or touch outside cancels the dialog and goes through closed(), so it is
        // tracked and reported like the close button; plain dismiss() calls elsewhere do not fire
        // this listener.
        setOnCancelListener {
            closed()
        }

        val btnLogin = findViewById(R.id.btnLogin) as CustomButtonText
        btnLogin.setOnClickListener {
            // The fields are read at click time, so each tap validates the text as it is now.
            val etUsername = findViewById(R.id.editUser) as CustomEditText
            val strUsername = etUsername.text.toString()

            val etPassword = findViewById(R.id.editPass) as CustomEditText
            val strPassword = etPassword.text.toString()

            if (checkConditionLogin(strUsername, strPassword)) {
                // Clears errors left from an earlier attempt before the request starts, since a
                // failed request may show new ones.
                showErrorMsgStatus(0)
                getLogin(strUsername, strPassword)
            }
        }

        val btnClose = findViewById(R.id.btnClose) as Button
        btnClose.setOnClickListener { v -> closed() }
    }

    /**
     * getInfo is called after every successful login; enableService is called only when
     * pf.isRunService is true.
     */
    interface OnDialogVerificationNative {
        fun getInfo()
        fun enableService()
    }

    fun setOnDialogVerificationNative(serviceListener: LoginServiceListener, callback: OnDialogVerificationNative) {
        this.serviceListener = serviceListener
        this.callback = callback
    }

    fun opened() {
        AAATracking(ga, serviceListener).event("Login_Native_Start", true)
        // Hiding the error lines here means a dialog reopened after a failure starts with none
        // showing.
        showErrorMsgStatus(0)
        show()
    }

    /**
     * Runs in the order event, then onCanceled, then dismiss; it is the only path that reports a
     * cancel.
     */
    private fun closed() {
        AAATracking(ga, serviceListener).event("Login_Native_Cancel", false)
        serviceListener?.onCanceled()
        dismiss()
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each picking a showErrorMsgStatus
     * case and setting its message: both empty gives 1, an empty username 2, an empty password 3,
     * and a bad username format 4. For example, an empty username with the password secret gives
     * status 2 and only the username message.
     */
    private fun checkConditionLogin(username: String, password: String): Boolean {
        if (username.isEmpty() && password.isEmpty()) {
            showErrorMsgStatus(1)
            (findViewById(R.id.txtErrorUser) as CustomTextView).text = languageConfig?.error_user
            (findViewById(R.id.txtErrorPass) as CustomTextView).text = languageConfig?.error_pass
            return false
        } else if (username.isEmpty()) {
            showErrorMsgStatus(2)
            (findViewById(R.id.txtErrorUser) as CustomTextView).text = languageConfig?.error_user
            return false
        } else if (password.isEmpty()) {
            showErrorMsgStatus(3)
            (findViewById(R.id.txtErrorPass) as CustomTextView).text = languageConfig?.error_pass
            return false
        } else if (!checkEmailOrTel(username)) {
            showErrorMsgStatus(4)
            (findViewById(R.id.txtErrorUser) as CustomTextView).text = languageConfig?.error_wrong_user
            return false
        } else
            return true
    }

    /**
     * 0 hides all three lines, 1 shows user and password, 3 shows password only, 2 and 4 show the
     * user line and hide the password line, and 5 hides the user line and leaves the password line
     * visible. txtErrorCenter is set only by 0, 1 and 3, and any other value changes nothing.
     */
    private fun showErrorMsgStatus(status: Int) {
        when (status) {
            0 -> {
                (findViewById(R.id.txtErrorUser) as CustomTextView).visibility = View.GONE
                (findViewById(R.id.txtErrorPass) as CustomTextView).visibility = View.GONE
                (findViewById(R.id.txtErrorCenter) as CustomTextView).visibility = View.GONE
            }

            1 -> {
                (findViewById(R.id.txtErrorUser) as CustomTextView).visibility = View.VISIBLE
                (findViewById(R.id.txtErrorPass) as CustomTextView).visibility = View.VISIBLE
                (findViewById(R.id.txtErrorCenter) as CustomTextView).visibility = View.GONE
            }

            2 -> {
                (findViewById(R.id.txtErrorUser) as CustomTextView).visibility = View.VISIBLE
                (findViewById(R.id.txtErrorPass) as CustomTextView).visibility = View.GONE
                (findViewById(R.id.txtErrorPass) as CustomTextView).visibility = View.GONE
            }

            3 -> {
                (findViewById(R.id.txtErrorUser) as CustomTextView).visibility = View.GONE
                (findViewById(R.id.txtErrorPass) as CustomTextView).visibility = View.VISIBLE
                (findViewById(R.id.txtErrorCenter) as CustomTextView).visibility = View.GONE
            }

            4 -> {
                (findViewById(R.id.txtErrorUser) as CustomTextView).visibility = View.VISIBLE
                (findViewById(R.id.txtErrorPass) as CustomTextView).visibility = View.GONE
                (findViewById(R.id.txtErrorPass) as CustomTextView).visibility = View.GONE
            }

            5 -> {
                (findViewById(R.id.txtErrorUser) as CustomTextView).visibility = View.GONE
                (findViewById(R.id.txtErrorPass) as CustomTextView).visibility = View.GONE
                (findViewById(R.id.txtErrorPass) as CustomTextView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * matches needs the whole string to fit, so the first branch accepts any 10-character string
     * with at least one digit, such as 0812345678; otherwise Utils.isEmailValid decides.
     */
    private fun checkEmailOrTel(textToMatch: String) =
            (textToMatch.matches(Regex(".*\\d+.*")) && textToMatch.length == 10) ||
                    Utils.isEmailValid(textToMatch)


    private fun getLogin(username: String, password: String) {

        // Without internet no task is created: the internet dialog opens in the saved language,
        // the listener gets the localized error text, and this dialog stays open.
        if (!Utils.hasInternetAccess()) {
            val language: String = pf.language
            UtilsSDK.openInternetDialog(activity, language)
            serviceListener?.onLoginError(activity.getString(R.string.error_internet_access))
            return
        }

        val tln = TaskLoginNative(activity, pf)
        tln.setOnTaskLogin(object : TaskLoginNative.OnTaskLogin {
            override fun onFailed(error: String) {
                AAATracking(ga, serviceListener).event("Login_Native_End", false)

                // The error is tried as JSON. {"service_code":1400038} goes to showErrorLoginCode
                // and stays inside the dialog without telling the listener. JSON without
                // service_code, plain text, or a service_code that getInt cannot read as an int
                // goes to onLoginError unchanged.
                try {
                    val jObject = JSONObject(error)
                    if (jObject.has("service_code")) {
                        val errorCode: Int = jObject.getInt("service_code")
                        showErrorLoginCode(errorCode)
                    } else {
                        serviceListener?.onLoginError(error)
                    }
                } catch (e: JSONException) {
                    Logcat.e(TAG, "JSONException : " + e)
                    serviceListener?.onLoginError(error)
                }
            }

            // Success uses dismiss() rather than closed(), so no cancel event or onCanceled is
            // sent.
            override fun onSuccess(result: String) {
                AAATracking(ga, serviceListener).event("Login_Native_End", true)

                callback?.getInfo()

                if (pf.isRunService) {
                    callback?.enableService()
                }

                dismiss()
            }
        })

        tln.execute(username, password)
    }

    /**
     * Only the four listed codes change the password error text. Any other code keeps whatever
     * text was there, but status 5 still shows the line.
     */
    fun showErrorLoginCode(errorCode: Int) {
        when (errorCode) {
            1400038 -> (findViewById(R.id.txtErrorPass) as CustomTextView).text = languageConfig?.error_server_wrong_id_1
            1400169 -> (findViewById(R.id.txtErrorPass) as CustomTextView).text = languageConfig?.error_server_wrong_id_2
            1400019 -> (findViewById(R.id.txtErrorPass) as CustomTextView).text = languageConfig?.error_server_wrong_id_3
            1400043 -> (findViewById(R.id.txtErrorPass) as CustomTextView).text = languageConfig?.error_server_wrong_id_4
        }

        showErrorMsgStatus(5)
    }

    companion object {
        /**
         * Log tag for the JSON parse failure in getLogin.
         */
        private val TAG = DialogVerificationNative::class.java.simpleName
    }
}
