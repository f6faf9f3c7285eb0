/*
 * A full-screen dialog with no title that shows a message and button text taken from a JSON
 * object. It reports the user's choice through ConfirmQRListener. The text and both handlers are
 * set up in init, so the listener can be attached after construction, as long as that happens
 * before the user acts. Both the confirm and cancel paths dismiss the dialog first and then call
 * back.
 */
package com.vellelia.truelifelogin.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.vellelia.truelifelogin.R
import com.vellelia.truelifelogin.constants.KeyConfigs
import org.json.JSONException
import org.json.JSONObject

class DialogConfirmQR(context: Context?, msgObject: JSONObject?) : Dialog(context) {

    companion object {
        private val TAG: String           = DialogConfirmQR::class.java.simpleName
    }

    private var callback:ConfirmQRListener? = null

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_confirm_qr)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

        try {
            // getString throws JSONException when a key is absent. Both views are assigned only
            // after both lookups, so a failure in either lookup leaves both views with their
            // layout text. A null msgObject skips the lookups, and both views show the literal
            // "null".
            val message = msgObject?.getString(KeyConfigs.qrConfirmMsg1)
            val button  = msgObject?.getString(KeyConfigs.qrConfirmButton)

            findViewById<TextView>(R.id.textViewMessage).text  = message?:"null"
            findViewById<Button>(R.id.buttonConfirm).text      = button?:"null"

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        setOnCancelListener {
            dismiss()
            // callback stays null until setConfirmQRListener is called, so a cancel or confirm
            // before then only dismisses the dialog.
            callback?.onCancel()
        }

        findViewById<Button>(R.id.buttonConfirm).setOnClickListener {
            dismiss()
            callback?.onConfirm()
        }
    }

    fun setConfirmQRListener(callback: ConfirmQRListener) {
        this.callback = callback
    }

    interface ConfirmQRListener {
        fun onConfirm()
        fun onCancel()
    }
}
