/*
 * Decides whether a server error code string counts as a revoke case by checking it against five
 * private codes.
 */
package com.vellelia.truelifelogin.constants

object SDKServerInvalid {

    //  ERROR OAUTH2
    private const val REFRESH_TOKEN     = "1403001"
    private const val ACCESS_TOKEN      = "1403002"
    private const val ACCOUNT           = "1400034"
    private const val ACCESS_TIME_OUT   = "3001"
    private const val MISSING_CLIENT_ID = "4045"

    private fun listInvalid(): List<String> {
        return listOf(REFRESH_TOKEN, ACCESS_TOKEN, ACCOUNT, ACCESS_TIME_OUT, MISSING_CLIENT_ID)
    }

    /**
     * This is an exact, case-sensitive match, so "3001" returns true while "30011" and " 3001"
     * return false. listInvalid builds a new list on each pass of the loop.
     */
    fun isRevoke(code:String):Boolean {
        for (index in listInvalid().indices) {
            if (code == listInvalid()[index]) {
                return true
            }
        }
        return false
    }
}
