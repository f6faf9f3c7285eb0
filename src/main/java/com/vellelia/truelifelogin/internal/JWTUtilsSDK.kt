/*
 * Checks the client access token stored in preferences against a JSON Web Key set fetched over
 * HTTPS. It returns either the token's decoded payload JSON or a string of the form
 * "sdk.error#NNNNNN". check reads its configuration, runs guard checks and decodes the payload
 * through getBody and getJson to learn the issuer. It then selects a key, validates the token with
 * jose4j and writes the adjusted expiry to preferences. getErrorCode turns a returned error string
 * into a JSON object, so callers must tell success from failure by the string's form.
 */
package com.vellelia.truelifelogin.internal

import android.content.Context
import android.util.Base64
import com.vellelia.truelifelogin.httpclient.Validate
import com.vellelia.truelifelogin.utils.APIs
import com.vellelia.truelifelogin.utils.PreferencesTrueID
import com.vellelia.truelifelogin.utils.UtilsSDK
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import org.jose4j.jwk.HttpsJwks
import org.jose4j.jwk.JsonWebKey
import org.jose4j.jwt.NumericDate
import org.jose4j.jwt.consumer.InvalidJwtException
import org.jose4j.jwt.consumer.JwtConsumerBuilder
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver
import org.json.JSONObject

/**
 * JWT utilities for verification.
 */
class JWTUtilsSDK {
    companion object {
        private val TAG = JWTUtilsSDK::class.java.simpleName

        /**
         * Verifies the stored client access token and returns its JSON body or an error code.
         */
        @JvmStatic fun check(context: Context): String {
            val preference = PreferencesTrueID(context)

            val access_token_client: String? = preference.access_token_client
            // The APIs values win, and the stored preference is read only when the APIs value is
            // null.
            val jwk_url: String = APIs.jwk_url ?: preference.getJWTUrl()
            val kid_android: String = APIs.kid_android ?: preference.getKIDAndroid()

            if (jwk_url.isEmpty()) return "sdk.error#480002"
            if (kid_android.isEmpty()) return "sdk.error#480002"
            if(access_token_client == null || access_token_client.isEmpty()) return "sdk.error#480003"

            if (!Validate.hasInternetAccess(context)) return "sdk.error#480008"

            val body: String
            val isExp: Boolean

            try {
                val now: Long = UtilsSDK.getBestCurrentTime(context)
                // A zero time is treated as "time unknown" and stops the check before any parsing
                // or network work.
                if(now == 0L) return "sdk.error#480005"

                // The payload is decoded without verification only to read "iss", so the expected
                // issuer is taken from the token itself.
                body = JWTUtilsSDK.getBody(access_token_client)

                val jsonObject = JSONObject(body)

                val aud = preference.client_id
                val iss = jsonObject.get("iss").toString()

                // Fetch the JSON Web Key set
                val some_keys = HttpsJwks(jwk_url)

                // Get your key from JWK by key id
                var jwk: JsonWebKey? = null

                // A key matches when its keyId contains kid_android as a substring, and the loop
                // does not break, so the last matching key in the set wins.
                for (i in 0 until some_keys.jsonWebKeys.size) {
                    if (some_keys.jsonWebKeys[i].keyId.contains(kid_android)) {
                        jwk = some_keys.jsonWebKeys[i]
                    }
                }
                if (jwk == null) return "sdk.error#480004"

                // Create the Consumer
                val jwtConsumer = JwtConsumerBuilder()
                        .setRequireExpirationTime()
                        .setAllowedClockSkewInSeconds(3600) // Set clock skew
                        .setRequireSubject()
                        .setExpectedIssuer(iss) // dynamic
                        .setExpectedAudience(aud) // this client
                        .setVerificationKeyResolver(HttpsJwksVerificationKeyResolver(some_keys))
                        .setVerificationKey(jwk.key)
                        .setRelaxVerificationKeyValidation() // relaxes key length requirement
                        .build()

                // Validate the JWT and process it to the Claims
                val jwtClaims = jwtConsumer.processToClaims(access_token_client)
                // Expiry is moved ten minutes earlier before it is cached: an exp of 1000000
                // becomes 999400.
                val exp = getExpTime(jwtClaims.expirationTime.value!!)
                preference.cache_timestamp = exp
                // With that exp and now = 999500, 999400 is before 999500, so the token counts as
                // expired even though jose4j accepted it.
                isExp = NumericDate.fromSeconds(exp).isBefore(NumericDate.fromSeconds(now))

            } catch (ex: InvalidJwtException) {
                // jose4j error codes 1 and 9 get their own results. Code 1 yields the same string
                // as the isExp path below, and every other validation failure falls through to
                // 480006.
                if (ex.hasErrorCode(1)) {
                    return "sdk.error#486001"
                } else if (ex.hasErrorCode(9)) {
                    return "sdk.error#486009"
                }
                ex.printStackTrace()
                return "sdk.error#480006"
            } catch (e: Exception) {
                e.printStackTrace()
                return "sdk.error#480001"
            }

            if (isExp) return "sdk.error#486001"

            return body
        }

        fun getBody(bodyJWT: String): String {
            var parseJsonFromJWT =""
            try {
                // This takes the segment between the first and second dots; with no dot, the whole
                // string is decoded.
                parseJsonFromJWT = bodyJWT.substringAfter(".").substringBefore(".")
                return getJson(parseJsonFromJWT)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                return "sdk.error#480007"
            }

        }

        private fun getJson(strEncoded: String): String {
            // Base64.decode throws IllegalArgumentException on bad input, which the
            // UnsupportedEncodingException catch in getBody does not handle.
            val decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE)
            return String(decodedBytes, Charset.forName("UTF-8"))
        }

        fun getExpTime(expTime: Long): Long {
            return expTime - TimeUnit.MINUTES.toSeconds(10L)
        }

        /**
         * Wraps the part of an error string after '#' as "code".
         * @param error The error string.
         * @return A JSON object holding the error code.
         */
        @JvmStatic fun getErrorCode(error: String): JSONObject {
            val jsonObj = JSONObject()
            // With no '#' present the whole string becomes the code; "sdk.error#480003" gives
            // {"code":"480003"}.
            jsonObj.put("code", error.substringAfter("#"))
            return jsonObj
        }
    }
}
