/*
 * Shows and edits one holder setting, the prohibit-shutdown flag, through a single checkbox.
 * onCreate needs a user and a holder from the intent; without them it leaves for login or
 * finishes. Otherwise it requests the holder's parameters, onApiResult sets the checkbox from the
 * reply, and each checked change sends parameter 7 back to the server.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ProgressHUD;

public class shutdownActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	
	@ViewInject(R.id.shutdown_chk_onoff)
	private CheckBox checkBox;
	
	private User currentUser;
	private HolderBean currentHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a user the app returns to login; return stops onCreate before any view is set
		// up.
		currentUser = (User) getIntent().getSerializableExtra("current_user");
		if (currentUser == null) {
			App.exitToLogin(this);
			return;
		}
		// 获取当前选中表盘
		currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
		if (currentHolder == null) {
			finish();
			return;
		}
		setContentView(R.layout.act_shutdown, R.string.shutdown_menue, true);
		ViewUtils.inject(this);
		// The listener is attached before the server value arrives, so setChecked in onApiResult
		// also calls onCheckedChanged when the stored value differs from the current state.
		checkBox.setOnCheckedChangeListener(this);
		SWHttpApi.getHolderParams(this, currentUser.getId(), currentHolder.getHolderId());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 7: 禁止关机参数
		SWHttpApi.setHolderParam(this, currentUser.getId(), currentHolder.getHolderId(), 7, isChecked, null);
	}

	@Override
	public void onApiResult(boolean isSuccess, final String message, ApiEnum level1, ReturnBean<?> json, Object data) {
		// Only GET_DEVICE_PARAMS changes the screen; other successful replies just dismiss the
		// HUD. On failure, the server's message is shown when a reply exists, otherwise a generic
		// network error.
		if (isSuccess) {
			ProgressHUD.dismissProgress(this);
			switch (level1) {
			case GET_DEVICE_PARAMS:
				HolderSetting setting=(HolderSetting) json.getObject();
				checkBox.setChecked(setting.isProhibitShutdown());
				break;
			}
		}else {
			if (json != null) {
				ProgressHUD.dismissProgress(this, false, json.getMessage());
			} else {
				ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
			}
		}
	}

}
