/*
 * Produces the random values and the transform used by an authorization-code login with a proof
 * key: a state string, a code verifier, and the verifier's SHA-256 challenge, all as unpadded
 * URL-safe Base64. snipVerifierObject goes the other way, pulling a brace-wrapped verifier and the
 * state parameter out of a prepared URL.
 */
package com.vellelia.truelifelogin.utils

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import org.json.JSONObject

object Auth0 {

    /**
     * Generates a random state
     * @return String State
     */
    fun randomState(): String {
        // 32 random bytes encode to 43 characters once padding is dropped.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    /**
     * Generates a cryptographically random code verifier
     * @return String Code Verifier
     */
    fun createCodeVerifier(): String {
        val secureRandom = SecureRandom()
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return Base64.encodeToString(
            bytes,
            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
        )
            ?: ""
    }

    /**
     * Generates a code challenge
     * @return String Code Challenge
     */
    fun createCodeChallenge(verifier: String): String {
        // The same verifier always gives the same challenge, because it is only the hash of the
        // verifier's ASCII bytes.
        val bytes = verifier.toByteArray(charset("US-ASCII"))
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes, 0, bytes.size)
        val digest = messageDigest.digest()

        return Base64.encodeToString(
            digest,
            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
        )
    }

    /**
     * Splits the verifier in braces and the state out of the given URL
     * @return JsonObject `state`, `code_verifier` and `auth_url`
     */
    fun snipVerifierObject(fullURL: String): JSONObject {
        // For "…?state=abc&x=1{v}" this gives verifier "v", state "abc" and URL "…?state=abc&x=1".
        // Without "{" or "state=", the value falls back to the whole input.
        val verifier = fullURL.substringAfter("{").substringBefore("}")
        val parsedState = fullURL.substringAfter("state=").substringBefore("&")
        val parsedURL = fullURL.replace("{${verifier}}", "")

        val jObj = JSONObject()
        jObj.put("state", parsedState)
        jObj.put("code_verifier", verifier)
        jObj.put("auth_url", parsedURL)
        return jObj
    }
}
