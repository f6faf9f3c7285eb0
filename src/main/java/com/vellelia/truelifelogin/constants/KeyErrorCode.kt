/*
 * Two error code strings, equal to SDKServerInvalid's revoke codes.
 */
package com.vellelia.truelifelogin.constants

class KeyErrorCode {

    companion object {
        const val InvalidRefreshToken   = "1403001"
        const val InvalidAccessToken    = "1403002"
    }
}
