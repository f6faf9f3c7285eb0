/*
 * Runs the sign-up screen, which collects a nickname, username, phone number, password twice and a
 * verification code. Text watchers keep the four has* flags in step with the fields, and the
 * submit button is enabled only while all four are true. Tapping the code field's right button
 * calls getVerifyCode, which sends a request through SWHttpApi. Every reply arrives in
 * onApiResult: a code reply starts a countdown that locks the username field, and a register reply
 * returns the credentials to the caller and closes the screen. Submitting requires the agreement
 * checkbox; if it is unticked, a confirmation dialog opens instead.
 */
package com.brasavel.capsule.ui.launch;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;

public class RegisterActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {

	// 一分钟，在一分钟内输入正确的验证码，否则验证码会过期
	private final int MILLIS_IN_FUTURE = 1 * 60 * 1000;
	//验证码按钮CountDown的时间间隔
	private final int COUNT_DOWN_INTERVAL = 1 * 1000;

	/**
	 * Each view field is filled by ViewUtils.inject in onCreate and is null before that call.
	 */
	@ViewInject(R.id.et_register_nickname)
	private CommonEditText mNicknameEdt;

	@ViewInject(R.id.et_register_username)
	private CommonEditText mUserEdt;

	@ViewInject(R.id.et_register_phoneNum)
	private CommonEditText mPhoneNumberEdt;

	@ViewInject(R.id.et_register_password)
	private CommonEditText mPassEdt;

	@ViewInject(R.id.et_register_password_confirm)
	private CommonEditText mPassEdtConfirm;

	@ViewInject(R.id.et_register_verify_code)
	private CommonEditText mVerifyCodeEdt;

	@ViewInject(R.id.ActRegister_RegisterBtn)
	private Button submit;

	@ViewInject(R.id.cb_is_read)
	private CheckBox cb_choose;

	/**
	 * Built anew each time register finds the agreement unticked; its buttons dismiss it through
	 * this field.
	 */
	private IscheckedDialog mIscheckedDialog;

	/**
	 * Replaced by a fresh timer on every successful code request, so the field holds the latest
	 * countdown.
	 */
	private IdentifyingCodeCountDown identifyingCodeCountDown = null;

	private boolean mIsCheacked = false;

