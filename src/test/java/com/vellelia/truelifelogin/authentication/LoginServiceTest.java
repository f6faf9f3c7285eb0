package com.vellelia.truelifelogin.authentication;

import static com.vellelia.truelifelogin.CallingApp.await;
import static com.vellelia.truelifelogin.CallingApp.browse;
import static com.vellelia.truelifelogin.CallingApp.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import com.vellelia.truelifelogin.CallingApp;
import com.vellelia.truelifelogin.R;
import com.vellelia.truelifelogin.activities.AuthActivity;
import com.vellelia.truelifelogin.dialogs.DialogVerification;
import com.vellelia.truelifelogin.interfaces.TrueIDInterface;
import com.vellelia.truelifelogin.interfaces.VerifyListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.URLEncoder;
import java.util.Map;

import com.brasavel.standin.SignInStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginServiceTest {

    private CallingApp app;
    private SignInStandIn server;
    private SignInStandIn.User anna;
    /**
     * This is the last page already submitted, so the next submitWebPage waits for a newer dialog
     * rather than reusing it.
     */
    private Dialog page;

    @Before
    public void setUp() throws Exception {
        app = Robolectric.buildActivity(CallingApp.class).setup().get();
        server = CallingApp.standIn(app);
        // The nanoTime suffix keeps this username apart from users added by other tests.
        anna = server.addUser("anna" + System.nanoTime() + "@example.com", "secret-1", "Anna Parent");
    }

    @After
    public void tearDown() {
        // Restores the lifetime after tests that set it to 60, so later tokens are not issued
        // already expiring.
        server.setAccessTokenLifetime(3600);
    }

    /** Plays the browser on the web page the dialog opened: submits its form, hands the redirect to the WebView client. */
    private void submitWebPage(String form) throws Exception {
        // In the register test a second page opens after the first, and comparing with page keeps
        // the old dialog from being taken again.
        await(() -> ShadowDialog.getLatestDialog() instanceof DialogVerification && ShadowDialog.getLatestDialog() != page);
        page = ShadowDialog.getLatestDialog();
        WebView web = page.findViewById(R.id.webView);
        String redirect = browse(shadowOf(web).getLastLoadedUrl() + form);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void loginOnTheWebPageEndsInOnLoginSuccessWithTheProfile() throws Exception {
        LoginService login = app.loginService();
        login.login("en", "13.75", "100.50", true);
        submitWebPage("&username=" + enc(anna.username) + "&password=secret-1");

        // app.call gives a callback's arguments, or null until that callback has run.
        await(() -> app.call("onLoginSuccess") != null);
        JSONObject profile = new JSONObject((String) app.call("onLoginSuccess")[1]);
        assertEquals(anna.id, profile.getString("sub"));
        assertEquals("Anna Parent", profile.getString("name"));
        // The third argument equals the 3600-second lifetime set in tearDown and used as the
        // default.
        assertEquals(3600, app.call("onLoginSuccess")[2]);
        assertTrue(login.isLogin());
        // The page's code must have been exchanged through the authorization_code grant.
        assertEquals("authorization_code", server.lastRequest("/oauth/token").params.get("grant_type"));
    }

    @Test
    public void registerSignsTheNewAccountInAndRecoveryHandsBackItsLoginCode() throws Exception {
        LoginService login = app.loginService();
        login.register("en", "13.75", "100.50", "a", true);
        // "Bee+Parent" decodes to "Bee Parent", because URL decoding turns '+' into a space.
        submitWebPage("&username=bee" + System.nanoTime() + "%40example.com&password=pw-2&name=Bee+Parent");
        await(() -> app.call("onLoginSuccess") != null);
        assertEquals("Bee Parent", new JSONObject((String) app.call("onLoginSuccess")[1]).getString("name"));

        login.recovery("en", "13.75", "100.50", false);
        submitWebPage("&username=" + enc(anna.username) + "&password=new-secret");
        await(() -> app.call("onForgotSuccess") != null);
        assertEquals("capsule-local", app.call("onForgotSuccess")[2]);
        assertEquals("new-secret", anna.password);
    }

    @Test
    public void verifyThaiIdMapsTheAccountAndRefreshesTheToken() throws Exception {
        Map<String, Object> tokens = signedIn(server, anna);
        LoginService login = app.loginService();
        login.verifyThaiId("en");
        // The mapping page only accepts exactly 13 digits.
        submitWebPage("&thai_id=1103700012345");

        await(() -> app.call("onMappingSuccess") != null);
        assertEquals("Mapping Success", app.call("onMappingSuccess")[1]);
        assertEquals("1103700012345", anna.thaiId);
        // After the mapping, the service must hold a new access token, not the one signedIn
        // issued.
        assertNotEquals(tokens.get("access_token"), login.getAccessToken());
    }

    @Test
    public void aValidSessionGivesLoginInfoProfileMoreAndSelfVerify() throws Exception {
        Map<String, Object> tokens = signedIn(server, anna);
        LoginService login = app.loginService();

        // With a live session this answers without opening any web page.
        login.getLoginInfo();
        await(() -> app.call("onLoginSuccess") != null);
        assertEquals(anna.id, new JSONObject((String) app.call("onLoginSuccess")[1]).getString("sub"));

        login.getProfileMore();
        await(() -> app.call("onGetInfoSuccess") != null);
        assertEquals("Anna Parent", new JSONObject((String) app.call("onGetInfoSuccess")[1]).getString("display_name"));
        assertEquals(tokens.get("access_token"), server.lastRequest("/userinfo").bearer);

        // The one-element array lets the anonymous listener store an answer that the await lambda
        // can read. It stays null until either callback runs.
        final String[] verified = new String[1];
        VerifyListener verify = new VerifyListener() {
            @Override public void onVerifySuccess(String accessToken) { verified[0] = accessToken; }
            @Override public void onVerifyFailed(String error) { verified[0] = "failed"; }
        };
        login.selfVerify(verify);
        await(() -> verified[0] != null);
        assertEquals(tokens.get("access_token"), verified[0]);

        // a token that the service signed for another client is not this client's session
        Map<String, Object> foreign = server.issueTokens(anna, "another-client", "public_profile");
        // AuthActivity stores the tokens it is handed as the session, as the authActivity test
        // below shows, so selfVerify now checks the foreign token.
        Robolectric.buildActivity(AuthActivity.class, new Intent()
                .putExtra("access_token", (String) foreign.get("access_token"))
                .putExtra("refresh_token", (String) foreign.get("refresh_token"))).create();
        // Cleared so the await waits for the second answer rather than the first.
        verified[0] = null;
        login.selfVerify(verify);
        await(() -> verified[0] != null);
        assertEquals("failed", verified[0]);
    }

    @Test
    public void anExpiredAccessTokenIsRefreshed() throws Exception {
        server.setAccessTokenLifetime(60);   // the library takes a token as expired 10 minutes early
        Map<String, Object> tokens = signedIn(server, anna);
        // Only the tokens from signedIn are short-lived; tokens issued by the refresh get the full
        // hour again.
        server.setAccessTokenLifetime(3600);
        LoginService login = app.loginService();

        login.getLoginInfo();
        await(() -> app.call("onLoginSuccess") != null);
        assertEquals(true, app.call("onRefreshAccessToken")[1]);
        assertNotEquals(tokens.get("access_token"), login.getAccessToken());
        // The refresh must send the refresh token that signedIn issued.
        assertEquals(tokens.get("refresh_token"), server.lastRequest("/oauth/token").params.get("refresh_token"));
    }

    @Test
    public void aRevokedRefreshTokenClearsTheSession() throws Exception {
        server.setAccessTokenLifetime(60);
        // The tokens issued here count as expired at once, so getLoginInfo has to refresh, and the
        // revocation makes that refresh fail.
        signedIn(server, anna);
        server.revokeSessionsOf(anna);
        LoginService login = app.loginService();

        login.getLoginInfo();
        await(() -> app.call("onRevokeAlready") != null);
        assertFalse(login.isLogin());
        // A revoked session leaves the service with an empty refresh token, not null.
        assertEquals("", login.getRefreshToken());
        assertNull(app.call("onLoginSuccess"));
    }

    @Test
    public void logoutRevokesTheTokenAndAnswersOnLogoutRespond() throws Exception {
        Map<String, Object> tokens = signedIn(server, anna);
        LoginService login = app.loginService();

        login.logout();
        await(() -> app.call("onLogoutRespond") != null);
        assertEquals(true, app.call("onLogoutRespond")[1]);
        // The revoke call must carry the signed-in access token as its bearer.
        assertEquals(tokens.get("access_token"), server.lastRequest("/oauth/revoke").bearer);
        assertFalse(login.isLogin());
    }

    @Test
    public void bindingTrueMoneyRecordsTheBindingAndHandsBackTheRefreshedToken() throws Exception {
        Map<String, Object> tokens = signedIn(server, anna);
        LoginService login = app.loginService();
        final String[] result = new String[1];

        login.bindingTrueMoney(app, "tmn-4242", new TrueIDInterface.BindingTrueMoneyListener() {
            @Override public void onBindingSuccess(String accessToken) { result[0] = accessToken; }
            @Override public void onBindingError(String message) { result[0] = "error " + message; }
        });
        await(() -> result[0] != null);
        // The listener receives the token refreshed after binding, which is the one the service
        // now holds.
        assertEquals(login.getAccessToken(), result[0]);
        assertNotEquals(tokens.get("access_token"), result[0]);
        assertTrue(anna.trueMoneyBindings.contains("tmn-4242"));
        // The binding request must carry the service's own device id.
        assertEquals(login.getDeviceID(), server.lastRequest("/tmn/binding").params.get("device_id"));
    }

    @Test
    public void rootTokenCredentialIsHandedToTheReferralApp() throws Exception {
        Map<String, Object> tokens = signedIn(server, anna);
        LoginService login = app.loginService();
        login.setReferralApp("partnerapp");

        login.getRootTokenCredential();
        // The activity finishes once it has handed the credential over to the referral app.
        await(app::isFinishing);
        Intent handOver = shadowOf(app).getNextStartedActivity();
        assertEquals("partnerapp", handOver.getData().getScheme());
        String credential = handOver.getStringExtra("access_token");
        // The credential is a JWT, and its second dot-separated part, base64url-decoded, is the
        // JSON claims with sub.
        assertEquals(anna.id, new JSONObject(new String(java.util.Base64.getUrlDecoder()
                .decode(credential.split("\\.")[1]))).getString("sub"));
        String sent = server.lastRequest("/oauth/credential").params.get("access_token");
        assertEquals(50, sent.length());
        assertTrue(((String) tokens.get("access_token")).endsWith(sent));
    }

    @Test
    public void theTrueIdAppIsFoundAndOpenedOrOfferedFromTheStore() throws Exception {
        LoginService login = app.loginService();
        login.FindTrueIDApp();
        // No TrueID app is installed yet, so the callback reports false and callTrueIDApp offers
        // the store instead.
        assertEquals(false, app.call("onFindTrueIDApp")[1]);
        login.callTrueIDApp();
        AlertDialog store = (AlertDialog) ShadowDialog.getLatestDialog();
        store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.vellelia.trueidapp", shadowOf(app).getNextStartedActivity().getDataString());

        ComponentName trueId = new ComponentName("com.vellelia.trueidapp", "com.vellelia.trueidapp.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers a launcher activity for the TrueID package, so the second lookup finds the app
        // and opens it directly.
        pm.addActivityIfNotPresent(trueId);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(trueId, launcher);
        login.FindTrueIDApp();
        assertEquals(true, app.call("onFindTrueIDApp")[1]);
        login.callTrueIDApp();
        assertEquals("trueid://?referral=capsuletrueid", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void authActivityStoresTheTokensItIsHandedAndReturnsToTheApp() throws Exception {
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, new Intent()
                .putExtra("access_token", "at-from-trueid").putExtra("refresh_token", "rt-from-trueid")
                .putExtra("isFromMore", true)).create();

        // Started with tokens, AuthActivity finishes at once and sends the user back to the
        // calling app's scheme.
        assertTrue(auth.get().isFinishing());
        assertEquals("capsule://?referral=trueid", shadowOf(auth.get()).getNextStartedActivity().getDataString());
        // A new LoginService built here must read the tokens AuthActivity stored.
        LoginService login = new LoginService(app, CallingApp.SCOPES, "https://www.google.com",
                com.vellelia.truelifelogin.constants.SDKEnvironment.STAGING);
        assertTrue(login.isLogin());
        assertEquals("at-from-trueid", login.getAccessToken());
        assertEquals("rt-from-trueid", login.getRefreshToken());
    }

    @Test
    public void authActivityStartedWithoutTokensKeepsTheSignedInSession() throws Exception {
        Map<String, Object> tokens = signedIn(server, anna);
        // Without extras, AuthActivity still finishes and leaves the stored session as it was.
        assertTrue(Robolectric.buildActivity(AuthActivity.class, new Intent()).create().get().isFinishing());

        LoginService login = app.loginService();
        assertTrue(login.isLogin());
        assertEquals(tokens.get("access_token"), login.getAccessToken());
        assertEquals(tokens.get("refresh_token"), login.getRefreshToken());
        // with the root and client tokens kept, login answers from the session without the sign-in page
        login.login("en", "13.75", "100.50", true);
        await(() -> app.call("onLoginSuccess") != null);
        assertEquals(anna.id, new JSONObject((String) app.call("onLoginSuccess")[1]).getString("sub"));
        // The login was answered without opening a sign-in dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogVerification);
    }
}
