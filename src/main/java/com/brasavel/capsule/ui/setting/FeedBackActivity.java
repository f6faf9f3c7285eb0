/*
 * Feedback form whose submit button stays disabled, styled with bg_corner_verification, while the
 * text box is empty. It becomes enabled, styled with btn_login, once the box holds any character.
 * On submit, for a logged-in user, it passes the activity, the mobile number, the current holder's
 * IMEI or "", a type code from the checked radio button, the trimmed text, "Android", the OS
 * release and the device model to SWHttpApi.sFeedBack. onApiResult shows a toast and finishes on
 * success; otherwise it shows the server's message or a generic network error.
 */
package com.brasavel.capsule.ui.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ToastUtil;

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity {

	@ViewInject(R.id.btn_submit)
	private Button btnSubmit;

	@ViewInject(R.id.radiogroup)
	private RadioGroup mRadioGroup;

	@ViewInject(R.id.et_content)
	private EditText et_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feedback, R.string.set_advice, true);
		ViewUtils.inject(this);

		// The initial state matches the text the field starts with, because the watcher fires only
		// on later changes.
		if (et_content.getText().length() > 0) {
			setSubmitAvaliable(true);
		} else {
			setSubmitAvaliable(false);
		}

		et_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence taxt, int arg1, int arg2,
					int arg3) {

				// Any character, including only spaces, enables submit.
				if (taxt.length() > 0) {
					setSubmitAvaliable(true);
				} else {
					setSubmitAvaliable(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

	}

	@OnClick({ R.id.btn_submit })
	public void onClick(View v) {
		if (v.getId() == R.id.btn_submit) {

			// The untrimmed text is checked here, so input of only spaces passes and is then sent
			// trimmed, as "".
			if (et_content.getText().toString().equals("")) {
				ToastUtil.show(FeedBackActivity.this,
						getString(R.string.set_feedback_remind));
				return;
			}

			User user = App.getUser(FeedBackActivity.this);
			// With no user, nothing is sent and no message is shown.
			if (user != null) {
				HolderBean holderll = DBAdapter
						.getCurrentHolder(FeedBackActivity.this);
				// Stays "" when there is no current holder.
				String holderImei = "";
				if (holderll != null) {
					holderImei = holderll.getImei();
				}
				String type = getFeedbackType();
				SWHttpApi.sFeedBack(FeedBackActivity.this, user.getMobile(),
						holderImei, type, et_content.getText().toString()
								.trim(), "Android", Build.VERSION.RELEASE + "",
						Build.MODEL + "");
			}
		}
	}

	private void setSubmitAvaliable(boolean isAvaliable) {
		if (isAvaliable) {
			btnSubmit.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_login));
			btnSubmit.setEnabled(true);
		} else {
			btnSubmit.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_corner_verification));
			btnSubmit.setEnabled(false);
		}
	}


	/**
	 * Maps the checked radio button to a type code from "1" to "6". No selection (-1) or an
	 * unknown id falls to "6", the same code as rb_app.
	 */
	private String getFeedbackType() {
		switch (mRadioGroup.getCheckedRadioButtonId()) {
		case R.id.rb_bind:
			return "1";
		case R.id.rb_location:
			return "2";
		case R.id.rb_message:
			return "3";
		case R.id.rb_other:
			return "4";
		case R.id.rb_wacth:
			return "5";
		case R.id.rb_app:
			return "6";

		default:
			return "6";
		}
	}

	@Override
	public void onApiResult(boolean isSuccess, String errorMsg, ApiEnum api,
			ReturnBean<?> object, Object returnModule) {
		if (isSuccess) {
			ToastUtil.show(FeedBackActivity.this,
					getString(R.string.set_advice_info_hint));
			finish();
		} else if (object != null) {
			ToastUtil.show(FeedBackActivity.this, object.getMessage());
		} else {
			ToastUtil.show(FeedBackActivity.this,
					R.string.unknown_network_error);
		}
	}

}