	/**
	 * Snapshots of the inputs taken when register or getVerifyCode runs; they stay null until the
	 * first call.
	 */
	private String mNickname = null, mUserName = null, mPassword = null,
			mPasswordConfirm = null, mVerifyCode = null, mPhoneNumber = null;
	// 记录输入框的状态，若均为true则注册按钮可用，否则不可用
	private boolean hasUser = false, hasPassWord = false,
			hasPassWordConfirm = false, hasVerification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_register, R.string.login_register, false);
		// Injection must come before initEvent, initTextWatcher and switchToCorrespondState,
		// because all three use the injected views.
		ViewUtils.inject(this);
		initEvent();
		initTextWatcher();
		switchToCorrespondState();
		// 验证码按钮的CountDown时间及间隔
		identifyingCodeCountDown = new IdentifyingCodeCountDown(
				MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
		// Outside the CN locale country, the agreement link's parent layout stacks its children
		// vertically instead of in a row.
		if (!getResources().getConfiguration().locale.getCountry().equals("CN"))
			((LinearLayout) findViewById(R.id.tv_user_agreement).getParent())
					.setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * 切换到响应的状态
	 */
	private void switchToCorrespondState() {
		// Only turns flags on for text already present when the screen is created; the flags start
		// false, so empty fields leave them off.
		if (mUserEdt.getText().length() > 0) {
			hasUser = true;
		}
		if (mPassEdt.getText().length() > 0) {
			hasPassWord = true;
		}
		if (mPassEdtConfirm.getText().length() > 0) {
			hasPassWordConfirm = true;
		}
		if (mVerifyCodeEdt.getText().length() > 0) {
			hasVerification = true;
		}
		// The code button depends only on the username, while submit needs all four flags.
		setVerificationBtnEnable(hasUser);
		setSubmitEnable();
	}

	private void initEvent() {
		mVerifyCodeEdt
				.setOnRightViewClickListener(new CommonEditText.OnCommonRightViewClickListener() {
					@Override
					public void onClick(View v) {
						// Passes true so that a validation failure shows a toast.
						getVerifyCode(true);
					}
				});
		cb_choose.setOnCheckedChangeListener(this);
	}

	/**
	 * 注册按钮：提交注册；用户协议：打开协议页面
	 * 
	 * @param view
	 */
	@OnClick({ R.id.ActRegister_RegisterBtn, R.id.tv_user_agreement })
	public void onClick(View view) {
		// The intent is used only by the agreement branch.
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.ActRegister_RegisterBtn:
			// The button is enabled only while all four flags hold, but register still repeats its
			// own checks before sending.
			register(true);
			break;
		case R.id.tv_user_agreement:
			intent.setClass(this, WebViewActivity.class);
			// Opens a page bundled in the app's assets inside WebViewActivity, titled with the
			// privacy string.
			intent.putExtra("url", "file:///android_asset/LisenseKid.html");
			intent.putExtra("title",
					getString(R.string.privacy_permission_desc));
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/** 设置验证码按钮是否可用 **/
	private void setVerificationBtnEnable(Boolean enable) {
		if (enable) {
			mVerifyCodeEdt.getRightButton().setEnabled(true);
			mVerifyCodeEdt
					.getRightButton()
					.setBackgroundResource(
							R.drawable.bg_corner_verification_kids_background_selector);
		} else {
			mVerifyCodeEdt.getRightButton().setEnabled(false);
			mVerifyCodeEdt.getRightButton().setBackgroundResource(
					R.drawable.bg_corner_verification_kids_nomal);
		}
	}

	/** 设置注册按钮是否可用 **/
	private void setSubmitEnable() {
		if (hasUser && hasPassWord && hasPassWordConfirm && hasVerification) {
			submit.setEnabled(true);
			submit.setBackgroundResource(R.drawable.bg_corner_verification_kids_background_selector);
		} else {
			submit.setEnabled(false);
			submit.setBackgroundResource(R.drawable.bg_corner_verification_kids_nomal);
		}
	}

	private void initTextWatcher() {
		// Every change to the username updates both the code button and the submit button.
		mUserEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mUserEdt.getText().length() > 0) {
					hasUser = true;
					setVerificationBtnEnable(hasUser);
					setSubmitEnable();
				} else {
					hasUser = false;
					setVerificationBtnEnable(hasUser);
					setSubmitEnable();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mPassEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A password counts as present only at six or more characters, which matches the
				// length check in register.
				if (mPassEdt.getText().length() >= 6) {
					hasPassWord = true;
					setSubmitEnable();
				} else {
					hasPassWord = false;
					setSubmitEnable();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mPassEdtConfirm.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Only the length is checked here; register compares the two passwords before
				// sending.
				if (mPassEdtConfirm.getText().length() >= 6) {
					hasPassWordConfirm = true;
					setSubmitEnable();
				} else {
					hasPassWordConfirm = false;
					setSubmitEnable();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mVerifyCodeEdt.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (mVerifyCodeEdt.getText().length() > 0) {
					hasVerification = true;
					setSubmitEnable();
				} else {
					hasVerification = false;
					setSubmitEnable();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	@Override
	public void onApiResult(boolean successful, String errMsg, ApiEnum url,
			ReturnBean<?> bean, Object object) {
		if (successful) {
			// On success the spinner closes silently; on failure it closes with a message instead.
			ProgressHUD.dismissProgress(this);
			switch (url) {
			case GET_CHECK_CODE:
				// Both code routes react the same way: the button is disabled, a new 60-second
				// countdown starts, and the username is locked until onFinish, so a code stays
				// tied to the name it was sent to.
				mVerifyCodeEdt.getRightButton().setEnabled(false);
				identifyingCodeCountDown = new IdentifyingCodeCountDown(
						MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
				identifyingCodeCountDown.start();
				mUserEdt.setEnabled(false);
				mVerifyCodeEdt.getRightButton().setBackgroundResource(
						R.drawable.bg_corner_verification);
				break;
			// 邮箱作为用户名 获取GoogleCheck
			case GET_GOOGLECHECK_CODE:
				mVerifyCodeEdt.getRightButton().setEnabled(false);
				identifyingCodeCountDown = new IdentifyingCodeCountDown(
						MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL);
				identifyingCodeCountDown.start();
				mVerifyCodeEdt.getRightButton().setBackgroundResource(
						R.drawable.bg_corner_verification);
				mUserEdt.setEnabled(false);
				break;
			case REGISTER:
				// Writes the entered username and password into the launching intent and returns
				// RESULT_OK, so the caller receives the credentials.
				Intent intent = getIntent();
				intent.putExtra("username", mUserEdt.getText().toString());
				intent.putExtra("password", mPassEdt.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		} else {
			if (bean != null) {
				// When the server code is 20001, the app's register_has text is shown instead of
				// the server message.
				if ("20001".equals(bean.getCode())) {
					ProgressHUD.dismissProgress(this, false,
							R.string.register_has);
				} else {
					ProgressHUD.dismissProgress(this, false,
							bean.getMessage());
				}
			} else {
				// A null bean has no server message, so a generic network error is shown.
				ProgressHUD.dismissProgress(this, false,
						R.string.unknown_network_error);
			}
		}
	}

	/**
	 * 注册
	 * 
	 * @param isToast
	 */
	@SuppressWarnings("static-access")
	private void register(boolean isToast) {
		// The nickname, username and phone number are trimmed; the password, confirmation and code
		// are kept as typed.
		mNickname = mNicknameEdt.getText().toString().trim();
		mUserName = mUserEdt.getText().toString().trim();
		mPhoneNumber = mPhoneNumberEdt.getText().toString().trim();
		mPassword = mPassEdt.getText().toString();
		mVerifyCode = mVerifyCodeEdt.getText().toString();
		mPasswordConfirm = mPassEdtConfirm.getText().toString();
		// The checks run in a fixed order and only the first failure is reported: agreement, phone
		// number, password match, code present, password present, password length, username. For
		// example, a blank phone number with mismatched passwords reports only the phone number.
		if (!cb_choose.isChecked()) {
			mIscheckedDialog = new IscheckedDialog(this);
			mIscheckedDialog.show();
		} else if (StringUtil.isEmpty(mPhoneNumber)) {
			if (isToast) {
				ToastUtil.show(this, R.string.register_cell_phone_empty);
			}
		} else if (!mPassword.equals(mPasswordConfirm)) {
			if (isToast) {
				ToastUtil.show(this, getResources().getString(
						R.string.register_password_inconsistent));
			}
		} else if (StringUtil.isEmpty(mVerifyCode)) {
			if (isToast) {
				ToastUtil.show(this, getResources().getString(
						R.string.register_second_step_title));
			}
		} else if (StringUtil.isEmpty(mPassword)) {
			if (isToast) {
				ToastUtil.show(this, R.string.login_password_empty);
			}
		} else if (mPassword.length() < 6) {
			if (isToast) {
				ToastUtil.show(this, getResources().getString(
						R.string.change_password_new_password_false));
			}
		} else if (StringUtil.isEmpty(mUserName)) {
			if (isToast) {
				ToastUtil.show(this, R.string.login_username_empty);
			}
		} else {
			// The spinner shown next is closed by onApiResult.
			SWHttpApi.register(this,
					CommonUtils.respaceAtoJ(mUserName), mNickname,
					mPhoneNumber, mPassword, mVerifyCode);
			ProgressHUD.showProgress(this, getString(R.string.loading));
		}

	}

	/**
	 * 获取验证码
	 * 
	 * @param isToast
	 */
	@SuppressWarnings("static-access")
	private void getVerifyCode(boolean isToast) {
		mUserName = mUserEdt.getText().toString().trim();

		if (StringUtil.isEmpty(mUserName)) {
			if (isToast) {
				ToastUtil.show(this, R.string.login_username_empty);
			}
		} else if (StringUtil.isEmpty(mUserName)) {
			if (isToast) {
				ToastUtil.show(this, R.string.check_username);
			}
		} else {
			// A username containing "@" is sent to the Google check-code endpoint; any other
			// username goes to the plain check-code endpoint.
			if (!mUserName.contains("@")) {
				SWHttpApi.getCheckCode(this,
						CommonUtils.respaceAtoJ(mUserName), 0);
			} else {
				SWHttpApi.getGoogleCheckCode(this,
						CommonUtils.respaceAtoJ(mUserName), 0);
			}
			// The spinner stays up until onApiResult handles the reply.
			ProgressHUD.showProgress(this,
					R.string.register_first_step_getting_identifying_code);
		}

	}

	/**
	 * 触发在界面上的倒计时：用于展现验证码60秒内有效
	 */
	public class IdentifyingCodeCountDown extends CountDownTimer {
		public IdentifyingCodeCountDown(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Shows the retry label and unlocks the username field.
			mVerifyCodeEdt.getRightButton().setText(
					R.string.register_second_step_retry_2);
			mVerifyCodeEdt.getRightButton().setEnabled(true);
			mUserEdt.setEnabled(true);
			// Overrides the enabled state set just above, so the code button becomes usable again
			// only if the username is still non-empty.
			setVerificationBtnEnable(mUserEdt.getText().length() > 0);
			setSubmitEnable();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division shows whole seconds left; for example, 45,300 ms displays "45".
			mVerifyCodeEdt.getRightButton().setText(
					millisUntilFinished / 1000 + "");
		}
	}

	/** 判断是否选择用户协议 **/
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		mIsCheacked = isChecked;

	}

	/**
	 * Shown when submitting without the agreement ticked. Either button only sets the checkbox and
	 * closes the dialog, so the user must tap register again.
	 */
	private class IscheckedDialog extends Dialog {
		private Button mLeftButton;
		private Button mRighButton;

		public IscheckedDialog(@NonNull Context context) {
			// Uses the SW_Dialog style.
			super(context, R.style.SW_Dialog);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.ischecke_dialog);
			TextView mTextView = (TextView) findViewById(R.id.tv_msg);
			// The message is the read-agreement prompt followed by the privacy description string.
			mTextView
					.setText(getResources().getString(
							R.string.regiseter_read_agreement)
							+ getResources().getString(
									R.string.privacy_permission_desc));
			mLeftButton = (Button) findViewById(R.id.btn_alert_left);
			mRighButton = (Button) findViewById(R.id.btn_alert_right);
			// The left button declines: it unticks the box and closes the dialog.
			mLeftButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsCheacked = false;
					cb_choose.setChecked(false);
					mIscheckedDialog.dismiss();
				}
			});
			// The right button accepts: it ticks the box, then closes the dialog.
			mRighButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIsCheacked = true;
					cb_choose.setChecked(true);
					mIscheckedDialog.dismiss();
				}
			});
		}
	}

}
