/*
 * Runs one form in three modes, chosen from the launching intent: editing a watch friend passed
 * under holder_friend, editing a member passed under holder_family_member, or adding a new member
 * when neither is present. onCreate picks the mode, sets the layout and prefills the fields. The
 * type and avatar rows open EditTypeActivity and HeadImageChooseActivity, whose answers come back
 * through onActivityResult into the type and photoFlag fields. Confirm validates the form by type
 * and mode, writes it onto the friend or member object and returns that object under the key it
 * arrived with. A current holder from DBAdapter is required, and its device type decides the label
 * shown for type 0.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.WatchFriendBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.EditTextUtils;
import com.brasavel.utils.StringUtil;

public class AddAndSetMemberActivity extends BaseActivity {
	@ViewInject(R.id.tv_type_about_member)
	private TextView mType;
	@ViewInject(R.id.et_nickname_about_member)
	private EditText mNickName;
	@ViewInject(R.id.iv_head_icon_member)
	private ImageView mHeadImage;
	@ViewInject(R.id.et_phone_number_about_member)
	private EditText mPhoneNumber;
	@ViewInject(R.id.et_email_about_member)
	private EditText mEmail;
	@ViewInject(R.id.bt_confirm_about_member)
	private Button bt_confirm;
	@ViewInject(R.id.set_type_layout_about_member)
	private FrameLayout fl_type;
	@ViewInject(R.id.set_head_layout_about_member)
	private FrameLayout fl_set_head;
	@ViewInject(R.id.type_line)
	private View type_line;
	@ViewInject(R.id.emailLayout)
	private LinearLayout emailLayout;
	@ViewInject(R.id.phoneLayout)
	private LinearLayout phoneLayout;
	/**
	 * True only in watch-friend mode. It selects which object confirm writes to and exempts that
	 * mode from the email check.
	 */
	private boolean isWatchFriendSet;
	/** 头像序号 */
	private int photoFlag;
	/** 成员类型，-1 表示未选择 */
	private int type;
	/**
	 * True only when adding. Only then does confirm copy the chosen type onto the member, so an
	 * edited member keeps its original type.
	 */
	private boolean isAdd;
	/** 可选头像 */
	private int[] HEAD_ICONS = { R.drawable.avatar_1_def,
			R.drawable.avatar_1_1, R.drawable.avatar_1_2,
			R.drawable.avatar_1_3, R.drawable.avatar_1_4,
			R.drawable.avatar_1_holder_boy, R.drawable.avatar_1_holder_girl };
	/** 请求码HeadIcon */
	public static final int HEAD_IAMGE_REQUEST_CODE = 109;
	/** 结果码HeadIcon */
	public static final int HEAD_IAMGE_RESULT_CODE = 110;
	/** 请求码type */
	public static final int TYPE_REQUEST_CODE = 111;
	/** 结果码type */
	public static final int TYPE_RESULT_CODE = 112;
	/**
	 * Extra keys used to read the picker answers in onActivityResult; a missing key reads as 0.
	 */
	public static final String BACK_TYPE = "back_type";
	public static final String BACK_IMAGE = "back_image";
	/**
	 * Type labels filled below. Index 1 labels type 1, while type 0 shows index 2 when the
	 * holder's device type has no chat and index 0 when it does.
	 */
	private String[] MEMBER_TYPE;
	private WatchFriendBean mWatchFriendBean;
	private HolderBean holder;
	private HolderMembersForBaby2 mHolderMember;

	/**
	 * 接收来自其他Activity的数据
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mIntent = this.getIntent();
		MEMBER_TYPE = new String[3];
		MEMBER_TYPE[0] = getResources().getString(R.string.member_type0);
		MEMBER_TYPE[1] = getResources().getString(R.string.member_type1);
		MEMBER_TYPE[2] = getResources().getString(R.string.member_type2);
		mHolderMember = (HolderMembersForBaby2) mIntent
				.getSerializableExtra("holder_family_member");
		mWatchFriendBean = (WatchFriendBean) mIntent
				.getSerializableExtra("holder_friend");
		holder = DBAdapter.getCurrentHolder(this);

		// finish() does not stop onCreate, so return right after this redirect.
		if (holder == null) {
			// 没有当前设备时先去添加设备
			startActivity(new Intent(this, AddCapsuleActivity.class));
			finish();
			return;
		}

		// Watch-friend mode saves only the nickname and avatar flag, so the type, email and avatar
		// rows are hidden and the phone number is shown read-only.
		if (mWatchFriendBean != null) {
			isWatchFriendSet = true;
			setContentView(R.layout.act_follow_member_modify,
					R.string.watch_friend_edit, true);
			ViewUtils.inject(this);
			fl_type.setVisibility(View.GONE);
			type_line.setVisibility(View.GONE);
			emailLayout.setVisibility(View.GONE);
			fl_set_head.setVisibility(View.GONE);
			phoneLayout.setVisibility(View.VISIBLE);
			bt_confirm.setText(R.string.member_save_update);
			mHeadImage
					.setImageResource(HEAD_ICONS[mWatchFriendBean.getPhotoFlag()]);
			this.mNickName.setText(mWatchFriendBean.getNick());
			mNickName.setSelection(mNickName.getText().length());
			mPhoneNumber.setText(mWatchFriendBean.getMobile());
			mPhoneNumber.setFocusable(false);
			// photoFlag is copied so confirm writes back the unchanged flag. type keeps its field
			// default of 0, which lets this mode pass confirm's type check and skip its mobile
			// check.
			photoFlag = mWatchFriendBean.getPhotoFlag();
		} else if (mHolderMember != null) {
			isAdd = false;
			isWatchFriendSet = false;
			setContentView(R.layout.act_follow_member_modify,
					R.string.edit_member, true);
			ViewUtils.inject(this);
			// The member's type cannot change here: the type row is made unclickable and its
			// listener is cleared below.
			type = mHolderMember.getType();
			if (mHolderMember.getType() == 0) {
				if (!App.hasChat(holder.getDevicetype()))// has_chat == 0
				{
					mType.setText(MEMBER_TYPE[2]);
				} else {
					mType.setText(MEMBER_TYPE[0]);// has_chat == 1
				}
			} else if (mHolderMember.getType() == 1) {
				mType.setText(MEMBER_TYPE[1]);
			}
			photoFlag = mHolderMember.getPhotoFlag();
			emailLayout.setVisibility(mHolderMember.getType() == 0 ? View.VISIBLE
					: View.GONE);
			phoneLayout.setVisibility(View.VISIBLE);
			mEmail.setText(mHolderMember.getEmail());
			mPhoneNumber.setText(mHolderMember.getMobile());
			fl_type.setClickable(false);
			mEmail.setFocusable(false);
			mPhoneNumber.setFocusable(true);
			bt_confirm.setText(R.string.member_save_update);
			this.mNickName.setText(mHolderMember.getName());
			mNickName.setSelection(mNickName.getText().length());
			mHeadImage.setImageResource(HEAD_ICONS[mHolderMember.getPhotoFlag()]);
			// This must come after ViewUtils.inject, since inject is what bound the @OnClick
			// handler to this row.
			fl_type.setOnClickListener(null);
		} else {
			isWatchFriendSet = false;
			photoFlag = 0;
			// A fresh member gives confirm an object to fill. type starts at -1, so confirm
			// refuses to save until a type is picked.
			mHolderMember = new HolderMembersForBaby2();
			mHolderMember.setPhotoFlag(photoFlag);
			isAdd = true;
			setContentView(R.layout.act_follow_member_modify,
					R.string.set_add_number, true);
			ViewUtils.inject(this);
			bt_confirm.setText(R.string.member_confirm_add);
			mHeadImage.setImageResource(HEAD_ICONS[photoFlag]);
			type = -1;
			emailLayout.setVisibility(View.GONE);
			phoneLayout.setVisibility(View.VISIBLE);
		}
		// The watcher is attached after the prefill above, so only later edits are truncated.
		this.mNickName.addTextChangedListener(mWatcher);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EditTextUtils.limitInput(mNickName);
		EditTextUtils.limitInput(mPhoneNumber);
	}

	/**
	 * 点击事件，从此处发送设置内容
	 */
	@OnClick({ R.id.set_type_layout_about_member,
			R.id.set_head_layout_about_member, R.id.bt_confirm_about_member,
			R.id.civ_backImage })
	public void onClick(View v) {
		// Result intent used only by the confirm branch; the picker branches build their own
		// intents.
		Intent mIntent = new Intent();
		switch (v.getId()) {
		case R.id.set_type_layout_about_member:
			Intent mTypeIntent = new Intent(AddAndSetMemberActivity.this,
					EditTypeActivity.class);
			mTypeIntent.putExtra("type", type);
			startActivityForResult(mTypeIntent, TYPE_REQUEST_CODE);
			break;
		case R.id.set_head_layout_about_member:
			Intent mHeadImageIntent = new Intent(AddAndSetMemberActivity.this,
					HeadImageChooseActivity.class);
			mHeadImageIntent.putExtra("HeadImage", photoFlag);
			startActivityForResult(mHeadImageIntent, HEAD_IAMGE_REQUEST_CODE);
			break;
		case R.id.bt_confirm_about_member:
			// Checks stop at the first failure: type still -1, empty nickname, type 1 without a
			// mobile, then type 0 without an email outside watch-friend mode. For example, a new
			// type 0 member with a nickname but no email gets the email toast.
			if (type == -1) {
				Toast.makeText(
						AddAndSetMemberActivity.this,
						getResources().getString(R.string.member_no_choose_type),
						Toast.LENGTH_SHORT).show();
			} else if (mNickName.getText() == null
					|| mNickName.getText().toString().equals("")) {
				Toast.makeText(
						AddAndSetMemberActivity.this,
						getResources().getString(R.string.member_no_nickname),
						Toast.LENGTH_SHORT).show();
			} else if (
					type == 1 && StringUtil.isEmpty(mPhoneNumber.getText().toString())) {
				Toast.makeText(
						AddAndSetMemberActivity.this,
						getResources()
								.getString(R.string.member_no_mobile),
						Toast.LENGTH_SHORT).show();
			} else if (type == 0
					&& (mEmail.getText() == null || mEmail.getText().toString()
							.equals("")) && !isWatchFriendSet){
				Toast.makeText(
						AddAndSetMemberActivity.this,
						getResources()
								.getString(R.string.add_member_email_hint),
						Toast.LENGTH_SHORT).show();
			} else {
				// Only photoFlag and the nickname are written back here; the phone field is
				// read-only in this mode.
				if (isWatchFriendSet) {
					mWatchFriendBean.setPhotoFlag(photoFlag);
					mWatchFriendBean.setNick(mNickName.getText().toString());
					mIntent.putExtra("holder_friend", mWatchFriendBean);
					AddAndSetMemberActivity.this.setResult(RESULT_OK, mIntent);

				} else {
					if (isAdd) {
						mHolderMember.setType(type);
					}
					// Mobile and email are copied even when their row is hidden, so the member
					// receives whatever text those fields hold, usually empty.
					mHolderMember.setMobile(mPhoneNumber.getText().toString());
					mHolderMember.setPhotoFlag(photoFlag);
					mHolderMember.setName(mNickName.getText().toString());
					mHolderMember.setEmail(mEmail.getText().toString());

					mIntent.putExtra("holder_family_member",
							mHolderMember);
					AddAndSetMemberActivity.this.setResult(RESULT_OK, mIntent);
				}
				finish();
			}
			break;
		}

	}

	/**
	 * 监听限定文字个数
	 */
	private TextWatcher mWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Caps the nickname at 16 characters by dropping everything past index 16. The setText
			// call re-enters this method, but the new length is 16, so nothing more is cut.
			// Example: 17 characters with the cursor at 17 become the first 16, with the cursor
			// moved to 16. A paste in the middle loses the tail, not the pasted text.
			Editable editable = mNickName.getText();
			int len = editable.length();
			if (len > 16) {
				int selEndIndex = mNickName.getSelectionEnd();
				String str = editable.toString();
				// 截取新字符串
				String newStr = str.substring(0, 16);
				mNickName.setText(newStr);
				editable = mNickName.getText();
				// 新字符串的长度
				int newLen = editable.length();
				// 旧光标位置超过字符串长度
				if (selEndIndex > newLen) {
					selEndIndex = editable.length();
				}
				// 设置新光标所在的位置
				Selection.setSelection(editable, selEndIndex);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not consulted. The pickers are told apart by HEAD_IAMGE_RESULT_CODE
		// and TYPE_RESULT_CODE, and any other result code changes nothing.
		super.onActivityResult(requestCode, resultCode, data);
		// 返回数=0
		if (resultCode == RESULT_CANCELED)
			return;
		// 监听结果码来判断是哪一个部分返回的结果
		switch (resultCode) {
		// 1,头像
		case HEAD_IAMGE_RESULT_CODE:
			photoFlag = data.getIntExtra(BACK_IMAGE, 0);
			// The returned flag indexes HEAD_ICONS, so it must lie in 0 to 6.
			mHeadImage.setImageResource(HEAD_ICONS[photoFlag]);
			break;
		// 2,类型
		case TYPE_RESULT_CODE:
			// Picking a type re-labels the type row by the same holder-dependent rule as onCreate.
			// The email row is shown only for type 0.
			type = data.getIntExtra(BACK_TYPE, 0);
			emailLayout.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
			// The phone row is shown only for type 1, which needs a mobile number.
			phoneLayout.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
			if (type == 0) {
				if (!App.hasChat(holder.getDevicetype()))// has_chat == 0
				{
					mType.setText(MEMBER_TYPE[2]);
				} else {
					mType.setText(MEMBER_TYPE[0]);// has_chat == 1
				}
			} else if (type == 1) {
				mType.setText(MEMBER_TYPE[1]);
			}
			break;
		}
	}
}
