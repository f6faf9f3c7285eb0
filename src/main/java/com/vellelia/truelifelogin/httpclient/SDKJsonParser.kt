/*
 * Wraps a response body and status code into one envelope with timestamp, status, code and data
 * keys, so callers read the same shape whatever the server sent. Text that does not parse as a
 * JSON object goes to the catch branch. That branch reports code 9999 and puts the exception text
 * under message instead of the real status.
 */
package com.vellelia.truelifelogin.httpclient

import java.net.HttpURLConnection

import org.json.JSONException
import org.json.JSONObject

/**
 * Json class use to parser data before send to delivery
 *
 */
class SDKJsonParser {
    companion object {

        private const val CODE_EXCEPTION = 9999
        private const val STATUS_SUCCESS = "success"
        private const val STATUS_FAILED = "failed"

        const val TIMESTAMP = "timestamp"
        const val STATUS = "status"
        const val CODE = "code"
        const val MESSAGE = "message"
        const val DATA = "data"

        /**
         * parser JsonObject to delivery format
         *
         * @param json String to parser
         * @param code Status code
         * @return parsered JSONObject
         */
        fun parser(json: String?, code: Int): JSONObject {
            // Whole seconds since the epoch, truncated, e.g. 1700000123456 ms gives 1700000123.
            val timestamp = System.currentTimeMillis() / 1000L
            try {

                val jsonData: JSONObject
                // A null or empty body gives an empty data object instead of a parse error.
                if (json != null && json.length != 0) {
                    jsonData = JSONObject(json)
                } else {
                    jsonData = JSONObject()
                }

                val response = JSONObject()
                // Only 200 counts as success; any other code, including 201, is reported as
                // failed.
                val response_status: String =
                    if (code == HttpURLConnection.HTTP_OK) STATUS_SUCCESS else STATUS_FAILED
                response.put(TIMESTAMP, timestamp)
                response.put(STATUS, response_status)
                response.put(CODE, code)
                response.put(DATA, jsonData)

                return response

            } catch (e: JSONException) {
                e.printStackTrace()

                val response = JSONObject()
                response.put(TIMESTAMP, timestamp)
                response.put(STATUS, STATUS_FAILED)
                response.put(CODE, CODE_EXCEPTION)
                response.put(MESSAGE, e.toString())
                response.put(DATA, JSONObject())

                return response
            }
        }
    }


}
