/*
 * URL path fragments and result strings for verification steps, plus a test for the SDK's own
 * scheme.
 */
package com.vellelia.truelifelogin.constants

class KeyVerification {

    companion object {

        const val casePolicy        = "policy"
        const val caseSignIn        = "signin"      // login
        const val caseSignInStart   = "signin?"     // login default && mobile
        const val caseSignUp        = "signup"      // register
        const val caseSignUpStart   = "signup?"     // register default && mobile
        const val caseSignOTP       = "signup/otp"  // otp verify
        const val caseRecovery      = "recovery"    // forgot-password
        const val caseRecoveryStrat = "recovery?"   // forgot-password default
        const val caseRecoveryOTP   = "recovery/otp"// otp verify
        const val caseVerify        = "verify"      // verify mapping
        const val caseMapping       = "mapping"     // mapping account
        const val caseMappingStart  = "mapping?"    // mapping account default
        const val caseTermOfUse     = "termofuse"   // term of use

        fun isSuccess(url: String) = url.startsWith("trueid://?") || url.startsWith("trueid://")

        //result
        const val resLogin          = "login_success"
        const val resForgotPassword = "forgotpassword_success"
        const val resRegister       = "register_success"
        const val resMapSuccess     = "mapping_success"
        const val resMapFailed      = "mapping_failed"
        const val resMapAlready     = "mapping_already"

        const val codeSuccess       = "code_success"
    }
}
