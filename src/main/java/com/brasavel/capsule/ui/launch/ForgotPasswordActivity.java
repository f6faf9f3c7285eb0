/*
 * Lets a user set a new password by entering a phone number or e-mail address, requesting a
 * verification code, typing the new password twice and submitting. Text watchers keep the has*
 * flags in step with the fields, and setSubmitState enables submit only when all four flags hold,
 * while the username flag drives the verification button. Both server requests pass this activity
 * as callback, so their outcomes arrive in onApiResult. A code request starts a sixty-second
 * countdown that locks the username field, and a successful password change returns RESULT_OK with
 * the username to the caller.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;
import com.brasavel.widget.edittext.CommonEditText.CommonTextWatcher;
import com.brasavel.widget.edittext.CommonEditText.OnCommonRightViewClickListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPasswordActivity extends BaseActivity {

    @ViewInject(R.id.et_phoneNum)
    private CommonEditText mUserNameEdt;

    @ViewInject(R.id.et_forgot_password)
    private CommonEditText mPasswordEdt;

    @ViewInject(R.id.et_forgot_password_again)
    private CommonEditText mPasswordAgainEdt;

    @ViewInject(R.id.et_forgot_code)
    private CommonEditText mVerifyCodeEdt;

    @ViewInject(R.id.ActForgot_ForgotBtn)
    private Button submit;


    /**
     * The countdown runs for 60000 ms and ticks every 1000 ms, so the code button counts down in
     * whole seconds.
     */
    private final int MILLIS_IN_FUTURE = 60000;
    private final int COUNT_DOWN_INTERVAL = 1000;

    /**
     * Null while no countdown runs; onApiResult creates it after a code is sent, and
     * handleBackEvent cancels and clears it.
     */
    private IdentifyingCodeCountDown identifyingCodeCountDown = null;

    /**
     * Filled from the launching intent and overwritten by getVerifyCode; modifyPassword sends this
     * stored value rather than re-reading the field.
     */
    private String userName = null;
    private String mPassword = null;
    private String mPasswordAgain = null;
    private String mVerifyCode = null;
    private Boolean isOnInputPage = true;

    /**
     * Each flag mirrors one field, but the two password flags only become true in the watchers
     * once six or more characters are entered.
     */
    private boolean hasUserName = false, hasVerifyCode = false, hasPassword = false, hasPasswordAgain = false;


    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.act_forgot_password, R.string.change_password_submit, false);
        ViewUtils.inject(this);
        // The flags are read before the two button states are set, so both buttons start from the
        // real field contents.
        getBooleanData();
        setVerifyBtnState(hasUserName);
        setSubmitState();
        initEvent();
        // Runs after initEvent, so setting the text fires the username watcher, and a username
        // passed in already enables the verification button.
        userName = getIntent().getStringExtra("username");
        if (!StringUtil.isValid(userName)) {
            mUserNameEdt.setText("");
        } else {
            mUserNameEdt.setText(userName);
        }

    }

    /**
     * Uses plain non-empty checks for all four fields, unlike the password watchers, which need at
     * least six characters.
     */
    private void getBooleanData() {
        hasUserName = mUserNameEdt.getText().length() > 0;
        hasVerifyCode = mVerifyCodeEdt.getText().length() > 0;
        hasPassword = mPasswordEdt.getText().length() > 0;
        hasPasswordAgain = mPasswordAgainEdt.getText().length() > 0;
    }

    /**
     * Submit is the only view bound here; the code button is wired separately in initEvent.
     */
    @OnClick({R.id.ActForgot_ForgotBtn})
    public void onClick(View paramView) {
        switch (paramView.getId()) {
            case R.id.ActForgot_ForgotBtn:
                modifyPassword(true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Stops any running countdown first so its ticks no longer touch this activity's views.
        handleBackEvent();
        super.onBackPressed();
    }

    /**
     * The enabled state and the background change together: the selector background when
     * clickable, the plain one otherwise.
     */
    private void setVerifyBtnState(Boolean isClickable) {
        if (isClickable) {
            mVerifyCodeEdt.getRightButton().setEnabled(isClickable);
            mVerifyCodeEdt.getRightButton().setBackgroundResource(R.drawable.bg_corner_verification_kids_background_selector);
        } else {
            mVerifyCodeEdt.getRightButton().setEnabled(false);
            mVerifyCodeEdt.getRightButton().setBackgroundResource(R.drawable.bg_corner_verification_kids_nomal);
        }
    }

    private void setSubmitState() {
        // All four flags must be true; for example a six-character password with an empty
        // confirmation keeps submit disabled.
        if (hasUserName && hasVerifyCode && hasPassword && hasPasswordAgain) {
            submit.setEnabled(true);
            submit.setBackgroundResource(R.drawable.bg_corner_verification_kids_background_selector);
        } else {
            submit.setEnabled(false);
            submit.setBackgroundResource(R.drawable.bg_corner_verification_kids_nomal);
        }
    }

    private void initEvent() {
        mUserNameEdt.addTextChangedListener(new CommonTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every username edit re-evaluates both the verification button and submit; while
                // a countdown runs the field is disabled, so this cannot re-enable the button
                // early.
                if (mUserNameEdt.getText().length() > 0) {
                    hasUserName = true;
                    setVerifyBtnState(hasUserName);
                } else {
                    hasUserName = false;
                    setVerifyBtnState(hasUserName);
                }
                setSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mVerifyCodeEdt.addTextChangedListener(new CommonTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty code counts; its content is only checked by the server.
                hasVerifyCode = mVerifyCodeEdt.getText().length() > 0;
                setSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mVerifyCodeEdt.setOnRightViewClickListener(new OnCommonRightViewClickListener() {
            @Override
            public void onClick(View v) {
                // A tap always shows toasts for an empty or malformed username.
                getVerifyCode(true);
            }
        });

        mPasswordEdt.addTextChangedListener(new CommonTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Six characters is the minimum; "abc12" keeps submit disabled until one more
                // character is typed.
                hasPassword = mPasswordEdt.getText().length() >= 6;
                setSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPasswordAgainEdt.addTextChangedListener(new CommonTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                hasPasswordAgain = mPasswordAgainEdt.getText().length() >= 6;
                setSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void handleBackEvent() {
        // The timer is cancelled before deciding whether to finish, so no tick runs after the
        // activity leaves.
        if (identifyingCodeCountDown != null) {
            identifyingCodeCountDown.cancel();
            identifyingCodeCountDown = null;
        }
        if (isOnInputPage) {
            finish();
        } else {
            isOnInputPage = true;
        }
    }

    /**
     * Handles the results of the requests this activity starts. Each branch dismisses the progress
     * dialog that getVerifyCode or modifyPassword showed.
     */
    @Override
    public void onApiResult(boolean success, String message, ApiEnum api,
                            ReturnBean<?> bean, Object object) {
        if (success) {
            switch (api) {
                case GET_CHECK_CODE:
                case GET_GOOGLECHECK_CODE:
                    // The button stays disabled and the username field locked until the
                    // countdown's onFinish restores them.
                    setVerifyBtnState(false);
                    mUserNameEdt.setEnabled(false);
                    identifyingCodeCountDown = new IdentifyingCodeCountDown(
                            MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
                    identifyingCodeCountDown.start();
                    ProgressHUD.dismissProgress(this);
                    break;
                case MODIFY_PASSWORD:
                    ProgressHUD.dismissProgress(this,
                            true, R.string.forget_password_set_successfully,
                            new ProgressHUD.OnProgressDismissListener() {
                                @Override
                                public void onProgressDismiss(ProgressHUD dialog) {
                                    // Reuses the launching intent to carry the username back with
                                    // RESULT_OK once the success message is dismissed.
                                    Intent intent = getIntent();
                                    intent.putExtra("username", userName);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                    break;
            }
        } else {
            if (bean != null) {
                // This one server code gets the no_has_member string; any other failure shows the
                // server's own message, and a missing bean shows the generic network error.
                if (bean.getCode().equals("20002")) {
                    ProgressHUD.dismissProgress(this,
                            false, R.string.no_has_member);
                } else {
                    ProgressHUD.dismissProgress(this,
                            false, bean.getMessage());
                }
            } else {
                ProgressHUD.dismissProgress(this,
                        false, R.string.unknown_network_error);
            }
        }
    }

    private void getVerifyCode(boolean isShowMsg) {
        // Validation runs in order: empty, then malformed, then the request; only the first
        // failing check shows a toast.
        userName = mUserNameEdt.getText().toString().trim();
        if (StringUtil.isEmpty(userName)) {
            if (isShowMsg) {
                ToastUtil.show(this, R.string.login_username_empty);
            }
        } else if (!isCountAvaliable(userName)) {
            if (isShowMsg) {
                ToastUtil.show(this, R.string.login_username_avaliable);
            }
        } else {
            // Digit-only accounts go to getCheckCode; accounts containing "@" go to
            // getGoogleCheckCode after passing through respaceAtoJ.
            if (!userName.contains("@")) {
                SWHttpApi.getCheckCode(this, userName, 1);
            } else {
                SWHttpApi.getGoogleCheckCode(this, CommonUtils.respaceAtoJ(mUserNameEdt.getText().toString().trim()), 1);
            }
            ProgressHUD.showProgress(this,
                    getResources().getString(R.string.register_first_step_getting_identifying_code));
        }
    }

    private void modifyPassword(boolean isShowMsg) {
        // Only the first password is trimmed. With "12345 " in both fields the watchers see six
        // characters and enable submit, but the trimmed "12345" fails the length check here and
        // shows a toast.
        mPassword = mPasswordEdt.getText().toString().trim();
        mPasswordAgain = mPasswordAgainEdt.getText().toString();
        mVerifyCode = mVerifyCodeEdt.getText().toString();

        if (StringUtil.isEmpty(mPassword)) {
            if (isShowMsg) {
                ToastUtil.show(this, R.string.login_password_empty);
            }
        } else if (StringUtil.isEmpty(mPasswordAgain)) {
            if (isShowMsg) {
                ToastUtil.show(this,
                        getResources().getString(R.string.forgot_password_third_step_comfirm_password));
            }
        } else if (mPassword.length() < 6) {
            if (isShowMsg) {
                ToastUtil
                        .show(this,
                                getResources().getString(
                                        R.string.change_password_new_password_false));
            }
        } else if (!mPassword.equals(mPasswordAgain)) {
            if (isShowMsg) {
                ToastUtil
                        .show(this,
                                getResources().getString(
                                        R.string.forgot_password_third_step_comfirm_password_false));
            }
        } else if (StringUtil.isEmpty(mVerifyCode)) {
            if (isShowMsg) {
                ToastUtil
                        .show(this,
                                getResources().getString(
                                        R.string.forgot_password_second_step_title));
            }
        } else {
            // Sends the stored userName, which matches the field because the field stays locked
            // while a countdown runs.
            SWHttpApi.modifyPassword(this, CommonUtils.respaceAtoJ(userName),mPassword,mVerifyCode);
            ProgressHUD.showProgress(this,
                    getResources().getString(R.string.change_password_title));
        }
    }

    // An account is either an e-mail address or a string of digits only
    private boolean isCountAvaliable(String account) {
        // Null or invalid input is rejected before any pattern is applied.
        if (!StringUtil.isValid(account)) {
            return false;
        } else if (account.contains("@")) {
            // Any string containing "@" is accepted without further format checks, so "a@" passes.
            return true;
        } else {
            // "\D" matches any non-digit, so "1380abc" finds 'a' and is rejected, while "13800"
            // finds nothing and is accepted.
            Pattern p = Pattern.compile("\\D");
            Matcher m = p.matcher(account);
            return !m.find();
        }
    }

    /**
     * A non-static inner class, so its callbacks can reach the activity's fields and
     * setVerifyBtnState.
     */
    public class IdentifyingCodeCountDown extends CountDownTimer {

        public IdentifyingCodeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Relabels the button for a retry and unlocks the username field; the
            // identifyingCodeCountDown field still refers to this finished timer.
            mVerifyCodeEdt.getRightButton().setText(R.string.register_second_step_retry_2);
            mUserNameEdt.setEnabled(true);
            setVerifyBtnState(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 42500 ms remaining shows "42".
            mVerifyCodeEdt.getRightButton().setText("" + millisUntilFinished / 1000);
        }

    }
}
