/*
 * Each call starts one task and answers through the single listener. A success always carries the
 * client access token as stored in PreferencesTrueID, never anything taken from the task's
 * response. An expired token in check() leads on into fetch(), so the caller gets a single answer
 * either way.
 */
package com.vellelia.truelifelogin.internal

import android.content.Context
import com.vellelia.truelifelogin.constants.JWTInvalidCase
import com.vellelia.truelifelogin.tasks.TaskJWTValid
import com.vellelia.truelifelogin.tasks.TaskRefreshToken
import com.vellelia.truelifelogin.utils.PreferencesTrueID

/**
 * Makes sure the stored client access token is usable: check() verifies it and refreshes it when
 * it has expired; fetch() refreshes it with a given refresh token. The listener gets the access
 * token in use, the error, or the news that the session was revoked.
 */
class ValidateJwtToken(private val context: Context) {

    /**
     * Optional: every report goes through a safe call, so with no listener set the results are
     * dropped.
     */
    private var listener: ValidateJwtTokenListener? = null

    interface ValidateJwtTokenListener {
        fun onSuccess(access_token: String?)
        fun onError(msg: String?)
        fun onRevoke()
    }

    fun setValidateJwtTokenListener(listener: ValidateJwtTokenListener) {
        this.listener = listener
    }

    fun check() {
        val task = TaskJWTValid(context)
        task.setOnJWTListener(object : TaskJWTValid.OnJWTListener {
            override fun onSucceed(response: String) {
                listener?.onSuccess(PreferencesTrueID(context).access_token_client)
            }

            override fun onFailed(code: String, invalidCase: JWTInvalidCase) {
                // A revoke goes to onRevoke, and any other invalid case reports the raw code as
                // the error.
                when (invalidCase) {
                    // Expiry triggers a refresh with the stored client refresh token and isRoot
                    // false, and its result reaches the same listener.
                    JWTInvalidCase.EXPIRE -> fetch(PreferencesTrueID(context).refresh_token_client, false)
                    JWTInvalidCase.REVOKE -> listener?.onRevoke()
                    else -> listener?.onError(code)
                }
            }
        })
        task.execute()
    }

    /**
     * isRoot is passed on to TaskRefreshToken unchanged; check() always passes false.
     */
    fun fetch(refreshToken: String, isRoot: Boolean) {
        val task = TaskRefreshToken(context, refreshToken, isRoot)
        task.setOnTaskRefreshToken(object : TaskRefreshToken.RefreshListener {
            override fun onSucceed() {
                listener?.onSuccess(PreferencesTrueID(context).access_token_client)
            }

            override fun onFailed(error: String, isRevoke: Boolean) {
                if (isRevoke) listener?.onRevoke() else listener?.onError(error)
            }
        })
        task.execute()
    }
}
