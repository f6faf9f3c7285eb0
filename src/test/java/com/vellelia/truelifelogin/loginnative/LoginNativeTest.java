package com.vellelia.truelifelogin.loginnative;

import static com.vellelia.truelifelogin.CallingApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vellelia.truelifelogin.CallingApp;
import com.vellelia.truelifelogin.R;
import com.vellelia.truelifelogin.utils.PreferencesTrueID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Base64;

import com.brasavel.standin.SignInStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginNativeTest {

    /**
     * The dialog under test, set right after show() and read by the helpers below.
     */
    private Dialog dialog;

    /**
     * Types both fields, then clicks the login button; the checks happen on that click.
     */
    private void enter(String user, String pass) {
        ((EditText) dialog.findViewById(R.id.trueidsdk_user_edt)).setText(user);
        ((EditText) dialog.findViewById(R.id.trueidsdk_pass_edt)).setText(pass);
        dialog.findViewById(R.id.trueidsdk_login_btn).performClick();
    }

    /**
     * Looks up a view by id in the current dialog, typed as TextView for the text checks.
     */
    private TextView view(int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void theFieldsAreCheckedThenTheServerDecides() throws Exception {
        CallingApp app = Robolectric.buildActivity(CallingApp.class).setup().get();
        SignInStandIn server = CallingApp.standIn(app);
        // Ten digits taken from nanoTime give a mobile-number username not used by earlier runs.
        String mobile = String.valueOf(System.nanoTime()).substring(0, 10);
        SignInStandIn.User user = server.addUser(mobile, "right-pw", "Nina");
        // Called only for its wait on the configuration; the service itself is not used.
        app.loginService();
        final JSONObject[] stored = new JSONObject[1];
        // The app is passed both as the context and as the listener whose callbacks are recorded.
        // Only the tokens handed to setPreferencesTIDToken are kept.
        LoginNative login = new LoginNative(app, new PreferencesTrueID(app), app, new LoginNativeInterface() {
            @Override public void setPreferencesTIDToken(JSONObject jsonObject) { stored[0] = jsonObject; }
            @Override public void setAccount() { }
            @Override public void startService() { }
            @Override public void onTrackingEvents(String action, boolean isCancel, boolean isSuccess) { }
        });
        login.show();
        dialog = ShadowDialog.getLatestDialog();

        // Both fields empty: the user error is visible and the password field shows the password
        // error text.
        enter("", "");
        assertEquals(View.VISIBLE, view(R.id.trueidsdk_error_user).getVisibility());
        assertEquals(app.getString(R.string.trueid_error_pass), view(R.id.trueidsdk_error_pass).getText().toString());

        // "nina" fails the username format check, so only the user error is shown and the password
        // error is hidden.
        enter("nina", "pw");
        assertEquals(app.getString(R.string.trueid_error_wrong_user), view(R.id.trueidsdk_error_user).getText().toString());
        assertEquals(View.GONE, view(R.id.trueidsdk_error_pass).getVisibility());

        enter(mobile, "wrong-pw");
        // A well-formed but wrong login goes to the server, so the test must wait for the answer.
        await(() -> view(R.id.trueidsdk_error_bottom_txt).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.trueid_error_server_wrong_id_1), view(R.id.trueidsdk_error_bottom_txt).getText().toString());
        // The server's error code is passed through in onLoginError's message.
        assertTrue(((String) app.call("onLoginError")[1]).contains("1400038"));

        enter(mobile, "right-pw");
        await(() -> app.call("onLoginSuccess") != null);
        // The native dialog signs in with a password grant, not a code exchange.
        assertEquals("password", server.lastRequest("/oauth/token").params.get("grant_type"));
        String token = new JSONObject((String) app.call("onLoginSuccess")[1]).getString("access_token");
        assertEquals(token, stored[0].getString("access_token"));
        // The stored token decodes to the new user's id, taken from the "sub" field of the
        // base64url-decoded middle part.
        assertEquals(user.id, new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]))).getString("sub"));
        assertFalse(dialog.isShowing());
    }
}
