/*
 * Shows the members following one holder and lets an admin add, edit and delete them through
 * server calls made with SWHttpApi, whose replies all arrive in onApiResult. The screen needs the
 * current_user and current_holder extras. Add and edit open other screens with
 * startActivityForResult, and onActivityResult sends the returned member to the server. The API
 * callback then updates the shared members list and refreshes FollowMemberAdapter. A tap or swipe
 * stores the chosen row in currentSelectedItem and currentSelectedPosition, and the update and
 * delete callbacks later apply to that stored row.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersForBaby2;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/** 关注成员列表 */
public class FollowMember4Gen2Activity extends BaseActivity implements View.OnClickListener {

	/**
	 * Kept so the anonymous listeners, the dialog and the inner adapter can pass this activity as
	 * a Context.
	 */
	private FollowMember4Gen2Activity act = null;
	private User currentUser = null;

	@ViewInject(R.id.listView)
	private SwipeMenuListView mListView = null;

	@ViewInject(R.id.noDataLayout)
	private View noDataLayout = null;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;

	/**
	 * holdeId comes from the holder and memberId from the current user; delete requests are sent
	 * only while memberId is not 0.
	 */
	private long holdeId = 0, memberId = 0;

	private HolderBean currentHolder = null;
	private FollowMemberAdapter mAdapter = null;

	/**
	 * Shared by the adapter and the API callbacks; a successful fetch replaces the whole list
	 * rather than merging into it.
	 */
	private List<HolderMembersForBaby2> members = new ArrayList<HolderMembersForBaby2>();

	private CustomAlertDialog deleteDialog = null;

	/**
	 * Both codes are handled in onActivityResult: an add result triggers a create call and an edit
	 * result an update call.
	 */
	private final int REQUEST_CODE_ADD_FAMILY_MEMBER = 1024;
	private final int REQUEST_CODE_EDIT_FAMILY_MEMBER = 2048;
	/**
	 * Written by a row tap or a swipe-delete and read later by the async update and delete
	 * callbacks, so those callbacks act on whichever row was chosen last.
	 */
	private HolderMembersForBaby2 currentSelectedItem;
	private int currentSelectedPosition;

	/**
	 * Indexed by a member's photo flag to give the placeholder avatar, so flags 0 through 6 map
	 * onto these seven drawables.
	 */
	public int[] HEAD_ICONS = { R.drawable.avatar_1_def,
			R.drawable.avatar_1_1, R.drawable.avatar_1_2,
			R.drawable.avatar_1_3, R.drawable.avatar_1_4,
			R.drawable.avatar_1_holder_boy, R.drawable.avatar_1_holder_girl };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		// Without a user the screen sends itself to login and returns before any layout or adapter
		// is set up.
		currentUser = (User) getIntent().getSerializableExtra("current_user");
		if (currentUser == null) {
			App.exitToLogin(act);
			return;
		}
		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		if (currentHolder == null) {
			this.finish();
			return;
		}

		// Only admins get the right-side image button, and passing this routes its clicks to
		// onClick.
		if (currentHolder.isAdmin()) {
			setContentViewWithRightImg(R.layout.act_setting_list,
					R.string.family_members, R.drawable.bg_add_security_zone,
					this, true);
		} else {
			setContentView(R.layout.act_setting_list, R.string.family_members,
					true);
		}
		// Must run after the content view is set, so the @ViewInject fields resolve against the
		// inflated layout.
		ViewUtils.inject(this);
		holdeId = currentHolder.getHolderId();
		memberId = currentUser.getId();

		// Starts the asynchronous fetch; the list arrives later in onApiResult under
		// GET_FOLLOW_MEMBER_FOR_BABY2.
		getMemberList();

