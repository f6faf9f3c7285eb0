/*
 * Kinds of session clearing: logout, revoke or error.
 */
package com.vellelia.truelifelogin.constants

enum class ClearSession {
    LOGOUT,
    REVOKE,
    ERROR

}
