package com.brasavel.capsule.ui.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.World;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.standin.BackendStandIn;
import com.brasavel.widget.edittext.CommonEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Register and forgotten password, opened from the login screen for a result, against the backend
 * stand-in: the check code it sends, the refusals the screens check, the result handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private BackendStandIn backend;
    private LoginActivity login;
    private Intent request;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start(0);
        App.REAL_API_HOST = backend.getBaseUrl();
        // The login screen must exist first, because open starts the other screens from its links.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Clicks and waits until the screen shows the outcome of the server's reply. */
    private static void send(View view, BooleanSupplier shown) throws InterruptedException {
        // The click only sends the request, so the check waits until the screen shows the reply.
        view.performClick();
        World.await(shown);
    }

    private static CommonEditText field(Activity a, int id) {
        return (CommonEditText) a.findViewById(id);
    }

    private <T extends Activity> T open(int link, Class<T> type) {
        login.findViewById(link).performClick();
        // The request intent is kept in a field so register can later hand the result back to
        // login with receiveResult.
        request = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(type, request).setup().get();
    }

    private RegisterActivity fill(String user, String phone, String pw, String pw2) {
        RegisterActivity reg = open(R.id.login_tv_register, RegisterActivity.class);
        field(reg, R.id.et_register_username).setText(user);
        field(reg, R.id.et_register_nickname).setText("Mum");
        field(reg, R.id.et_register_phoneNum).setText(phone);
        field(reg, R.id.et_register_password).setText(pw);
        field(reg, R.id.et_register_password_confirm).setText(pw2);
        return reg;
    }

    private void register(String user, String codePath) throws InterruptedException {
        final RegisterActivity reg = fill(user, "0812345678", "secret1", "secret1");
        final CommonEditText code = field(reg, R.id.et_register_verify_code);
        // The code button turning disabled shows the code request was sent and its countdown
        // began.
        send(code.getRightButton(), () -> !code.getRightButton().isEnabled());
        Map<String, String> to = backend.lastParams(codePath);
        // An email username asks for the code through common/email.json with an email parameter. A
        // phone username asks through common/msg.json with a mobile parameter. The check code is
        // looked up by whichever was sent.
        code.setText(backend.checkCode(to.containsKey("email") ? to.get("email") : to.get("mobile")));
        ((CheckBox) reg.findViewById(R.id.cb_is_read)).setChecked(true);
        Button submit = (Button) reg.findViewById(R.id.ActRegister_RegisterBtn);
        assertTrue(submit.isEnabled());
        send(submit, reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        Intent result = shadowOf(reg).getResultIntent();
        // Feeding the result back lets the login screen fill in the username and password, checked
        // below.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals(user, ((EditText) login.findViewById(R.id.login_et_username)).getText().toString());
        assertEquals("secret1", ((EditText) login.findViewById(R.id.login_et_password)).getText().toString());
        Map<String, String> sent = backend.lastParams("member/regist.json");
        assertEquals("Mum", sent.get("nickName"));
        // The phone field is sent as tel, separate from the username.
        assertEquals("0812345678", sent.get("tel"));
    }

    @Test
    public void registerByPhoneGivesTheLoginScreenNameAndPassword() throws Exception {
        register("0899000111", "common/msg.json");
        // A phone-number username is sent as mobile.
        assertEquals("0899000111", backend.lastParams("member/regist.json").get("mobile"));
    }

    @Test
    public void registerByEmailAsksForTheCodeByMail() throws Exception {
        register("mum@example.com", "common/email.json");
    }

    @Test
    public void registerRefusesBadInputWithItsMessages() throws Exception {
        // Five-character passwords keep submit disabled even with every other field filled.
        RegisterActivity reg = fill("0899000222", "0812345678", "12345", "12345");
        reg.findViewById(R.id.tv_user_agreement).performClick();
        Intent page = shadowOf(reg).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("file:///android_asset/LisenseKid.html", page.getStringExtra("url"));
        assertEquals("Privacy Policy", page.getStringExtra("title"));
        Button submit = (Button) reg.findViewById(R.id.ActRegister_RegisterBtn);
        CommonEditText code = field(reg, R.id.et_register_verify_code);
        code.setText("000000");
        assertFalse("passwords shorter than 6", submit.isEnabled());

        field(reg, R.id.et_register_password).setText("secret1");
        field(reg, R.id.et_register_password_confirm).setText("secret2");
        assertTrue(submit.isEnabled());
        // With the box unticked, submit opens the agreement dialog instead of sending. Its right
        // button ticks the box.
        submit.performClick();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertEquals("I have read and agree to the Privacy Policy",
                ((TextView) agreement.findViewById(R.id.tv_msg)).getText().toString());
        agreement.findViewById(R.id.btn_alert_right).performClick();
        assertTrue(((CheckBox) reg.findViewById(R.id.cb_is_read)).isChecked());

        submit.performClick();
        assertEquals(reg.getString(R.string.register_password_inconsistent), ShadowToast.getTextOfLatestToast());
        field(reg, R.id.et_register_password_confirm).setText("secret1");
        field(reg, R.id.et_register_phoneNum).setText("");
        submit.performClick();
        assertEquals(reg.getString(R.string.register_cell_phone_empty), ShadowToast.getTextOfLatestToast());
        field(reg, R.id.et_register_phoneNum).setText("0812345678");
        // None of the refusals above reached the server.
        assertEquals(0, backend.count("member/regist.json"));

        // "000000" is not the issued code, so the server refuses it and the screen stays open.
        send(submit, () -> "Wrong check code".equals(World.hud()));
        assertFalse(reg.isFinishing());

        Map<String, Object> taken = new HashMap<>();
        taken.put("mobile", "0899000222");
        backend.insert("member", taken);
        send(code.getRightButton(), () -> reg.getString(R.string.register_has).equals(World.hud()));

        backend.stop();
        send(submit, () -> reg.getString(R.string.unknown_network_error).equals(World.hud()));
    }

    @Test
    public void forgottenPasswordIsResetWithTheCheckCode() throws Exception {
        Map<String, Object> member = new HashMap<>();
        member.put("mobile", "0899000333");
        member.put("password", "old");
        backend.insert("member", member);
        ((EditText) login.findViewById(R.id.login_et_username)).setText("0899000333");
        ForgotPasswordActivity forgot = open(R.id.login_tv_forgot, ForgotPasswordActivity.class);
        assertEquals("0899000333", field(forgot, R.id.et_phoneNum).getText().toString());

        CommonEditText code = field(forgot, R.id.et_forgot_code);
        send(code.getRightButton(), () -> !code.getRightButton().isEnabled());
        code.setText(backend.checkCode("0899000333"));
        field(forgot, R.id.et_forgot_password).setText("newpass");
        field(forgot, R.id.et_forgot_password_again).setText("newpass");
        send(forgot.findViewById(R.id.ActForgot_ForgotBtn),
                () -> forgot.getString(R.string.forget_password_set_successfully).equals(World.hud()));
        // Lets the delayed finish after the success message run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(forgot.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        assertEquals("0899000333", shadowOf(forgot).getResultIntent().getStringExtra("username"));
        assertEquals("newpass", backend.rows("member").get(0).get("password"));
    }

    @Test
    public void forgottenPasswordRefusesBadInputWithItsMessages() throws Exception {
        ForgotPasswordActivity forgot = open(R.id.login_tv_forgot, ForgotPasswordActivity.class);
        CommonEditText user = field(forgot, R.id.et_phoneNum);
        CommonEditText code = field(forgot, R.id.et_forgot_code);
        // "08-99" is refused on the device with a toast, before any request.
        user.setText("08-99");
        code.getRightButton().performClick();
        assertEquals(forgot.getString(R.string.login_username_avaliable), ShadowToast.getTextOfLatestToast());

        user.setText("0899000444");
        // A well-formed number with no member behind it is refused by the server.
        send(code.getRightButton(), () -> forgot.getString(R.string.no_has_member).equals(World.hud()));

        code.setText("123456");
        field(forgot, R.id.et_forgot_password).setText("newpass");
        field(forgot, R.id.et_forgot_password_again).setText("newpas2");
        forgot.findViewById(R.id.ActForgot_ForgotBtn).performClick();
        assertEquals(forgot.getString(R.string.forgot_password_third_step_comfirm_password_false),
                ShadowToast.getTextOfLatestToast());
        // Mismatched passwords stop the reset before upass.json is called.
        assertEquals(0, backend.count("member/upass.json"));
    }
}
