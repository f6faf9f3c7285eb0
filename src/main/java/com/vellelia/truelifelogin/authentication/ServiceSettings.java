/*
 * Runs the sign-in session for a host activity. Construction starts an asynchronous config load,
 * and later login, register, verify and recovery requests either open a web verification dialog
 * or, when stored tokens exist, fetch the profile directly. Most token-using paths first run a JWT
 * validity task. An expired result hands control to RefreshAccessTokenClient with a case string
 * that picks what to resume after the refresh, and a revoked result ends in clearSession. Outcomes
 * go to the shared LoginServiceListener, and flows tracked through an ActionProcessListener are
 * closed by callActionListenerOnFinish. The onResume paths compare stored tokens, a shared token
 * file and a cache timestamp to decide whether to refresh, keep or revoke the session.
 */
package com.vellelia.truelifelogin.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.vellelia.truelifelogin.R;
import com.vellelia.truelifelogin.activities.QRScannerActivity;
import com.vellelia.truelifelogin.constants.ClearSession;
import com.vellelia.truelifelogin.constants.JWTInvalidCase;
import com.vellelia.truelifelogin.constants.MappingCase;
import com.vellelia.truelifelogin.dialogs.DialogTermAndCondition;
import com.vellelia.truelifelogin.dialogs.DialogVerification;
import com.vellelia.truelifelogin.dialogs.DialogVerificationNative;
import com.vellelia.truelifelogin.interfaces.ActionProcessListener;
import com.vellelia.truelifelogin.interfaces.LoginServiceListener;
import com.vellelia.truelifelogin.interfaces.QRScanListener;
import com.vellelia.truelifelogin.interfaces.TrueIDInterface;
import com.vellelia.truelifelogin.interfaces.VerifyListener;
import com.vellelia.truelifelogin.internal.ValidateJwtToken;
import com.vellelia.truelifelogin.service.TrueService;
import com.vellelia.truelifelogin.tasks.APIServices;
import com.vellelia.truelifelogin.tasks.LoadConfigsDefault;
import com.vellelia.truelifelogin.tasks.LoadConfigsWithUrl;
import com.vellelia.truelifelogin.tasks.TaskBindingTrueMoney;
import com.vellelia.truelifelogin.tasks.TaskCredentialToken;
import com.vellelia.truelifelogin.tasks.TaskInfoServer;
import com.vellelia.truelifelogin.tasks.TaskJWTValid;
import com.vellelia.truelifelogin.tasks.TaskLogout;
import com.vellelia.truelifelogin.tasks.TaskRefreshToken;
import com.vellelia.truelifelogin.utils.AAATracking;
import com.vellelia.truelifelogin.utils.APIs;
import com.vellelia.truelifelogin.utils.FileSDK;
import com.vellelia.truelifelogin.utils.Logcat;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;
import com.vellelia.truelifelogin.utils.TrackingService;
import com.vellelia.truelifelogin.utils.Utils;
import com.vellelia.truelifelogin.utils.UtilsSDK;

