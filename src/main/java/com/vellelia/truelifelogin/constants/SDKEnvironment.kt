package com.vellelia.truelifelogin.constants

/**
 * value is the lowercase form of each constant's name.
 */
enum class SDKEnvironment(val value: String) {
    ALPHA("alpha"),
    STAGING("staging"),
    PRODUCTION("production")
}
