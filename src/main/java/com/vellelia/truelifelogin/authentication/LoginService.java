/*
 * Entry point that a client Activity uses to drive sign-in, registration, recovery, verification
 * and token queries. Each constructor relaxes StrictMode on the calling thread. It then fills a
 * shared PreferencesTrueID store with scope, redirect URL, environment, device and client details,
 * some of them taken from the app's string resources. A ServiceSettings object built from that
 * same store and the Activity's listener carries out the actual flows. The public methods mostly
 * write call-specific values such as language and location into the store and then delegate, while
 * token and login-state queries read the store directly.
 */
package com.vellelia.truelifelogin.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;

import com.vellelia.truelifelogin.constants.SDKEnvironment;
import com.vellelia.truelifelogin.interfaces.ActionProcessListener;
import com.vellelia.truelifelogin.interfaces.BuildVariant;
import com.vellelia.truelifelogin.interfaces.LoginServiceListener;
import com.vellelia.truelifelogin.interfaces.QRScanListener;
import com.vellelia.truelifelogin.interfaces.TrueIDInterface;
import com.vellelia.truelifelogin.interfaces.VerifyListener;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;
import com.vellelia.truelifelogin.utils.UtilsSDK;

import java.util.List;

/**
 * True Login SDK for client.
 */
public class LoginService {

    protected String TAG = LoginService.class.getSimpleName();

    /**
     * Created last in setDefault, after the store is filled, so every flow it runs reads the
     * values written there.
     */
    private ServiceSettings settings;
    /**
     * Shared with ServiceSettings, so values written here before a delegated call are what that
     * call sees.
     */
    private PreferencesTrueID pf;
    /**
     * Stays null unless the Activity passed in implements LoginServiceListener.
     */
    private LoginServiceListener listener;
    private Activity activity;

    /**
     * True Login SDK for client.
     *
     * @param activity  your current Activity
     * @param scopes    your SCOPE(s)
     * @param mUrl      your root domain name ex. 'yourapp://'
     * @param isStaging running mode of SDK.
     * @deprecated use
     * {@link #LoginService(Activity, List, String, boolean, SDKEnvironment)}
     * .
     */
    @Deprecated
    public LoginService(Activity activity, List scopes, boolean isStaging, String mUrl) {
        this.activity = activity;
        if (activity instanceof LoginServiceListener) {
            listener = (LoginServiceListener) activity;
        }
        // Permits every operation on the current thread, so later disk and network access on it is
        // not reported or blocked by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The legacy boolean maps to STAGING or PRODUCTION, and the self flow is always off on
        // this path.
        setDefault(scopes, mUrl, false, isStaging ? SDKEnvironment.STAGING : SDKEnvironment.PRODUCTION);
    }

    /**
     * True Login SDK for client.
     *
     * @param activity    your current Activity
     * @param scopes      your SCOPE(s)
     * @param mUrl        your root domain name ex. 'yourapp://'
     * @param environment running environment of SDK.
     */
    public LoginService(Activity activity, List scopes, String mUrl, SDKEnvironment environment) {
        // Same as the five-argument form with the self flow turned off.
        this(activity, scopes, mUrl, false, environment);
    }