import java.io.File;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceSettings {

    /* >>>>>>>>>>>>>>>>>>>>>>>>>>>>> [ Tag Class ]
    * ----------------------------------------------- */
    private String TAG = ServiceSettings.class.getSimpleName();
    /* [ class ]
    * ----------------------------------------------- */
    private PreferencesTrueID pf;
    private Activity activity;
    private LoginServiceListener listener;
    /**
     * Assigned by either config-load callback. isLoadConfigsComplete treats a null value as
     * "configs not ready yet", and tracking calls made before a load finishes receive null.
     */
    private TrackingService ga;
    /**
     * Assigned only in the default config-load callback, so getCredential passes null to
     * TaskCredentialToken if it runs before that callback has fired.
     */
    private ParseComServerAuthenticate service;
    /* [ other ]
    * ----------------------------------------------- */
    private VerifyListener verifyListener;
    /**
     * Optional; callActionListenerOnFinish returns quietly while this is null, so flows that
     * report completion work without it.
     */
    private ActionProcessListener actionListener;
    /* <<<<<<<<<<<<<<<<<<<<<<<<<<<<<< Tag Class ]
    * =============================================== */

    /* ########################################
    * [ main class ]
    * ################################################## */
    protected ServiceSettings(Activity activity, PreferencesTrueID pf, LoginServiceListener listener) {
        this.activity = activity;
        this.pf = pf;
        this.listener = listener;
        // The load is asynchronous, so service and ga are still null when the constructor returns
        // and are filled in later by the callback.
        exeLoadConfigs();
    }

    /* ########################################
     * [ getter setter ]
     * ################################################## */
    void setActionProcessListener(ActionProcessListener listener) {
        // Later completions from resume, refresh, revoke and clearSession report their result
        // through this listener.
        this.actionListener = listener;
    }

    /* ########################################
    * [ main private method ]
    * ################################################## */
    private void exeLoadConfigs() {

        LoadConfigsDefault lc = new LoadConfigsDefault(activity, pf);
        lc.setOnLoadConfigs(new LoadConfigsDefault.OnLoadConfigs() {
            @Override
            public void onPostExecute(TrackingService ga) {

                // The authenticator is built only once configuration is loaded, so it is created
                // after the preferences the task may have updated.
                service = new ParseComServerAuthenticate(activity, pf);
                ServiceSettings.this.ga = ga;
            }
        });
        lc.execute();
    }

    private void exeLoadConfigsWithUrl(String screen, String query) {

        // The fallback path when the fast path in isLoadConfigsComplete is unavailable. Here the
        // task itself builds the URL from the screen name and query, and the dialog opens only
        // after it finishes.
        LoadConfigsWithUrl lc = new LoadConfigsWithUrl(activity, pf, screen, query);
        lc.setOnLoadConfigs(new LoadConfigsWithUrl.OnLoadConfigs() {
            @Override
            public void onPostExecute(TrackingService ga, String url) {

                ServiceSettings.this.ga = ga;
                // This call also stores the tracker, so later isLoadConfigsComplete calls can take
                // the direct path.
                openWebDialog(url);
            }
        });
        lc.execute();
    }

    /* from >> Login, Register, Verify */
    private void isLoadConfigsComplete(String mainUrl, String screen, String query) {

        /** clear cookie **/
        UtilsSDK.clearCookie(activity.getApplicationContext());

        // The direct path needs both a base URL and a loaded tracker. For example, register() with
        // both present opens web_signup_url + query at once; otherwise the config task reruns with
        // "signup" and the query.
        if (mainUrl != null && ga != null) {
            openWebDialog(mainUrl + query);
        } else {
            exeLoadConfigsWithUrl(screen, query);
        }
    }

    /**
     * Opens the web verification dialog and routes its callbacks back into this class: profile
     * fetch, a session re-check, the terms dialog, a refresh with the "mapping" case, or native
     * login.
     */
    private void openWebDialog(String url) {

        if (!Utils.hasInternetAccess()) {
            UtilsSDK.openInternetDialog(activity, pf.getLanguage());
            return;
        }

        // A finishing activity cannot host a new dialog window, so the request is logged and
        // dropped. A null URL is dropped the same way.
        if (!activity.isFinishing() && url != null) {

            DialogVerification dv = new DialogVerification(activity, ga, url, pf);
            dv.setOnDialogVerification(listener, new DialogVerification.OnDialogVerification() {
                @Override
                public void getInfo(@NotNull String truemoney) {
                    // The truemoney value is carried through to getLoginInfo, which merges it into
                    // the profile JSON when it is non-empty.
                    getLoginInfo(false, false, truemoney);
                }

                @Override
                public void checkAuth() {
                    checkLogin();
                }

                @Override
                public void openDialog(@NotNull String termsUrl) {
                    openTermAndConditionDialog(termsUrl);
                }

                @Override
                public void gotoRefreshToken() {
                    // The "mapping" case turns the refresh result into onMappingSuccess or
                    // onMappingFailed rather than a profile fetch.
                    String refresh_token_client = pf.getRefresh_token_client();
                    RefreshAccessTokenClient(refresh_token_client, false, "mapping");
                }

                @Override
                public void gotoNative() {
                    loginNative();
                }
            });
            dv.show();

        } else {
            Logcat.w(TAG, "activity is finish or url is null, please try again");
        }
    }

    /**
     * Shows the terms page with the same internet and finishing-activity guards as the
     * verification dialog. Its events go straight to the shared listener.
     */
    private void openTermAndConditionDialog(String url) {

        if (!Utils.hasInternetAccess()) {
            UtilsSDK.openInternetDialog(activity, pf.getLanguage());
            return;
        }

        if (!activity.isFinishing()) {

            DialogTermAndCondition tc = new DialogTermAndCondition(activity, url, pf);
            tc.setOnDialogTermAndCondition(listener);
            tc.show();
        }
    }

    /**
     * Records the native-login screen, then opens the native dialog. A completed login fetches the
     * profile with no truemoney value, and the dialog can also ask for the background service to
     * start.
     */
    void loginNative() {

        new AAATracking(ga, listener).screen(activity, "LOGIN_NATIVE");
        DialogVerificationNative dvm = new DialogVerificationNative(activity, ga, pf);
        dvm.setOnDialogVerificationNative(listener, new DialogVerificationNative.OnDialogVerificationNative() {
            @Override
            public void getInfo() {
                getLoginInfo(false, false, "");
            }

            @Override
            public void enableService() {
                startService();
            }
        });
        dvm.opened();
    }

    @Deprecated
    public void startService() {
        // The extra tells TrueService the intent is a start request. The preference flag records
        // that the service is meant to be running.
        Intent intent = new Intent(activity, TrueService.class);
        intent.putExtra("TRUEID_SSO_START_SERVICE", "TRUEID_SSO_START_SERVICE");
        activity.startService(intent);
        pf.setIsRunService(true);
    }

    @Deprecated
    public void stopService() {
        Intent intent = new Intent(activity, TrueService.class);
        activity.stopService(intent);
        // Clears the same preference flag that startService sets.
        pf.setIsRunService(false);
    }

    void FindTrueIDApp() {

        // Presence of the app is judged only by whether the package manager can build a launch
        // intent for that package.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.vellelia.trueidapp");
        boolean isFound = (intent != null);
        // Without a listener the result is not delivered; a message naming the client class and
        // the missing callback is logged instead.
        if (listener != null) {
            listener.onFindTrueIDApp(isFound);
        } else {
            String msg = activity.getString(R.string.trueid_error_implement, pf.getClient_class(), "onFindTrueIDApp()");
            Logcat.i(TAG, msg);
        }
    }

    void callTrueIDApp() {

        // When the app is absent, a store dialog opens for the APIs.ACCOUNT_TYPE package.
        // Otherwise a deep link carrying this client's scheme as the referral is opened.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.vellelia.trueidapp");
        if (intent == null) {
            String market_link = "market://details?id=" + APIs.ACCOUNT_TYPE;
            UtilsSDK.openStoreDialog(activity, market_link);
        } else {
            String url = "trueid://?referral=" + pf.getClient_scheme_for_sdk();
            UtilsSDK.openIntentActionView(activity, url);
        }
    }

    /* ########################################
    * [ main public method ]
    * ################################################## */
    protected void login() {
        // Login is just a session check: empty tokens lead to the web sign-in, and stored tokens
        // lead to a profile fetch.
        checkLogin();
    }

    private boolean isEmptyToken() {

        // Any one of the four stored tokens being empty counts as empty. A partial session is
        // therefore treated as signed out and sent to web sign-in rather than to a refresh.
        return pf.getAccess_token_root().isEmpty() || pf.getRefresh_token_root().isEmpty() ||
                pf.getAccess_token_client().isEmpty() || pf.getRefresh_token_client().isEmpty();
    }

    private void checkLogin() {

        if (isEmptyToken()) {
            Logcat.d(TAG, "checking session : all token is empty.");
            // The query is built from the stored preferences, and the "signin" screen name is used
            // if configs must be reloaded to get the URL.
            String query = APIServices.getQueryLogin(pf);
            isLoadConfigsComplete(APIs.web_signin_url, "signin", query);
        } else {
            Logcat.d(TAG, "checking session : token is available");
            getLoginInfo(false, false, "");
        }
    }

    protected void register() {

        String query = APIServices.getQueryRegister(pf);
        isLoadConfigsComplete(APIs.web_signup_url, "signup", query);
    }

    void verifyThaiId() {

        String query = APIServices.getQueryVerify(pf);
        isLoadConfigsComplete(APIs.web_verify_thaiid_url, "verify", query);
    }

    void recovery() {

        String query = APIServices.getQueryRecovery(pf);
        isLoadConfigsComplete(APIs.web_recovery_url, "recovery", query);
    }

    /**
     * isRefreshToken marks a call made after a successful refresh, so the action listener gets a
     * result. fromEvent picks a softer failure path that keeps the session on NONE and reports
     * REVOKE rather than ERROR. Every call inside this class passes false for fromEvent.
     */
    void getLoginInfo(final boolean isRefreshToken, final boolean fromEvent, final String truemoney) {

        if (!Utils.hasInternetAccess()) {
            UtilsSDK.openInternetDialog(activity, pf.getLanguage());
            return;
        }

        TaskJWTValid jwt = new TaskJWTValid(activity);
        jwt.setOnJWTListener(new TaskJWTValid.OnJWTListener() {
            @Override
            public void onSucceed(String jsonProfile) {

                if (isRefreshToken) {
                    callActionListenerOnFinish(true);
                }
                // A non-empty value is added as a "truemoney" key: a profile of {"name":"a"} with
                // value "x" becomes {"name":"a","truemoney":"x"}. If parsing fails, the original
                // profile string is delivered unchanged.
                if (!truemoney.isEmpty()) {
                    try {
                        JSONObject o = new JSONObject(jsonProfile);
                        o.put("truemoney", truemoney);
                        jsonProfile = o.toString();
                    } catch (JSONException e) {
                        Logcat.e(TAG, "JSONException : " + e);
                        e.printStackTrace();
                    }
                }

                // The expiry seconds come from preferences rather than from the profile, so they
                // reflect whatever the last token task stored.
                listener.onLoginSuccess(jsonProfile, pf.getToken_expires_second());

                new AAATracking(ga, listener).event("Get_Profile", true);
            }

            @Override
            public void onFailed(String message, JWTInvalidCase invalid_case) {

                Logcat.w(TAG, "JWT getLoginInfo() onFailed >> " + invalid_case.name() + "\n" + message);
                switch (invalid_case) {
                    // The "info" case matches no label in the refresh switch, so it falls to the
                    // default. There onRefreshAccessToken(true) fires and getLoginInfo reruns with
                    // isRefreshToken true, which retries the profile once the token is refreshed.
                    case EXPIRE:
                        String refresh_token_client = pf.getRefresh_token_client();
                        RefreshAccessTokenClient(refresh_token_client, false, "info");
                        break;
                    case REVOKE:
                        new AAATracking(ga, listener).event("Get_Profile", false);

                        if (fromEvent) {
                            clearSession(ClearSession.REVOKE, message);
                        } else {
                            // Only refresh-driven calls report a false finish before clearSession,
                            // which then also reports its own true finish.
                            if (isRefreshToken) {
                                callActionListenerOnFinish(false);
                            }
                            clearSession(ClearSession.ERROR, message);
                        }

                        break;
                    case NONE:

                        // With fromEvent the session is kept and only the error is reported.
                        // Otherwise the stored session is wiped as an ERROR.
                        if (fromEvent) {
                            new AAATracking(ga, listener).event("Get_Profile", false);
                            listener.onLoginError(message);
                        } else {
                            clearSession(ClearSession.ERROR, message);
                        }

                        break;
                }
            }
        });
        jwt.execute();
    }

    /**
     * Fetches extended account info, but only after the JWT check passes. Its failures are
     * reported through onGetInfoFailed rather than as login errors.
     */
    void getProfileMore() {

        if (!Utils.hasInternetAccess()) {
            UtilsSDK.openInternetDialog(activity, pf.getLanguage());
            return;
        }

        TaskJWTValid jwt = new TaskJWTValid(activity);
        jwt.setOnJWTListener(new TaskJWTValid.OnJWTListener() {
            @Override
            public void onSucceed(String result) {
                getAccessInfoServer();
            }

            @Override
            public void onFailed(String message, JWTInvalidCase invalid_case) {

                Logcat.w(TAG, "JWT getProfileMore() failed");
                switch (invalid_case) {
                    case EXPIRE:
                        String refresh_token_client = pf.getRefresh_token_client();
                        // On refresh success the "info_more" case goes straight to
                        // getAccessInfoServer, skipping a second JWT check. On refresh failure it
                        // reports onGetInfoFailed.
                        RefreshAccessTokenClient(refresh_token_client, false, "info_more");
                        break;
                    case REVOKE:
                        // Unlike the EXPIRE path, a revoked token wipes the stored session before
                        // the failure is tracked.
                        clearSession(ClearSession.REVOKE, message);

                        new AAATracking(ga, listener).event("Get_Profile_More", false);
                        break;
                    default:
                        listener.onGetInfoFailed(message);

                        new AAATracking(ga, listener).event("Get_Profile_More", false);
                        break;
                }
            }
        });
        jwt.execute();
    }

    private void getAccessInfoServer() {

        TaskInfoServer tai = new TaskInfoServer(activity, pf);
        tai.setOnTaskInfoServer(new TaskInfoServer.OnTaskInfoServer() {
            @Override
            public void onFailed(@NonNull String msg, boolean goToRefreshToken) {
                // The server can ask for a refresh itself. That takes the same "info_more" route
                // as an expired JWT, so a successful refresh calls this method again.
                if (goToRefreshToken) {
                    String refresh_token_client = pf.getRefresh_token_client();
                    RefreshAccessTokenClient(refresh_token_client, false, "info_more");
                } else {
                    listener.onGetInfoFailed(msg);

                    new AAATracking(ga, listener).event("Get_Profile_More", false);
                }
            }

            @Override
            public void onSuccess(@NonNull String jsonInfo, int code) {
                listener.onGetInfoSuccess(jsonInfo, code);

                new AAATracking(ga, listener).event("Get_Profile_More", true);
            }
        });
        tai.execute();
    }

    /**
     * Validates the JWT before logging out, so the server logout request is sent only while the
     * token is still accepted.
     */
    protected void logout() {

        if (!Utils.hasInternetAccess()) {
            UtilsSDK.openInternetDialog(activity, pf.getLanguage());
            return;
        }

        TaskJWTValid jwt = new TaskJWTValid(activity);
        jwt.setOnJWTListener(new TaskJWTValid.OnJWTListener() {
            @Override
            public void onSucceed(String result) {
                // The server logout starts first, and the local clear is posted 1500 ms later. new
                // Handler() binds to the calling thread's Looper, so this callback must run on a
                // thread that has one.
                callServerLogout(pf);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearSession(ClearSession.LOGOUT, null);
                    }
                }, 1500);
            }

            @Override
            public void onFailed(String message, JWTInvalidCase invalid_case) {

                Logcat.w(TAG, "JWT logout() failed");
                // With an invalid token the server is never contacted. Only the local session is
                // cleared, and the failure message is passed to onLogoutRespond(true, message).
                clearSession(ClearSession.LOGOUT, message);
            }
        });
        jwt.execute();
    }

    private void callServerLogout(PreferencesTrueID p) {

        TaskLogout tl = new TaskLogout(activity, p);
        tl.execute();
    }

    /**
     * refresh_case chooses what resumes after the refresh. Cases with no label here ("info",
     * "old_version", "single_sign_on", "reset_password") fall to the default: on success the
     * profile is re-fetched, and on failure onRefreshAccessTokenFailed fires and the action
     * finishes false. isRetry is passed through to the task unchanged.
     */
    private void RefreshAccessTokenClient(String refresh_token_client, boolean isRetry, final String refresh_case) {

        if (!Utils.hasInternetAccess()) {
            UtilsSDK.openInternetDialog(activity, pf.getLanguage());
            return;
        }

        // The task gets the application context and the given refresh token. It does not read the
        // token from preferences, so callers choose between the client, root and shared-file
        // tokens.
        TaskRefreshToken rt = new TaskRefreshToken(activity.getApplicationContext(), refresh_token_client, isRetry);
        rt.setOnTaskRefreshToken(new TaskRefreshToken.RefreshListener() {
            @Override
            public void onSucceed() {

                new AAATracking(ga, listener).event("Refresh_Token", true);
                switch (refresh_case) {
                    case "expire":
                        listener.onRefreshAccessToken(true);
                        callActionListenerOnFinish(true);
                        break;
                    case "logout":
                        logout();
                        break;
                    case "info_more":
                        getAccessInfoServer();
                        break;
                    case "get_access_token":
                        // verifyListener is only set by selfVerify, so a refresh reaching this
                        // case without an earlier selfVerify call reports to no one.
                        if (verifyListener != null) {
                            verifyListener.onVerifySuccess(pf.getAccess_token_client());
                        }
                        break;
                    case "mapping":
                        listener.onMappingSuccess(MappingCase.SUCCESS.getValue());
                        break;
                    // A successful refresh retries getCredential, whose own expiry failure can
                    // start another "credential" refresh.
                    case "credential":
                        getCredential();
                        break;
                    default:
                        listener.onRefreshAccessToken(true);
                        getLoginInfo(true, false, "");
                        break;
                }
            }

            @Override
            public void onFailed(@NonNull String message, boolean isRevoke) {

                new AAATracking(ga, listener).event("Refresh_Token", false);
                // A revoke overrides every case: the session is wiped and onRevokeAlready fires,
                // whatever flow started the refresh.
                if (isRevoke) {
                    clearSession(ClearSession.REVOKE, null);
                } else {
                    switch (refresh_case) {
                        case "info_more":
                            listener.onGetInfoFailed(message);
                            break;
                        case "get_access_token":
                            if(verifyListener != null) {
                                verifyListener.onVerifyFailed(message);
                            }

                            break;
                        case "mapping":
                            listener.onMappingFailed(MappingCase.FAILED.getValue());
                            break;
                        default:
                            listener.onRefreshAccessTokenFailed(message);
                            callActionListenerOnFinish(false);
                            break;
                    }
                }
            }
        });
        rt.execute();
    }

    /**
     * Checks the JWT before requesting a root credential. An expired token is refreshed with the
     * "credential" case, and any other JWT failure is reported as a refresh failure.
     */
    void getRootTokenCredential() {

        if (!Utils.hasInternetAccess()) {
            UtilsSDK.openInternetDialog(activity, pf.getLanguage());
            return;
        }

        TaskJWTValid jwt = new TaskJWTValid(activity);
        jwt.setOnJWTListener(new TaskJWTValid.OnJWTListener() {
            @Override
            public void onSucceed(String result) {
                getCredential();
            }

            @Override
            public void onFailed(String message, JWTInvalidCase jwtic) {

                Logcat.w(TAG, "JWT getRootTokenCredential() failed");
                switch (jwtic) {
                    case EXPIRE:
                        String refresh_token_client = pf.getRefresh_token_client();
                        RefreshAccessTokenClient(refresh_token_client, false, "credential");
                        break;
                    default:
                        listener.onRefreshAccessTokenFailed(message);
                        break;
                }
            }
        });
        jwt.execute();
    }

    private void getCredential() {

        // The referral app is read before the task runs and held as final, so the hand-off targets
        // the app that was stored when the request began.
        final String referral = pf.getReferral_app();
        TaskCredentialToken tct = new TaskCredentialToken(activity, service, pf);
        tct.setOnTaskCredentialToken(new TaskCredentialToken.OnTaskCredentialToken() {
            @Override
            public void onFailed(String msg, boolean isExpire) {

                Logcat.d(TAG, "get root token credential failed : " + msg);
                // Only an expiry failure leads anywhere further. Any other failure is logged and
                // no listener is told.
                if (isExpire) {
                    String refresh_token_client = pf.getRefresh_token_client();
                    RefreshAccessTokenClient(refresh_token_client, false, "credential");
                }
            }

            @Override
            public void onSuccess(String profileJson) {

                // Both values are read from preferences when success arrives, after the task has
                // finished, and are handed to the referral app through its scheme.
                String root_credential = pf.getRoot_token_credential();
                String root_refresh_token = pf.getRefresh_token_root();

                Utils.goToAppWithScheme(activity, referral, root_credential, root_refresh_token, false);
            }
        });
        tct.execute();
    }

    void selfVerify(final VerifyListener listener) {

        // Stored before the internet check so a later "get_access_token" refresh can still report
        // to this listener. Each call replaces the earlier listener.
        this.verifyListener = listener;

        if (!Utils.hasInternetAccess()) {
            UtilsSDK.openInternetDialog(activity, pf.getLanguage());
            return;
        }

        TaskJWTValid jwt = new TaskJWTValid(activity);
        jwt.setOnJWTListener(new TaskJWTValid.OnJWTListener() {
            @Override
            public void onSucceed(String result) {
                // Success returns the stored client access token, not the JWT task's result
                // string.
                listener.onVerifySuccess(pf.getAccess_token_client());
            }

            @Override
            public void onFailed(String message, JWTInvalidCase jwtic) {

                Logcat.w(TAG, "JWT selfVerify() failed");
                switch (jwtic) {
                    case EXPIRE:
                        String refresh_token_client = pf.getRefresh_token_client();
                        RefreshAccessTokenClient(refresh_token_client, false, "get_access_token");
                        break;
                    case REVOKE:
                        clearSession(ClearSession.REVOKE, message);
                        break;
                    default:
                        listener.onVerifyFailed(message);
                        break;
                }
            }
        });
        jwt.execute();
    }

    /**
     * Decides resume handling from preferences alone; onResume uses it when external storage
     * cannot be written. For example, a cache timestamp of 1000 and a current time of 1200 trigger
     * an "expire" refresh, which on success fires onRefreshAccessToken(true) and finishes true.
     */
    void onResumeSelf() {

        String pf_access_token = pf.getAccess_token_client();
        String pf_refresh_token = pf.getRefresh_token_client();
        String pf_package_name = pf.getPackage_name();
        long pf_cache_timestamp = pf.getCache_timestamp();
        long currentUnixTime = UtilsSDK.getBestCurrentTime(activity);

        // A zero time reports error code "480005" but does not return. The checks below still run,
        // and with a non-negative cache timestamp the stale-time test is then false.
        if (currentUnixTime == 0) {
            JSONObject jsonError = UtilsSDK.getErrorObjectFromCode(activity, "480005");
            listener.onRefreshAccessTokenFailed(jsonError.toString());
        }

        // An empty client token means there is nothing to refresh, so the action finishes true
        // without any network call.
        if (pf_access_token.isEmpty()) {

            Logcat.i(TAG, "Self Case : this " + pf_package_name + " access token client is empty");
            callActionListenerOnFinish(true);
        } else {
            if (currentUnixTime > pf_cache_timestamp) {

                Logcat.i(TAG, "Self Case : this " + pf_package_name + " has been auto refresh token with over timestamp");
                RefreshAccessTokenClient(pf_refresh_token, false, "expire");
            } else {

                Logcat.i(TAG, "Self Case : this " + pf_package_name + " token it have availability");
                callActionListenerOnFinish(true);
            }
        }
    }

    /**
     * Coordinates sessions across apps through a shared token file (root_token) and this package's
     * own marker file (root). Preferences hold this app's copies of the root and client tokens.
     */
    void onResume() {

        if(!UtilsSDK.isWriteExternalPermission(activity)) {
            onResumeSelf();
            return;
        }

        File root;
        File root_token;
        JSONObject jsonObject;

        String pf_access_token_root = pf.getAccess_token_root();
        String pf_refresh_token_root = pf.getRefresh_token_root();
        String pf_access_token_client = pf.getAccess_token_client();
        String pf_refresh_token_client = pf.getRefresh_token_client();
        String pf_package_name = pf.getPackage_name();
        long pf_cache_timestamp = pf.getCache_timestamp();
        boolean pf_isFirstInstall = pf.getIsFirstInstall();

        ArrayList<String> files = FileSDK.getFilesDirectory(activity);
        root = FileSDK.getFilePath(activity, pf_package_name);
        root_token = FileSDK.getFileToken(activity);

        /* condition auto delete file */
        if ((!pf_isFirstInstall && root.exists() && root_token.exists())
                ||
                (!pf_isFirstInstall && !root.exists() && root_token.exists() && (files.size() == 0))) {

            // Runs only while the first-install flag is false. The shared token file is deleted
            // when this package's marker already exists, or when no marker exists and the file
            // listing is empty.
            Logcat.e(TAG, "SSO Case : this " + pf_package_name + " deleted file root token. because all application deleted");
            FileSDK.deleteFile(root_token);
        }

        if (!pf_isFirstInstall) {

            // The flag is set and the marker written right away, so the deletion check above is
            // skipped on later resumes while the preference persists.
            pf.setIsFirstInstall(true); // set first install
            FileSDK.writeFile(activity, root);
        }

        /* if update SDK */
        if (!pf_access_token_root.isEmpty() && (!pf_access_token_root.contains(".") || pf_access_token_root.contains("aHY0dGs"))) {
            // A non-empty root access token with no dot, which the dotted compact JWT form always
            // has, or containing the fixed marker substring, is treated as an older-format token.
            Logcat.i(TAG, "SSO Case : this " + pf_package_name + " goto refresh token. because update from SDK version 3");

            // Clearing the root access token first means this branch is not taken again on the
            // next resume, even if the refresh fails. The "old_version" case then falls to the
            // refresh default.
            pf.setAccess_token_root(""); // clear old token
            RefreshAccessTokenClient(pf_refresh_token_root, true, "old_version");
        } else {
            /* if install another application */
            if (root_token.exists()) {
                try {
                    long currentUnixTime = UtilsSDK.getBestCurrentTime(activity);

                    if (currentUnixTime == 0) {
                        JSONObject jsonError = UtilsSDK.getErrorObjectFromCode(activity, "480005");
                        listener.onRefreshAccessTokenFailed(jsonError.toString());
                    }

                    // The shared file must hold JSON with a "root_refresh_token" string. A missing
                    // key or bad JSON throws JSONException, which is logged, and neither listener
                    // is told.
                    jsonObject = new JSONObject(FileSDK.readFile(activity, root_token));
                    String token = jsonObject.getString("root_refresh_token");

                    // The checks run in order. An empty client token adopts the session another
                    // app created. A root token that differs from the stored one means another app
                    // changed the account. A stale timestamp refreshes this app's own client
                    // token. Otherwise the session is kept.
                    if (pf_access_token_client.isEmpty()) {

                        Logcat.i(TAG, "SSO Case : this " + pf_package_name + " auto refresh token because. other application is login");

                        RefreshAccessTokenClient(token, true, "single_sign_on");
                    } else if (!token.equals(pf_refresh_token_root)) {

                        Logcat.i(TAG, "SSO Case : this " + pf_package_name + " refresh token with case other application forgot password or change user");

                        RefreshAccessTokenClient(token, true, "reset_password");
                    } else if (currentUnixTime > pf_cache_timestamp) {

                        Logcat.i(TAG, "SSO Case : this " + pf_package_name + " has been auto refresh token with over timestamp");

                        RefreshAccessTokenClient(pf_refresh_token_client, false, "expire");
                    } else {

                        Logcat.i(TAG, "SSO Case : this " + pf_package_name + " token it have availability");
                        callActionListenerOnFinish(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logcat.e(TAG, e.toString());
                }
            } else {
                // Without the shared file, a present client token means the shared session has
                // ended elsewhere, so this app revokes its own session too.
                if (pf_access_token_client.isEmpty()) {

                    Logcat.i(TAG, "SSO Case : this " + pf_package_name + " access token client is empty");
                    callActionListenerOnFinish(true);
                } else {

                    Logcat.i(TAG, "SSO Case : this " + pf_package_name + " auto logout because other application logout");

                    new AAATracking(ga, listener).event("Logout", true);
                    clearSession(ClearSession.REVOKE, null);
                }
            }
        }
    }

    void openQRScanner(QRScanListener listener) {
        // Both the caller's scan listener and the service-wide listener are handed to the scanner,
        // so scan results and service-level events go to separate receivers.
        QRScannerActivity.openCamera(activity, listener, this.listener);
    }

    void bindingTrueMoney(final Context context, final String binding_id, final TrueIDInterface.BindingTrueMoneyListener listener) {

        // The token is validated through ValidateJwtToken rather than TaskJWTValid, using the
        // given context, and its three outcomes map to binding, error reporting and revoke.
        ValidateJwtToken jwt = new ValidateJwtToken(context);
        jwt.setValidateJwtTokenListener(new ValidateJwtToken.ValidateJwtTokenListener() {
            @Override
            public void onSuccess(@Nullable String access_token) {

                bindingTrueWallet(context, binding_id, listener);
            }

            @Override
            public void onError(@Nullable String msg) {

                // The binding listener may be null, and every report to it here is guarded.
                if (listener != null) {
                    listener.onBindingError(msg);
                }
            }

            @Override
            public void onRevoke() {

                clearSession(ClearSession.REVOKE, null);
            }
        });
        jwt.check();
    }

    private void bindingTrueWallet(final Context context, String binding_id, final TrueIDInterface.BindingTrueMoneyListener listener) {

        TaskBindingTrueMoney task = new TaskBindingTrueMoney(context, binding_id);
        task.setBindingTrueMoneyListener(new TaskBindingTrueMoney.BindingTrueMoneyListener() {
            @Override
            public void onSuccess(boolean isRefreshAccessToken) {

                // The binding task can ask for a refresh. The binding then succeeds only after
                // refreshTokenWallet fetches a new token, and it reports that new client access
                // token.
                if (isRefreshAccessToken) {

                    refreshTokenWallet(context, pf.getRefresh_token_client(), listener);
                } else {

                    // Read at callback time, so the listener gets whatever client token is stored
                    // once the binding call completes.
                    String access_token_client = pf.getAccess_token_client();
                    if (listener != null) {
                        listener.onBindingSuccess(access_token_client);
                    }
                }
            }

            @Override
            public void onError(@NotNull String message) {

                if (listener != null) {
                    listener.onBindingError(message);
                }
            }
        });
        task.execute();
    }

    /* ########################################
    * [ other method ]
    * ################################################## */
    private void clearSession(ClearSession type, String msg) {

        // A "Logout" event is recorded for every clear, including error and revoke, before the
        // stored session is wiped.
        new AAATracking(ga, listener).event("Logout", true);

        UtilsSDK.clearSession(activity);

        // The wipe always happens first, so a listener that reacts by checking tokens sees the
        // cleared state.
        switch (type) {
            case LOGOUT:
                listener.onLogoutRespond(true, msg);
                break;
            case ERROR:
                listener.onLoginError(msg);
                break;
            case REVOKE:
                listener.onRevokeAlready();
                break;
        }
        // Finishes with true for every type, ERROR included. Callers that need a false result,
        // such as getLoginInfo after a refresh, report it before calling here.
        callActionListenerOnFinish(true);
    }

    private void callActionListenerOnFinish(boolean isResult) {

        if (actionListener == null) {
            return;
        }
        // Every completion path goes through this method, so the null check covers every caller.
        Logcat.d(TAG, "Action Listener > onFinish : " + isResult);
        actionListener.onFinish(isResult);
    }

    /* from >> bindingTrueWallet() */
    private void refreshTokenWallet(final Context context, String refresh_token_client, final TrueIDInterface.BindingTrueMoneyListener listener) {

        // Fetches new tokens with the given client refresh token. Success reports the client
        // access token then stored in preferences, not the callback's access_token argument.
        ValidateJwtToken jwt = new ValidateJwtToken(context);
        jwt.setValidateJwtTokenListener(new ValidateJwtToken.ValidateJwtTokenListener() {
            @Override
            public void onSuccess(@Nullable String access_token) {

                String access_token_client = pf.getAccess_token_client();
                if (listener != null) {
                    listener.onBindingSuccess(access_token_client);
                }
            }

            @Override
            public void onError(@Nullable String msg) {

                if (listener != null) {
                    listener.onBindingError(msg);
                }
            }

            @Override
            public void onRevoke() {

                clearSession(ClearSession.REVOKE, null);
            }
        });
        jwt.fetch(refresh_token_client, false);
    }
}
