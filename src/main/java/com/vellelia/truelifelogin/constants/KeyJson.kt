/*
 * Names of JSON files, held as string constants in a companion object.
 */
package com.vellelia.truelifelogin.constants

class KeyJson {

    companion object {

        //    json file names
        const val fileProfile   = "profile_server.json"
        const val fileTracking  = "tracking.json"
        const val fileStorage   = "storage.json"
        const val fileAPIs      = "APIs.json"
        const val fileErrors    = "errorCode.json"
        const val fileErrorSDK  = "sdk_error.json"

    }
}
