/*
 * Three outcomes for an invalid JWT: none, expired or revoked.
 */
package com.vellelia.truelifelogin.constants

enum class JWTInvalidCase {
    NONE,
    EXPIRE,
    REVOKE
}
