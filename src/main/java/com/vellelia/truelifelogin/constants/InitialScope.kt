/*
 * String constants naming the four scopes: email, mobile, public profile and references.
 */
package com.vellelia.truelifelogin.constants

class InitialScope {

    companion object {
        const val EMAIL     = "email"
        const val MOBILE    = "mobile"
        const val PROFILE   = "public_profile"
        const val REFERENCE = "references"
    }

}