    /**
     * True Login SDK for client.
     *
     * @param activity    your current Activity
     * @param scopes      your SCOPE(s)
     * @param mUrl        your root domain name ex. 'yourapp://'
     * @param isSelf      true to use the self flow.
     * @param environment running environment of SDK.
     */
    public LoginService(Activity activity, List scopes, String mUrl, boolean isSelf,
                        SDKEnvironment environment) {
        this.activity = activity;
        if (activity instanceof LoginServiceListener) {
            listener = (LoginServiceListener) activity;
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        setDefault(scopes, mUrl, isSelf, environment);
    }

    /**
     * Set build configuration of SDK
     *
     * @param debug set true if running debug mode .
     */
    public void setBuildConfig(boolean debug) {
        // The flag is set through a companion object, so it applies process-wide rather than to
        // this instance.
        BuildVariant.Companion.setDEBUG(debug);
    }

    private void setDefault(List scopes, String mUrl, boolean isSelf, SDKEnvironment environment) {

        // The store must exist before setTrueIDClient and the setters below run. The activity
        // field must already be set, because it supplies the context.
        pf = new PreferencesTrueID(activity);

        setTrueIDClient();

        pf.setIsSelf(isSelf);
        pf.setEnvironment(environment.getValue());
        // A null or empty redirect URL is stored as a single space.
        pf.setReDirectUrl(bindingDirectUrl(mUrl));
        pf.setScope(bindingScope(scopes));
        pf.setAndroid_id(getDeviceID());
        pf.setAndroid_model(Build.MODEL);
        pf.setPackage_name(activity.getPackageName());
        pf.setClient_class(activity.getClass().getCanonicalName());

        settings = new ServiceSettings(activity, pf, listener);
    }

    /**
     * Reads the client id, the flow and the SDK scheme by name from the host app's string
     * resources.
     */
    private void setTrueIDClient() {
        Resources resources = activity.getResources();
        String package_name = activity.getPackageName();
        // getIdentifier returns 0 for a name the app does not define. Each check below then skips
        // its setter and leaves any value already in the store unchanged.
        int clientIdResourceId = resources.getIdentifier("trueid_client_id", "string", package_name);
        int clientFlowResourceId = resources.getIdentifier("trueid_client_flow", "string", package_name);
        int clientSchemeResourceId = resources.getIdentifier("trueid_client_scheme_for_sdk", "string", package_name);

        if (clientIdResourceId != 0) {
            pf.setClient_id(activity.getString(clientIdResourceId));
        }

        if (clientFlowResourceId != 0) {
            pf.setClient_flow(activity.getString(clientFlowResourceId));
        }

        if (clientSchemeResourceId != 0) {
            pf.setClient_scheme_for_sdk(activity.getString(clientSchemeResourceId));
        }
    }

    /**
     * Joins the scopes with commas, and with two or more items every item gets a trailing comma.
     * So ["a", "b"] becomes "a,b,", ["a"] becomes "a", and an empty list gives an empty string.
     */
    private String bindingScope(List scopes) {
        StringBuilder sbScope = new StringBuilder();

        for (int i = 0; i < scopes.size(); i++) {
            if (scopes.size() == 1) {
                sbScope.append(scopes.get(i));
            } else {
                sbScope.append(scopes.get(i));
                sbScope.append(",");
            }
        }

        return sbScope.toString();
    }

    private String bindingDirectUrl(String mUrl) {
        return (mUrl != null && !mUrl.isEmpty()) ? mUrl : " ";
    }

    /**
     * The session validate.
     *
     * @return true is login and otherwise is false.
     */
    public boolean isLogin() {
        // Login state depends only on whether the stored client access token is non-empty. The
        // result is written back to the store before it is returned.
        if (!pf.getAccess_token_client().equalsIgnoreCase("")) {
            pf.setIsLogin(true);
        } else {
            pf.setIsLogin(false);
        }
        return pf.getIsLogin();
    }

    /**
     * Get user access token.
     *
     * @return user access token.
     */
    public String getAccessToken() {
        // Reads the client token, which AuthActivity also writes when tokens arrive by intent.
        return pf.getAccess_token_client();
    }

    /**
     * Get user refresh token.
     *
     * @return user refresh token.
     */
    public String getRefreshToken() {
        return pf.getRefresh_token_client();
    }

    public void selfVerify(VerifyListener listener) {
        settings.selfVerify(listener);
    }

    /**
     * The timeout (in seconds) of refresh token.
     *
     * @return time out
     */
    public int getRefreshTokenTimeout() {
        // cache_timestamp is the token's expiry (JWT exp less 10 minutes) in epoch seconds
        long timeout = pf.getCache_timestamp() - System.currentTimeMillis() / 1000;
        // Negative differences are clamped. With cache_timestamp 600 seconds ahead of now this
        // returns 600, and once that time has passed it returns 0.
        return timeout > 0 ? (int) timeout : 0;
    }

    /**
     * Notify the listener that the action was canceled.
     */
    public void onCanceled() {
        // Uses the listener captured at construction, which exists only when the Activity
        // implements LoginServiceListener.
        listener.onCanceled();
    }

    /**
     * Get device id.
     *
     * @return device id.
     */
    public String getDeviceID() {
        return UtilsSDK.getDeviceId(activity);
    }

    /**
     * True Login SDK for client.
     *
     * @param mLanguage   language of this SDK.
     * @param mLatitude   your position
     * @param mLongitude  your position
     * @param isAutoLogin auto login. True is auto login otherwise is false.
     */
    public void login(String mLanguage, String mLatitude, String mLongitude, boolean isAutoLogin) {
        pf.setLanguage(mLanguage);
        // Location is stored as one comma-joined string, so "13.75" and "100.50" become
        // "13.75,100.50".
        pf.setLocation(mLatitude + "," + mLongitude);
        pf.setIsAutoLogin(isAutoLogin);
        // Called only after the preferences above are written, since the flow reads language,
        // location and auto-login from the shared store.
        settings.login();
    }

    /**
     * True Reg SDK for client.
     *
     * @param mLanguage   language of this SDK
     * @param mLatitude   your position
     * @param mLongitude  your position
     * @param mClientFlow set client flow, e.g. 'trueid'
     * @param isAutoLogin auto login. True is auto login otherwise is false.
     */
    public void register(String mLanguage, String mLatitude, String mLongitude, String mClientFlow, boolean isAutoLogin) {
        pf.setLanguage(mLanguage);
        pf.setLocation(mLatitude + "," + mLongitude);
        pf.setIsAutoLogin(isAutoLogin);
        // Overwrites the client flow that setTrueIDClient may have loaded from resources.
        pf.setClient_flow(mClientFlow);
        settings.register();

    }

    /**
     * Set login Web API.
     *
     * @param mLanguage  language of this SDK.
     * @param mLatitude  your position
     * @param mLongitude your position
     */
    private void loginNative(String mLanguage, String mLatitude, String mLongitude) {
        pf.setLanguage(mLanguage);
        pf.setLocation(mLatitude + "," + mLongitude);
        settings.loginNative();
    }

    /**
     * Verify Thai ID.
     *
     * @param mLanguage language of this SDK.
     */
    public void verifyThaiId(String mLanguage) {
        pf.setLanguage(mLanguage);
        // Only the language is updated before verification. Location and auto-login keep whatever
        // earlier calls stored.
        settings.verifyThaiId();
    }

    /**
     * recover password API.
     *
     * @param mLanguage   language of this SDK.
     * @param mLatitude   your position
     * @param mLongitude  your position
     * @param isAutoLogin auto login. True is auto login otherwise is false.
     */
    public void recovery(String mLanguage, String mLatitude, String mLongitude, boolean isAutoLogin) {
        pf.setLanguage(mLanguage);
        pf.setLocation(mLatitude + "," + mLongitude);
        pf.setIsAutoLogin(isAutoLogin);
        settings.recovery();
    }

    /**
     * The API get profile info.
     */
    public void getLoginInfo() {
        settings.getLoginInfo(false, true, "");
    }

    /**
     * Get user profile from TrueId App
     */
    public void getProfileMore() {
        settings.getProfileMore();
    }

    /**
     * Launch find TrueId App.
     */
    public void FindTrueIDApp() {
        settings.FindTrueIDApp();
    }

    /**
     * Launch TrueId App
     */
    public void callTrueIDApp() {
        settings.callTrueIDApp();
    }

    /**
     * To calling when user want logout.
     */
    public void logout() {
        settings.logout();
    }

    /**
     * onResume() of Activity.
     */
    public void onResume() {
        // The self flag written by setDefault picks the resume handler, so a service built with
        // isSelf true always resumes through onResumeSelf.
        if (pf.getIsSelf()) {
            settings.onResumeSelf();
        } else {
            settings.onResume();
        }
    }

    /**
     * Get the root token and credential profile.
     */
    @Deprecated
    public void getRootTokenCredential() {
        settings.getRootTokenCredential();
    }

    /**
     * Open the QR code scanner.
     */
    public void openQRScanner(QRScanListener scanListener) {
        settings.openQRScanner(scanListener);
    }

    public void setReferralApp(String referral_app) {
        pf.setReferral_app(referral_app);
    }

    public void setActionListener(ActionProcessListener listener) {
        settings.setActionProcessListener(listener);
    }

    public void bindingTrueMoney(Context context, String accessToken, TrueIDInterface.BindingTrueMoneyListener listener) {
        settings.bindingTrueMoney(context, accessToken, listener);
    }

}