		initListView();
		tvNoData.setText(getString(R.string.no_cntacts));
	}

	private void initListView() {
		mAdapter = new FollowMemberAdapter();

		// swipe
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// View type 1 marks rows whose origin is not 1, so rows with origin 1, which show
				// the admin badge, get no delete item.
				if (menu.getViewType() == 1) {
					// 创建“删除”item
					SwipeMenuItem deleteItem = new SwipeMenuItem(
							getApplicationContext());
					deleteItem.setBackground(new ColorDrawable(Color
							.parseColor("#999999")));
					deleteItem.setWidth(CommonUtils.dip2px(act, 90));
					deleteItem.setTitle(R.string.sos_number_delete);
					deleteItem.setTitleSize(20);
					deleteItem.setTitleColor(Color.WHITE);
					menu.addRightMenuItem(deleteItem);
				}
			}
		};

		mListView.setAdapter(mAdapter);

		// Non-admins see the list read-only, with no swipe menu and no item click.
		if (currentHolder.isAdmin()) {
			mListView.setMenuCreator(creator);
			mListView
					.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(int position,
								boolean isOpen, SwipeMenu menu,
								SwipeMenuItem item) {
							// Deleting from the swipe menu sends the request at once with no
							// confirmation, showing a progress spinner; the chosen position is kept so
							// the success callback can remove the same row.
							currentSelectedItem = mAdapter.getItem(position);
							if (currentSelectedItem != null) {
								currentSelectedPosition = position;
								if (memberId != 0) {
									SWHttpApi
											.deleteFollowMemberForBaby2(
													act,
													currentSelectedItem
															.getFamilyNumberId());
									ProgressHUD.showProgress(act, R.string.zzsc);
								}
							}
							return false;
						}
					});
			mListView.setOnItemClickListener(mAdapter);
		}
	}

	/**
	 * Sends the list request for this holder and shows a spinner, which the success callback
	 * dismisses.
	 */
	private void getMemberList() {
		SWHttpApi.getFollowMemberForBaby2(this, holdeId);
		ProgressHUD.showProgress(this, R.string.member_list_getting);
	}

	/**
	 * Built once and reused; confirming sends a delete for currentSelectedItem, then closes the
	 * dialog and shows the deleting spinner.
	 */
	private void showDeleteDialog() {
		if (deleteDialog == null) {
			deleteDialog = new CustomAlertDialog(this) {

				@Override
				public void onRightBtnClick() {
					if (memberId != 0) {
						SWHttpApi.deleteFollowMemberForBaby2(act,
								currentSelectedItem.getFamilyNumberId());
					}
					deleteDialog.dismiss();
					ProgressHUD.showProgress(act, R.string.zzsc);
				}
			};
			deleteDialog.setCusTitle(R.string.member_delete_nofity)
					.setMsg(R.string.member_delete_content)
					.setLeftBtnText(R.string.cancel)
					.setRightBtnText(R.string.ok);
		}
		deleteDialog.show();
	}

	class FollowMemberAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		/**
		 * Must match getItemViewType, which returns only 0 or 1, so the list keeps separate
		 * recycled rows for each type.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			// For example, a member with origin 1 gives type 0, while any other origin, or a
			// position past the end, gives type 1.
			HolderMembersForBaby2 member = getItem(position);
			if (member != null && member.getOrigin() == 1) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public int getCount() {
			return members == null ? 0 : members.size();
		}

		@Override
		public HolderMembersForBaby2 getItem(int position) {
			// Returns null instead of throwing when the position is past the end, which lets
			// callers skip stale positions.
			return members == null || position >= members.size() ? null
					: members.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// A fresh row is inflated only when there is none to recycle, and its child views are
			// cached in the tag for reuse.
			if (convertView == null) {
				convertView = LayoutInflater.from(act).inflate(
						R.layout.listitem_follow_member, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.sign = (TextView) convertView
						.findViewById(R.id.item_phone);
				holder.admin = (TextView) convertView
						.findViewById(R.id.tv_admin);
				holder.head = (ImageView) convertView
						.findViewById(R.id.user_head_image);
				holder.location = (ImageView) convertView
						.findViewById(R.id.iv_location_icon);
				holder.chat = (ImageView) convertView
						.findViewById(R.id.iv_chat_icon);
				holder.call = (ImageView) convertView
						.findViewById(R.id.iv_call_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HolderMembersForBaby2 holderMember = members.get(position);
			holder.name.setText(holderMember.getName());
			// A type 1 member shows a mobile number; any other type shows the email after passing
			// it through respaceJtoA.
			holder.sign.setText(holderMember.getType() == 1 ? holderMember
					.getMobile() : CommonUtils.respaceJtoA(holderMember
					.getEmail()));
			if (holderMember.getOrigin() == 1) {
				holder.admin.setVisibility(View.VISIBLE);
			} else {
				holder.admin.setVisibility(View.GONE);
			}
			GlideUtil.showImage(act, holderMember.getPhotoUrl(), holder.head,
					HEAD_ICONS[holderMember.getPhotoFlag()]);

			holder.call.setVisibility(View.VISIBLE);
			// The location icon is shown only for type 0 members; the call icon is always shown.
			holder.location.setVisibility(holderMember.getType() == 0 ? View.VISIBLE
					: View.GONE);
			// With a holder set, the chat icon shows only for a type 0 member whose holder device
			// type passes App.hasChat.
			if (currentHolder != null
					&& (!(holderMember.getType() == 0 && App
							.hasChat(currentHolder.getDevicetype())))) {
				holder.chat.setVisibility(View.GONE);
			} else {
				holder.chat.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Android-type holders open the Android member editor and also get the holder passed
			// along; other holders open the general editor with just the member.
			currentSelectedItem = mAdapter.getItem(position);
			if (currentSelectedItem != null) {
				currentSelectedPosition = position;
				if (currentHolder != null
						&& App.isAndroidDevice(currentHolder.getDevicetype())) {
					Intent intent = new Intent(act,
							AddAndSetMember4AndroidDeviceActivity.class);
					intent.putExtra("holder_family_member",
							currentSelectedItem);
					intent.putExtra("current_holder", currentHolder);
					startActivityForResult(intent,
							REQUEST_CODE_EDIT_FAMILY_MEMBER);
				} else {
					Intent intent = new Intent(act,
							AddAndSetMemberActivity.class);
					intent.putExtra("holder_family_member",
							currentSelectedItem);
					startActivityForResult(intent,
							REQUEST_CODE_EDIT_FAMILY_MEMBER);
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (getCount() == 0) {
				noDataLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				noDataLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}

		class ViewHolder {
			public TextView name = null;
			public TextView admin = null;
			public ImageView head = null;
			public TextView sign = null;
			public ImageView location;
			public ImageView chat;
			public ImageView call;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the title bar's right button is handled; Android-type holders first choose a
		// follower type.
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			// 新增家庭成员
			if (currentHolder != null
					&& App.isAndroidDevice(currentHolder.getDevicetype())) {
				Intent intent = new Intent(this, FollowerTypeActivity.class);
				intent.putExtra("current_holder", currentHolder);
				startActivityForResult(intent, REQUEST_CODE_ADD_FAMILY_MEMBER);
			} else {
				Intent intent = new Intent(this, AddAndSetMemberActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ADD_FAMILY_MEMBER);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; on RESULT_OK, data is read without a null check.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ADD_FAMILY_MEMBER: {
				HolderMembersForBaby2 newMember = (HolderMembersForBaby2) data
						.getSerializableExtra("holder_family_member");
				// The success callback refetches the whole list rather than inserting the new
				// member locally.
				SWHttpApi.addFollowMemberForBaby2(this, holdeId, newMember);
				ProgressHUD.showProgress(this, R.string.loading);
			}
				break;
			case REQUEST_CODE_EDIT_FAMILY_MEMBER: {
				HolderMembersForBaby2 newMember = (HolderMembersForBaby2) data
						.getSerializableExtra("holder_family_member");
					// Sends the edited member together with the holder id and the current user's
					// id.
					SWHttpApi.updateFollowMemberForBaby2(this, holdeId, memberId, newMember);
				ProgressHUD.showProgress(this, R.string.loading);
			}
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onApiResult(boolean isSuccess, String statusCode, ApiEnum api,
			ReturnBean<?> result, Object data) {
		// Callbacks that arrive while finishing, or on a screen that never got a holder, are
		// dropped.
		if (!isFinishing() && currentHolder != null) {
			if (isSuccess) {
				// Every success dismisses the spinner first, so the refetch after an add runs
				// without one.
				ProgressHUD.dismissProgress(this);
				switch (api) {
				case GET_FOLLOW_MEMBER_FOR_BABY2: {
					// The server's list replaces members wholesale, through an unchecked cast of
					// the result object.
					members = (List<HolderMembersForBaby2>) result.getObject();
					mAdapter.notifyDataSetChanged();
				}
					break;
				case UPDATE_FOLLOW_MEMBER_FOR_BABY2: {
					if (currentSelectedItem == null) {
						return;
					}
					// Puts the object passed back with the response into the stored position, so
					// the edited row changes in place.
					members.set(currentSelectedPosition, (HolderMembersForBaby2) data);
					mAdapter.notifyDataSetChanged();
				}
					break;
				case ADD_FOLLOW_MEMBER_FOR_BABY2: {
					SWHttpApi.getFollowMemberForBaby2(this, holdeId);
				}
					break;
				case DELETE_FOLLOW_MEMBER_FOR_BABY2: {
					if (currentSelectedItem == null) {
						return;
					}
					// Removes by the stored position; for example, deleting position 2 of five
					// rows leaves four, and the later rows move up one place.
					members.remove(currentSelectedPosition);
					mAdapter.notifyDataSetChanged();
				}
					break;
				default:
					break;
				}
			} else {
				// A failed delete shows a fixed failure string, a failed add shows the server
				// status code, and any other failure shows a generic network error.
				if (api == ApiEnum.DELETE_FOLLOW_MEMBER_FOR_BABY2) {
					ProgressHUD.dismissProgress(this, false, R.string.scsb);
				} else if (api == ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2) {
					ProgressHUD.dismissProgress(this, false, statusCode);
				} else {
					ProgressHUD.dismissProgress(this, false,
							R.string.unknown_network_error);
				}
			}
		}
	}
}
