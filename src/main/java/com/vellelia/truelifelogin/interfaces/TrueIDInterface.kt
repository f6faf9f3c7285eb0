/*
 * Declares the callback pair that reports a binding's access token or error message.
 */
package com.vellelia.truelifelogin.interfaces

interface TrueIDInterface {
    interface BindingTrueMoneyListener {
        fun onBindingSuccess(accessToken : String?)
        fun onBindingError(message: String?)
    }
}
