package com.vellelia.truelifelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.vellelia.truelifelogin.activities.AuthActivity;
import com.vellelia.truelifelogin.authentication.LoginService;
import com.vellelia.truelifelogin.constants.SDKEnvironment;
import com.vellelia.truelifelogin.interfaces.LoginServiceListener;
import com.vellelia.truelifelogin.models.Events;
import com.vellelia.truelifelogin.models.Screens;

import org.robolectric.Robolectric;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import com.brasavel.standin.SignInStandIn;

/** The calling app of the sign-in tests: an Activity that records what LoginService reports. */
public class CallingApp extends Activity implements LoginServiceListener {

    /**
     * Scopes passed to every LoginService the tests create; signedIn asks for the same four
     * scopes.
     */
    public static final List<String> SCOPES = Arrays.asList("public_profile", "mobile", "email", "references");

    /**
     * Each entry starts with the callback's name, followed by its arguments in order, for example
     * {"onLoginSuccess", profile, 3600}.
     */
    public final List<Object[]> calls = new ArrayList<>();

    /** The arguments of the latest call of the named callback, or null. */
    public Object[] call(String name) {
        // Searches from the end so that a callback reported twice returns its latest arguments.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name)) {
                return calls.get(i);
            }
        }
        return null;
    }

    private void record(Object... call) {
        calls.add(call);
    }

    /** Starts (or reuses) the stand-in, routes the library's hosts to it; the device keeps automatic time. */
    public static SignInStandIn standIn(Activity app) throws Exception {
        // Turns automatic time on in the global settings before the server is started.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        return SignInStandIn.start();
    }

    /** A LoginService as the app makes it, once its configuration has been fetched. */
    public LoginService loginService() {
        // The STAGING environment and the redirect URL are fixed for all tests.
        LoginService service = new LoginService(this, SCOPES, "https://www.google.com", SDKEnvironment.STAGING);
        // Runs the looper until the service has written tracking.json to the files directory. That
        // file is the sign that its configuration fetch has completed, and the tests rely on it
        // before calling anything else.
        await(() -> new File(getFilesDir(), "tracking.json").exists());
        return service;
    }

    /** Tokens of a user signed in elsewhere, handed over by intent as the TrueID app does. */
    public static Map<String, Object> signedIn(SignInStandIn server, SignInStandIn.User user) throws Exception {
        // Tokens are issued for client "capsule-local", which the recovery test later sees as the
        // clientId in onForgotSuccess.
        Map<String, Object> tokens = server.issueTokens(user, "capsule-local", "public_profile,mobile,email,references,");
        // Only create() is run. The tests rely on AuthActivity storing the tokens it is handed
        // during creation, so a LoginService built afterwards sees a signed-in session.
        Robolectric.buildActivity(AuthActivity.class, new Intent()
                .putExtra("access_token", (String) tokens.get("access_token"))
                .putExtra("refresh_token", (String) tokens.get("refresh_token"))).create();
        return tokens;
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void await(BooleanSupplier condition) {
        // Gives up after 20 s of wall time, failing the calling test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Advances the looper's clock by 50 ms so that delayed posts run as well as due ones.
            // The short real sleep lets background threads make progress between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked because BooleanSupplier-based callers cannot
                // declare InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    /** The browser's part: opens a web page of the stand-in with the form filled in and returns where it redirects. */
    public static String browse(String url) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /**
     * Every listener method only records its call; for example, call("onLoginSuccess")[2] is the
     * expires value, 3600 by default.
     */
    @Override public void onLoginSuccess(String profile, int expires) { record("onLoginSuccess", profile, expires); }
    @Override public void onLoginError(String error) { record("onLoginError", error); }
    @Override public void onRegisterSuccess(String loginCode, String clientId) { record("onRegisterSuccess", loginCode, clientId); }
    @Override public void onRegisterError(String error) { record("onRegisterError", error); }
    @Override public void onForgotSuccess(String loginCode, String clientId) { record("onForgotSuccess", loginCode, clientId); }
    @Override public void onForgotError(String error) { record("onForgotError", error); }
    @Override public void onLogoutRespond(boolean isSuccess, String message) { record("onLogoutRespond", isSuccess, message); }
    @Override public void onRefreshAccessToken(boolean isSuccess) { record("onRefreshAccessToken", isSuccess); }
    @Override public void onRefreshAccessTokenFailed(String error) { record("onRefreshAccessTokenFailed", error); }
    @Override public void onGetInfoSuccess(String profile, int expires) { record("onGetInfoSuccess", profile, expires); }
    @Override public void onGetInfoFailed(String error) { record("onGetInfoFailed", error); }
    @Override public void onMappingSuccess(String message) { record("onMappingSuccess", message); }
    @Override public void onMappingFailed(String message) { record("onMappingFailed", message); }
    @Override public void onMappingAlready(String message) { record("onMappingAlready", message); }
    @Override public void onRevokeAlready() { record("onRevokeAlready"); }
    @Override public void onFindTrueIDApp(boolean isFound) { record("onFindTrueIDApp", isFound); }
    @Override public void onCanceled() { record("onCanceled"); }
    @Override public void onReceivedScreen(Screens screens) { record("onReceivedScreen", screens); }
    @Override public void onReceivedEvent(Events events) { record("onReceivedEvent", events); }
}
