/*
 * Profile editing screen: it loads the stored user, shows it, and fetches fresh info from the
 * server. The user can then change nickname, phone and avatar and save them. Avatar picks arrive
 * from PictureActivity through handleTakePicture, which keeps the local path for the next save.
 * Both requests answer in onApiResult. The fetch replaces the stored user and refills the fields.
 * The save stores the edited user, then either finishes or, when launched with requested_by_app,
 * opens the main screen.
 */
package com.brasavel.capsule.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.JsonUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;
import com.brasavel.widget.imageview.CircleImageView;

import org.json.JSONObject;

public class UserInfoActivity extends PictureActivity implements View.OnClickListener {
	@ViewInject(R.id.userAvatar)
	private CircleImageView userAvatar;
	@ViewInject(R.id.userAccount)
	private TextView userAccount;
	@ViewInject(R.id.userNickname)
	private CommonEditText userNickname;
	@ViewInject(R.id.userTel)
	private CommonEditText userTel;
	@ViewInject(R.id.btSave)
	private Button btSave;
	/**
	 * Working copy of the user; Save edits it before sending, and a successful save stores it
	 * through App.setUser.
	 */
	private User currentUser;
	/**
	 * Local path of a newly picked avatar, null until handleTakePicture runs; sent with every
	 * save.
	 */
	private String picPath;
	/**
	 * Read from the requested_by_app extra; when true, a successful save opens main instead of
	 * finishing.
	 */
	private boolean needTelFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_userinfo, R.string.myInfo, true);
		ViewUtils.inject(this);
		initUserInfo();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so that initUserInfo reads the extra from the new intent, not the
		// original one.
		setIntent(intent);
		initUserInfo();
	}

	private void initUserInfo() {
		// 查询是否需要手机号
		currentUser = App.getUser(this);
		needTelFlag = getIntent().getBooleanExtra("requested_by_app", false);
		// Fields are filled from the cached user at once, then overwritten when GET_USERINFO
		// answers.
		if (currentUser != null) {
			initData();
			initView();
			ProgressHUD.showProgress(this, R.string.loading);
			SWHttpApi.getUserInfo(this, currentUser.getId());
		} else {
			App.exitToLogin(this);
		}
	}

	private void initView() {
		// Save is enabled only while the nickname has text; clearing it disables the button.
		userNickname.addTextChangedListener(new CommonEditText.CommonTextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (userNickname.getText().length() > 0) {
					setSubmitEnable(true);
				} else {
					setSubmitEnable(false);
				}
			}
		});
	}

	private void initData() {
		GlideUtil.showImage(this, currentUser.getAvatar(), userAvatar,
				R.drawable.app_avatar_def);
		String mobile = currentUser.getMobile().replace("$", "@");
		userAccount.setText(mobile);
		userNickname.setText(currentUser.getNickName());
		userTel.setText(currentUser.getTel());
	}

	private void setSubmitEnable(boolean isEnable) {
		if (isEnable) {
			btSave.setEnabled(true);
			btSave.setBackgroundResource(R.drawable.bg_corner_verification_kids_background_selector);
		} else {
			btSave.setEnabled(false);
			btSave.setBackgroundResource(R.drawable.bg_corner_verification);
		}
	}

	@OnClick({ R.id.userAvatar, R.id.btSave })
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.userAvatar:
			showPopupMenu();
			break;
		case R.id.btSave:
			// The nickname is trimmed and every space is removed from the phone, e.g. "138 0000
			// 0000" becomes "13800000000". If either is empty, a toast is shown and no request is
			// sent.
			String nickname = userNickname.getText().toString().trim();
			String userTelStr = userTel.getText().toString().replace(" ", "");
			if (StringUtil.isEmpty(nickname)) {
				ToastUtil.show(this, R.string.add_capsule_nickname_hint);
				return;
			} else if (StringUtil.isEmpty(userTelStr)) {
				ToastUtil.show(this, R.string.register_cell_phone_empty);
				return;
			}
			// currentUser is changed before the request; if the save fails these edits stay in
			// memory but are not stored via App.setUser.
			currentUser.setNickName(nickname);
			currentUser.setTel(userTelStr);
			SWHttpApi.updateUserInfo(this, currentUser.getId(), nickname, userTelStr, picPath);
			ProgressHUD.showProgress(this, R.string.saving);
			break;
		}
	}

	@Override
	public void onApiResult(boolean isSuccess, String errMsg, ApiEnum apiEnum,
			ReturnBean<?> paramObj, Object reqParam) {
		// Any success dismisses the progress overlay quietly; failures dismiss it with a message
		// instead.
		if (isSuccess) {
			ProgressHUD.dismissProgress(this);
			switch (apiEnum) {
			case GET_USERINFO:// 成功获取你的用户信息
				Oauth2LoginBean oauth2LoginBean = (Oauth2LoginBean) paramObj
						.getObject();
				// The user is rebuilt from the server reply, with the alias blanked and memberId
				// narrowed to int.
				User user = new User();
				user.setId((int) oauth2LoginBean.getMemberId());
				user.setAlias("");
				user.setNickName(oauth2LoginBean.getNickName());
				user.setMobile(oauth2LoginBean.getMobile());
				user.setAvatar(oauth2LoginBean.getAvatar());
				user.setGender(oauth2LoginBean.getGender());
				user.setTel(oauth2LoginBean.getTel());
				App.setUser(this, user);
				currentUser = user;
				initData();
				break;
			case UPDATE_USERINFO:// 成功调用上传用户信息
				try {
					// When isUploadFile is 1, the avatar is replaced with fileUrl. Any parse error
					// is only printed, and the user is stored anyway.
					JSONObject returnobj = JsonUtil
							.fromObject(paramObj.getObject());
					if (returnobj.getInt("isUploadFile") == 1) {
						currentUser.setAvatar(returnobj.getString("fileUrl"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				App.setUser(this, currentUser);
				// The return skips finish, so this screen stays on the stack beneath main.
				if (needTelFlag) {
					App.startMain(this, true);
					return;
				}
				finish();
				break;
			}
		} else {
			switch (apiEnum) {
			case GET_USERINFO:// 失败获取你的用户信息
				ProgressHUD.dismissProgress(this, false,
						R.string.progress_dialog_msg_failed_default);
				break;
			case UPDATE_USERINFO:// 失败调用上传用户信息
				ProgressHUD.dismissProgress(this, false,
						R.string.revise_failed);
				break;
			}
		}
	}

	@Override
	public void handleTakePicture(String picPath) {
		// Kept for the next save; Save is enabled even if the nickname is unchanged.
		this.picPath = picPath;
		GlideUtil.showImage(this, this.picPath, userAvatar,
				R.drawable.head_iamge_bg);
		setSubmitEnable(true);
		LogUtils.e("handleTakePicture");
	}
}
