/*
 * A success carries the token as a plain string, and a failure carries only an error message.
 */
package com.vellelia.truelifelogin.interfaces;

/**
 * Result of LoginService.selfVerify: the valid access token, or the error.
 */
public interface VerifyListener {

    void onVerifySuccess(String accessToken);

    void onVerifyFailed(String error);
}
