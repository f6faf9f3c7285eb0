/*
 * Wraps android.util.Log so each level logs under a TrueSDK(tag) tag, and only when
 * BuildVariant.DEBUG is true or the caller passes always = true.
 */
package com.vellelia.truelifelogin.utils

import android.util.Log
import com.vellelia.truelifelogin.interfaces.BuildVariant

class Logcat {
    companion object {
        /**
         * Example: tag "Auth" is logged as "TrueSDK(Auth)".
         */
        private fun getPrefix(tag: String): String = "TrueSDK($tag)"

        /**
         * These annotations let Java call Logcat.v(tag, message) without Companion, with always
         * defaulting to false.
         */
        @JvmStatic
        @JvmOverloads
        fun v(tag: String, message: String, always: Boolean = false) {
            // always forces output even when DEBUG is false; d, i, w and e repeat this check.
            if (BuildVariant.DEBUG || always) {
                Log.v(getPrefix(tag), message)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun d(tag: String, message: String, always: Boolean = false) {
            if (BuildVariant.DEBUG || always) {
                Log.d(getPrefix(tag), message)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun i(tag: String, message: String, always: Boolean = false) {
            if (BuildVariant.DEBUG || always) {
                Log.i(getPrefix(tag), message)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun w(tag: String, message: String, always: Boolean = false) {
            if (BuildVariant.DEBUG || always) {
                Log.w(getPrefix(tag), message)
            }
        }

        @JvmStatic
        @JvmOverloads
        fun e(tag: String, message: String, always: Boolean = false) {
            if (BuildVariant.DEBUG || always) {
                Log.e(getPrefix(tag), message)
            }
        }
    }
}
