/*
 * Lets the user choose between adding a contact or a family member, then opens
 * AddAndSetMember4AndroidDeviceActivity with a blank member (photo flag 0, type 1 for a contact or
 * 0 for family) and the current holder. A successful result is passed unchanged to this screen's
 * caller and this screen closes. If no holder was passed in, AddCapsuleActivity opens instead.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;

public class FollowerTypeActivity extends BaseActivity implements View.OnClickListener {
	private HolderBean currentHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_follow_member_type, R.string.member_choose_type, true);
		ViewUtils.inject(this);
		currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
		if (currentHolder == null) {
			startActivity(new Intent(this, AddCapsuleActivity.class));
			finish();
		}
	}

	@Override
	@OnClick({ R.id.btAddContact, R.id.btAddFamily })
	public void onClick(View v) {
		// The member is created before the switch so that both buttons share one intent; only the
		// type differs between them.
		HolderMembersForBaby2 holderMembers = new HolderMembersForBaby2();
		holderMembers.setPhotoFlag(0);
		Intent intent = new Intent(this, AddAndSetMember4AndroidDeviceActivity.class);
		intent.putExtra("holder_family_member", holderMembers);
		intent.putExtra("current_holder", currentHolder);
		switch (v.getId()) {
		case R.id.btAddContact:
			holderMembers.setType(1);
			// onActivityResult does not check the request codes 101 and 100, so it forwards an OK
			// result from either one the same way.
			startActivityForResult(intent, 101);
			break;
		case R.id.btAddFamily:
			holderMembers.setType(0);
			startActivityForResult(intent, 100);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The child's data intent becomes this screen's result, so the original caller
			// receives the member directly.
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
