/*
 * Holds one global, mutable debug flag, false unless code changes it.
 */
package com.vellelia.truelifelogin.interfaces

interface BuildVariant {

    companion object {
        // Use this to set debugging mode or not
        var DEBUG = false
    }
}
