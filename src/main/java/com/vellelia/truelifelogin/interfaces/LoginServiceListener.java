/*
 * Callbacks the SDK uses to report outcomes. Most come as a success and an error pair per
 * operation, while logout, token refresh and the app search report a boolean. The screen and event
 * callbacks pass tracking objects rather than the result of an operation.
 */
package com.vellelia.truelifelogin.interfaces;

import com.vellelia.truelifelogin.models.Events;
import com.vellelia.truelifelogin.models.Screens;

/**
 * What the SDK reports to the calling Activity, which implements this interface.
 */
public interface LoginServiceListener {

    /** Signed in; profile is the token's claims as JSON, expires the token's lifetime in seconds. */
    void onLoginSuccess(String profile, int expires);

    void onLoginError(String error);

    /**
     * The register and forgot-password successes both hand back the same pair of values, a login
     * code and a client id.
     */
    void onRegisterSuccess(String loginCode, String clientId);

    void onRegisterError(String error);

    void onForgotSuccess(String loginCode, String clientId);

    void onForgotError(String error);

    void onLogoutRespond(boolean isSuccess, String message);

    void onRefreshAccessToken(boolean isSuccess);

    void onRefreshAccessTokenFailed(String error);

    void onGetInfoSuccess(String profile, int expires);

    void onGetInfoFailed(String error);

    void onMappingSuccess(String message);

    void onMappingFailed(String message);

    void onMappingAlready(String message);

    /** The session was revoked and has been cleared. */
    void onRevokeAlready();

    void onFindTrueIDApp(boolean isFound);

    void onCanceled();

    void onReceivedScreen(Screens screens);

    void onReceivedEvent(Events events);
}
