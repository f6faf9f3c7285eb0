package com.vellelia.truelifelogin.constants

/**
 * Two groups of case names: threshold cases come first, then refresh cases, each noted with what
 * triggered the refresh.
 */
class KeyRefreshToken {

    companion object {

        //    THRESHOLDS
        const val CASE_LOGOUT       = "logout"
        const val CASE_RESET_PASSWORD = "reset_password"
        const val CASE_CREDENTIAL   = "credential"
        const val CASE_OLD_VERSION  = "old_version"
        const val CASE_SINGLE_SIGN_ON = "single_sign_on"

        //    REFRESH
        const val CASE_GET_ACCESS_TOKEN = "get_access_token"  // Refresh token from api
        const val CASE_EXPIRE       = "expire"        // Refresh token from JWT expire
        const val CASE_MAPPING      = "mapping"       // Refresh token from mapping account
        const val CASE_INFO         = "info"          // Refresh token from select method all data
        const val CASE_INFO_MORE    = "info_more"     // Refresh token from select method other data


    }

}
