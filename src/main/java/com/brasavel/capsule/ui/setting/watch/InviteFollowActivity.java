/*
 * Lets the user invite another account to follow the device stored as current. The button calls
 * sendInvite, which checks the entered address and sends the invitation request. onApiResult reads
 * the server's code: "1" closes the screen with RESULT_OK, a few known codes show specific
 * messages, and any other code shows the server's message.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

/**
 * 发送邀请
 *
 */
public class InviteFollowActivity extends BaseActivity implements BaseApi.Callback {
	@ViewInject(R.id.etInviteMemberUsername)
	private EditText etInviteMemberUsername;
	
	@ViewInject(R.id.etInviteMsg)
	private EditText etInviteMsg;
	
	@ViewInject(R.id.btInvitation)
	private Button btInvitation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_invite_follow, R.string.invite_focused, true);
		ViewUtils.inject(this);
		
		btInvitation.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					sendInvite();
				}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Dismisses the progress indicator. When msg is given it is shown as a failure; otherwise the
	 * indicator closes plainly.
	 */
	private void setLoginEnd(String msg){
		if(msg!=null)
			ProgressHUD.dismissProgress(this,false,msg);
		else 
			ProgressHUD.dismissProgress(this);
	}
	/**
	 * Resolves the string resource and passes the text to the message form of this method.
	 */
	private void setLoginEnd(int iMsg){
		setLoginEnd(getString(iMsg));
	}
	
	private void sendInvite() {
		// Uses the holder stored as current in the database. With no such holder, pressing the
		// button does nothing.
		HolderBean currentHolder = DBAdapter.getCurrentHolder(this);
		if (currentHolder == null)
			return;
		String holderId = currentHolder.getHolderId()+"";
		String fromMobile = App.getUser(this).getMobile();
		String toMobile = etInviteMemberUsername.getText().toString();
		String msg = etInviteMsg.getText().toString();

		// Checks run in order: empty input, input not in email format, then input matching the
		// user's own mobile after respaceAtoJ. Only input that passes all three is sent.
		if (StringUtil.isEmpty(toMobile)) {
			ToastUtil.show(this,getResources().getString(R.string.register_first_step_title));
		} else if (!CommonUtils.isEmail(toMobile)) {
			ToastUtil.show(this,getResources().getString(R.string.register_first_step_false_number));
		} else if (CommonUtils.respaceAtoJ(toMobile).equals(fromMobile)) {
			ToastUtil.show(this,getResources().getString(R.string.invite_self));
		} else {
			ProgressHUD.showProgress(this,R.string.loading);
			// The respaceAtoJ form of the input is both compared and sent, not the raw text. The
			// progress indicator shown just before is closed in onApiResult.
			SWHttpApi.invitation(this, CommonUtils.respaceAtoJ(toMobile), holderId,
					msg);
				
		}
	}
	@Override
	public void onApiResult(boolean success, String errMsg, ApiEnum apiKey,
			ReturnBean<?> response, Object mToken) {
		// Branches on the response code rather than the success flag. A null response is reported
		// as an unknown network error.
		if (response != null) {
			if ("1".equals(response.getCode())) {
				ProgressHUD.dismissProgress(this);

				// The launching intent is returned with RESULT_OK, so the calling screen can react
				// to a sent invitation.
				Intent intent = getIntent();
				if (intent != null)
					setResult(Activity.RESULT_OK, intent);
				finish();
			} else if ("20002".equals(response.getCode())) {
				ToastUtil.show(this,getResources().getString(R.string.no_has_member));
				ProgressHUD.dismissProgress(this);
			}else if ("30002".equals(response.getCode())) {
				ToastUtil.show(this,getResources().getString(R.string.has_invitation));
				ProgressHUD.dismissProgress(this);
			}else if ("40003".equals(response.getCode())) {
				ProgressHUD.dismissProgress(this);
				Toast.makeText(this, R.string.set2_invite_carrier_only, Toast.LENGTH_SHORT).show();
			} else {
				// For any other code, the server's message, when present, is shown with the
				// dismissal.
				setLoginEnd(response.getMessage());
			}
		} else {
			setLoginEnd(R.string.unknown_network_error);
		}
	}

}
