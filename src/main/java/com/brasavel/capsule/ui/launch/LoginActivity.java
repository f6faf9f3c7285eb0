/*
 * Decides on start whether to sign in at all. With a stored user and no logout extra it goes
 * straight to the main screen; otherwise it shows the form. The login button checks both fields
 * and sends one token request, and the answer comes back through onApiResult. That method builds a
 * User from the answer, stores it with App.setUser and opens the main screen. The register and
 * forgot-password screens can hand back a user name and password, which only refill the form.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.constants.Extras;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The launcher: signs a member in with user name and password (password grant) and opens the
 * main screen. A stored user goes straight to the main screen, unless App.exitToLogin sent the
 * user here.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Both request codes are handled the same way on return, because onActivityResult never looks
     * at requestCode.
     */
    private static final int REQUEST_REGISTER = 1;
    private static final int REQUEST_FORGOT = 2;

    @ViewInject(R.id.login_et_username)
    private EditText mUserNameEdt;

    @ViewInject(R.id.login_et_password)
    private EditText mPasswordEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The return skips setContentView and injection, so nothing on this path may touch the
        // views. finish keeps Back from returning to the form.
        if (!getIntent().getBooleanExtra(Extras.EXTRA_LOGOUT, false) && App.getUser(this) != null) {
            App.startMain(this, true);
            finish();
            return;
        }
        setContentView(R.layout.act_login, R.string.app_name);
        hideLeftBtn();
        // Injection runs after setContentView because it looks the annotated views up in the
        // inflated layout.
        ViewUtils.inject(this);
    }

    @OnClick({R.id.login_btn_login, R.id.login_tv_register, R.id.login_tv_forgot})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn_login:
                login();
                break;
            case R.id.login_tv_register:
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
                break;
            case R.id.login_tv_forgot:
                Intent intent = new Intent(this, ForgotPasswordActivity.class);
                // The trimmed user name goes to the forgot-password screen so that screen can
                // start with it filled in.
                intent.putExtra(Extras.EXTRA_USERNAME, mUserNameEdt.getText().toString().trim());
                startActivityForResult(intent, REQUEST_FORGOT);
                break;
        }
    }

    private void login() {
        String userName = mUserNameEdt.getText().toString().trim();
        // Unlike the user name, the password is not trimmed, so any spaces in it are kept.
        String password = mPasswordEdt.getText().toString();
        if (!StringUtil.isValid(userName)) {
            ToastUtil.show(this, R.string.login_username_empty);
            return;
        }
        if (!StringUtil.isValid(password)) {
            ToastUtil.show(this, R.string.login_password_empty);
            return;
        }
        ProgressHUD.showProgress(this, R.string.verifing);
        // The user name is sent with every '@' turned into '$' by respaceAtoJ. The app's version
        // code, the phone's language and its time-zone id are sent with it.
        SWHttpApi.oauth2TokenLogin(this, getString(R.string.api_client_id), getString(R.string.api_client_secret),
                CommonUtils.respaceAtoJ(userName), password, String.valueOf(CommonUtils.getVersionCode(this)), Locale.getDefault().getLanguage(),
                TimeZone.getDefault().getID(), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result that carries data refills both fields, but the user still has to press
        // login.
        if (resultCode == RESULT_OK && data != null) {
            mUserNameEdt.setText(data.getStringExtra(Extras.EXTRA_USERNAME));
            mPasswordEdt.setText(data.getStringExtra(Extras.EXTRA_PASSWORD));
        }
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        // Every API answer reaches this activity, so all answers except the login answer are
        // ignored.
        if (api != ApiEnum.OAUTH2_LOGIN) {
            return;
        }
        if (success) {
            ProgressHUD.dismissProgress(this);
            Oauth2LoginBean login = (Oauth2LoginBean) result.getObject();
            User user = new User();
            user.setId((int) login.getMemberId());
            user.setAlias("");
            user.setNickName(login.getNickName());
            user.setMobile(login.getMobile());
            user.setAvatar(login.getAvatar());
            user.setGender(login.getGender());
            user.setTel(login.getTel());
            // The user is stored before the main screen starts, so that screen and the next launch
            // both find it.
            App.setUser(this, user);
            App.startMain(this, true);
            finish();
        } else {
            // On failure the progress shows the server's message and the form keeps what was
            // typed.
            ProgressHUD.dismissProgress(this, false, message);
        }
    }
}
