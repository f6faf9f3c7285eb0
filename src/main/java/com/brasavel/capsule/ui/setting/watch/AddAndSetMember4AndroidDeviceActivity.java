/*
 * Shows a form for adding or editing one member record taken from the launching intent, and
 * returns the edited record to the caller as the activity result. onCreate reads the member from
 * holder_family_member and a holder from current_holder, then picks the title from the member's
 * type and familyNumberId. It binds the views, and initView prefills them from the member. Save
 * checks the fields the member's type requires, copies the text onto the member and returns it
 * under the same key.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.PictureActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.edittext.CommonEditText;
import com.brasavel.widget.imageview.CircleImageView;

/**
 * 添加、修改成员数据
 *
 */
public class AddAndSetMember4AndroidDeviceActivity extends PictureActivity {
	@ViewInject(R.id.btSave)
	private Button btSave;
	@ViewInject(R.id.cetEmailAddress)
	private CommonEditText cetEmailAddress;
	@ViewInject(R.id.cetPhoneNum)
	private CommonEditText cetPhoneNum;
	@ViewInject(R.id.cetNickname)
	private CommonEditText cetNickname;
	@ViewInject(R.id.civAvatar)
	private CircleImageView civAvatar;
	@ViewInject(R.id.avatarLayout)
	private RelativeLayout avatarLayout;
	private HolderMembersForBaby2 mHolderMember;
	private HolderBean currentHolder;

	@OnClick({ R.id.civAvatar, R.id.btSave,R.id.avatarLayout })
	public void onClick(View view) {
		String email = cetEmailAddress.getText().toString();
		String mobile = cetPhoneNum.getText().toString();
		String name = cetNickname.getText().toString();

		switch (view.getId()) {
			case R.id.civAvatar:
			case R.id.avatarLayout:
				showPopupMenu();
				break;
			case R.id.btSave:
				// Checks run in order and stop at the first failure: type 0 needs an email, type 1
				// needs a mobile, and every type needs a nickname.
				if (mHolderMember.getType() == 0 && StringUtil.isEmpty(email)) {
					ToastUtil.show(this, R.string.add_member_email_hint);
					return;
				}
				if (mHolderMember.getType() == 1 && StringUtil.isEmpty(mobile)) {
					ToastUtil.show(this, R.string.member_no_mobile);
					return;
				}
				if (StringUtil.isEmpty(name)) {
					ToastUtil.show(this, R.string.member_no_nickname);
					return;
				}

				mHolderMember.setEmail(email);
				mHolderMember.setName(name);
				mHolderMember.setMobile(mobile);

				// The member read in onCreate goes back under the key it arrived with, now
				// carrying the form's email, name and mobile.
				setResult(RESULT_OK, new Intent()
						.putExtra("holder_family_member", mHolderMember));

				finish();

				break;
		}
	}

	private int[] defAvatars = { R.drawable.avatar_1_def, R.drawable.avatar_1_1,
			R.drawable.avatar_1_2, R.drawable.avatar_1_3, R.drawable.avatar_1_4,
			R.drawable.avatar_1_holder_boy, R.drawable.avatar_1_holder_girl };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mIntent = getIntent();
		mHolderMember = (HolderMembersForBaby2) mIntent
				.getSerializableExtra("holder_family_member");
		currentHolder = (HolderBean) mIntent
				.getSerializableExtra("current_holder");
		// Both extras are required. If either is missing, the user is sent to AddCapsuleActivity
		// and this screen closes before any view is set up.
		if (currentHolder == null || mHolderMember==null) {
			startActivity(new Intent(this, AddCapsuleActivity.class));
			finish();
			return;
		}

		// 设置标题
		int titleId = R.string.kid_add_family_member_title;
		// A positive familyNumberId marks an existing record and selects an edit title. For
		// example, type 1 with id 5 gives edit_contact, and type 1 with id 0 gives
		// kid_add_contacts_title.
		if (mHolderMember.getType() == 0) {
			titleId = mHolderMember.getFamilyNumberId() > 0 ? R.string.edit_followr_member
					: R.string.kid_add_family_member_title;
		} else {
			titleId = mHolderMember.getFamilyNumberId() > 0 ? R.string.edit_contact
					: R.string.kid_add_contacts_title;

		}
		setContentView(R.layout.act_follow_member_add, titleId, true);
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		// An existing record, with familyNumberId above 0, keeps its email read-only.
		cetEmailAddress.getEditText().setFocusable(
				mHolderMember.getFamilyNumberId()>0?false:true);
		int type = mHolderMember.getType();
		int familyNumberId = (int) mHolderMember.getFamilyNumberId();
		cetPhoneNum.setVisibility(mHolderMember.getType() == 0 ?  0 : View.VISIBLE);
		// For type 0 the avatar row is hidden whether the record is new (id 0) or existing. An
		// existing type 0 record also has its phone field disabled.
		if (type == 0 && familyNumberId > 0) {
			cetPhoneNum.setLineType(0);
			avatarLayout.setVisibility(View.GONE);
			cetPhoneNum.setEnabled(false);
		}
		if (type == 0 && familyNumberId == 0) {
			avatarLayout.setVisibility(View.GONE);
		}


		cetEmailAddress.setText(mHolderMember.getEmail());
		cetPhoneNum.setText(mHolderMember.getMobile());
		cetNickname.setText(mHolderMember.getName());
		// photoFlag indexes defAvatars, so it must lie in 0 to 6.
		GlideUtil.showImage(this, mHolderMember.getPhotoUrl(), civAvatar,
				defAvatars[mHolderMember.getPhotoFlag()]);
	}

	@Override
	public void handleTakePicture(String filePath) {
		// The path is stored on the member so it goes back with the result on Save.
		mHolderMember.setPhotoPath(filePath);
		GlideUtil.showImage(AddAndSetMember4AndroidDeviceActivity.this,
				filePath, civAvatar, R.drawable.avatar_1_1);

	}

}
