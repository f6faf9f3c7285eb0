/*
 * Shows the family members of the holder passed in as "current_holder": the list is loaded from
 * the server, and members are added, edited, deleted or given an SOS slot, with every response
 * handled in onApiResult. Admins (getIsAdmin() == 1) get an add button in the title bar,
 * swipe-to-delete on rows whose origin is not 1, tap to edit and long-press to pick SOS slot 1 or
 * 2, while other users can only view the list. Each tap, swipe or long-press stores
 * currentSelectedItem and currentSelectedPosition, and the dialog or server response that follows
 * reads them. Add and SOS changes reload the whole list, while edit and delete change the local
 * list in place.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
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
import com.lidroid.xutils.util.LogUtils;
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
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class FollowMemberAndFamilyNumberActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Its holder id keys every server request; if it is null, onCreate closes the screen and
	 * onApiResult ignores responses.
	 */
	private HolderBean currentHolder = null;
	private FollowMemberAndFamilyNumberActivity act;
	private User currentUser;
	private MemberAdapter mAdapter = null;
	/**
	 * The GET response replaces this field with a new list, so the adapter reads the field each
	 * time rather than keeping a reference. It starts empty, so the adapter reports zero rows
	 * until the first response.
	 */
	private List<HolderMembersForBaby2> membersList = new ArrayList<HolderMembersForBaby2>();
	@ViewInject(R.id.listView)
	private SwipeMenuListView mListView;
	/**
	 * The two request codes tell onActivityResult whether a returned member is new or edited.
	 */
	private final int REQUEST_CODE_ADD_FAMILY_MEMBER = 1024;
	private final int REQUEST_CODE_EDIT_FAMILY_MEMBER = 2048;
	/**
	 * Index into membersList of the row last selected, or -1 before any selection; the delete and
	 * update branches of onApiResult use it.
	 */
	private int currentSelectedPosition = -1;
	private HolderMembersForBaby2 currentSelectedItem;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;
	/**
	 * Indexed directly by the member's photo flag: flag 0 is the default avatar, flags 1 to 4 are
	 * the numbered avatars, 5 is the boy and 6 is the girl. A flag outside 0..6 would throw in
	 * getView.
	 */
	public int[] HEAD_ICONS = new int[] { R.drawable.avatar_1_def, R.drawable.avatar_1_1, R.drawable.avatar_1_2,
			R.drawable.avatar_1_3, R.drawable.avatar_1_4, R.drawable.avatar_1_holder_boy,
			R.drawable.avatar_1_holder_girl };
	/**
	 * Built once in initListView and shown on long-press, so the user can put currentSelectedItem
	 * into SOS slot 1 or 2.
	 */
	private Dialog setNumberDialog;
	private CustomAlertDialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		currentUser = App.getUser(act);
		currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
		// Every request needs both values, so without them the screen closes before any layout is
		// set.
		if (currentUser == null || currentHolder == null) {
			finish();
			return;
		}
		// Only admins get the right-hand title image, and this activity is passed as its click
		// listener.
		if (currentHolder.getIsAdmin() == 1) {
			setContentViewWithRightImg(R.layout.act_setting_list, R.string.family_members,
					R.drawable.bg_add_security_zone, this, true);
		} else {
			setContentView(R.layout.act_setting_list, R.string.family_members, true);
		}
		// Injection has to run before initListView and the tvNoData line, because both use the
		// injected views.
		ViewUtils.inject(this);
		// The request goes out before the adapter exists; its response comes back later through
		// onApiResult, which uses mAdapter.
		getMemberList();
		initListView();
		tvNoData.setText(getString(R.string.no_cntacts));
	}

	private void initListView() {
		// Both SOS buttons send their clicks to onClick.
		setNumberDialog = new Dialog(this, R.style.dw_dialog);
		setNumberDialog.setContentView(R.layout.dialog_sos_set);
		setNumberDialog.findViewById(R.id.btn_set_sos1).setOnClickListener(this);
		setNumberDialog.findViewById(R.id.btn_set_sos2).setOnClickListener(this);
		mAdapter = new MemberAdapter();
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Only view type 1 (members whose origin is not 1, see getItemViewType) get the
				// delete item, so origin-1 rows cannot be swiped away.
				if (menu.getViewType() == 1) {
					// create "delete" item
					SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.parseColor("#999999")));
					// 90dp is converted to pixels for the screen density.
					deleteItem.setWidth(CommonUtils.dip2px(act, 90));
					// set item title
					deleteItem.setTitle(R.string.sos_number_delete);
					// set item title fontsize
					deleteItem.setTitleSize(20);
					// set item title font color
					deleteItem.setTitleColor(Color.WHITE);
					// add to menu
					menu.addRightMenuItem(deleteItem);
				}

			}
		};
		mListView.setAdapter(mAdapter);
		// Non-admins get no swipe menu and no click listeners, so the list is read-only for them.
		if (currentHolder.getIsAdmin() == 1) {
			mListView.setMenuCreator(creator);
			mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, boolean group, SwipeMenu menu, SwipeMenuItem item) {
					// getItem returns null past the end of the list, and then the swipe does
					// nothing.
					currentSelectedItem = (HolderMembersForBaby2) mAdapter.getItem(position);
					if (currentSelectedItem != null) {
						currentSelectedPosition = position;
						showDeleteDialog();
					}
					return false;
				}
			});
			mListView.setOnItemClickListener(mAdapter);
			mListView.setOnItemLongClickListener(mAdapter);
		}
	}

	private void getMemberList() {
		// The progress indicator stays up until onApiResult dismisses it, either on success or
		// with an error message.
		SWHttpApi.getFollowMemberForBaby2(this, currentHolder.getHolderId());
		ProgressHUD.showProgress(this, R.string.member_list_getting);
	}

	class MemberAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener,
			AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			if (membersList != null) {
				return membersList.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// A position past the end returns null instead of throwing; negative positions are not
			// checked.
			if (membersList != null && position < membersList.size()) {
				return membersList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0: member with origin 1 (no swipe menu)
			// Type 1: other members (swipe to delete)
			HolderMembersForBaby2 holderMember = (HolderMembersForBaby2) getItem(position);
			if (holderMember != null && holderMember.getOrigin() == 1) {
				return 0;
			} else {
				return 1;
			}
		}

		/**
		 * This must match the two values getItemViewType returns (0 and 1), so that recycled rows
		 * are only reused for rows of the same type.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Passing the parent with attach=false takes the layout params from the list
				// without adding the row to it twice.
				convertView = LayoutInflater.from(act).inflate(R.layout.listitem_follow_member, parent, false);
			}
			// The ViewHolder stored in the tag lets a recycled row skip its findViewById lookups.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.item_name);
				holder.sign = (TextView) convertView.findViewById(R.id.item_phone);
				holder.admin = (TextView) convertView.findViewById(R.id.tv_admin);
				holder.family = (ImageView) convertView.findViewById(R.id.ivSOSContact);
				holder.head = (ImageView) convertView.findViewById(R.id.user_head_image);
				holder.location = (ImageView) convertView.findViewById(R.id.iv_location_icon);
				holder.chat = (ImageView) convertView.findViewById(R.id.iv_chat_icon);
				holder.call = (ImageView) convertView.findViewById(R.id.iv_call_icon);
				convertView.setTag(holder);
			}
			HolderMembersForBaby2 friend = membersList.get(position);
			holder.name.setText(friend.getName());
			holder.sign.setText(CommonUtils.respaceJtoA(friend.getMobile()));
			// The same origin-1 test that selects view type 0 also shows the admin label.
			if (friend.getOrigin() == 1) {
				holder.admin.setVisibility(View.VISIBLE);
			} else {
				holder.admin.setVisibility(View.GONE);
			}
			// Comparing with the constant first means a null sort simply hides the badge; "1" and
			// "2" show the first or second family-number badge.
			if ("1".equals(friend.getSort())) {
				holder.family.setVisibility(View.VISIBLE);
				holder.family.setImageResource(R.drawable.bg_family_number1);
			} else if ("2".equals(friend.getSort())) {
				holder.family.setVisibility(View.VISIBLE);
				holder.family.setImageResource(R.drawable.bg_family_number2);
			} else {
				holder.family.setVisibility(View.GONE);
			}

			holder.head.setImageResource(HEAD_ICONS[friend.getPhotoFlag()]);
			holder.call.setVisibility(View.VISIBLE);
			// The location icon shows only for type 0 members; the call icon always shows and the
			// chat icon is always hidden.
			holder.location.setVisibility(friend.getType() == 0 ? View.VISIBLE : View.GONE);
			holder.chat.setVisibility(View.GONE);

			return convertView;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			LogUtils.e("onItemLongClick->" + position);
			// Returning true consumes the long-press, so onItemClick does not also open the edit
			// screen.
			currentSelectedItem = (HolderMembersForBaby2) getItem(position);
			if (currentSelectedItem != null) {
				currentSelectedPosition = position;
				setNumberDialog.show();
			}
			return true;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogUtils.e("onItemClick->" + position);
			// The selected row goes to the edit screen, and the edited member comes back in
			// onActivityResult under REQUEST_CODE_EDIT_FAMILY_MEMBER.
			currentSelectedItem = membersList.get(position);
			if (currentSelectedItem != null) {
				currentSelectedPosition = position;
				Intent intent = new Intent(act, AddAndSetMemberActivity.class);
				intent.putExtra("holder_family_member", currentSelectedItem);
				startActivityForResult(intent, REQUEST_CODE_EDIT_FAMILY_MEMBER);
			}
		}

		class ViewHolder {
			public TextView name = null;
			public ImageView head = null;
			public TextView admin;
			public TextView sign = null;
			public ImageView location;
			public ImageView family;
			public ImageView chat;
			public ImageView call;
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
	}

	private void showDeleteDialog() {
		// The dialog is created once and reused. onRightBtnClick reads currentSelectedPosition
		// when it is clicked, so it deletes the row selected most recently.
		if (deleteDialog == null) {
			deleteDialog = new CustomAlertDialog(this) {
				@Override
				public void onRightBtnClick() {
					// The row leaves the local list only when DELETE_FOLLOW_MEMBER_FOR_BABY2
					// succeeds in onApiResult.
					SWHttpApi.deleteFollowMemberForBaby2(act,
							membersList.get(currentSelectedPosition).getFamilyNumberId());
					deleteDialog.dismiss();
					ProgressHUD.showProgress(act, R.string.zzsc);
				}
			};
			deleteDialog.setCusTitle(R.string.member_delete_nofity).setMsg(R.string.member_delete_content)
					.setLeftBtnText(R.string.cancel).setRightBtnText(R.string.ok);
		}
		deleteDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			startActivityForResult(new Intent(this, AddAndSetMemberActivity.class), REQUEST_CODE_ADD_FAMILY_MEMBER);
			break;
		case R.id.btn_set_sos1:
			// currentSelectedItem was set by the long-press that opened this dialog.
			SWHttpApi.setSOSNumberIndex(act, currentSelectedItem.getFamilyNumberId(), 1, "");
			setNumberDialog.dismiss();
			break;
		case R.id.btn_set_sos2:
			SWHttpApi.setSOSNumberIndex(act, currentSelectedItem.getFamilyNumberId(), 2, "");
			setNumberDialog.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Child screens that are cancelled or return any other result code change nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ADD_FAMILY_MEMBER:
				// The child screen returns the member under the same key this screen uses to send
				// one.
				HolderMembersForBaby2 memberAdd = (HolderMembersForBaby2) data
						.getSerializableExtra("holder_family_member");
				SWHttpApi.addFollowMemberForBaby2(this, currentHolder.getHolderId(), memberAdd);
				ProgressHUD.showProgress(this, R.string.loading);
				break;
			case REQUEST_CODE_EDIT_FAMILY_MEMBER:
				HolderMembersForBaby2 memberEdit = (HolderMembersForBaby2) data
						.getSerializableExtra("holder_family_member");
				SWHttpApi.updateFollowMemberForBaby2(this, currentHolder.getHolderId(), currentUser.getId(), memberEdit);
				ProgressHUD.showProgress(this, R.string.loading);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onApiResult(boolean result, String message, ApiEnum caseCode, ReturnBean<?> returnBean, Object obj) {
		// Responses that arrive while the activity is finishing are dropped, so they do not touch
		// views that are going away.
		if (isFinishing() || currentHolder == null) {
			return;
		}
		if (result) {
			ProgressHUD.dismissProgress(this);
			switch (caseCode) {
			case GET_FOLLOW_MEMBER_FOR_BABY2:
				// The new list replaces the old one. If the object is null, getCount gives 0 and
				// the empty-state layout shows.
				membersList = (List<HolderMembersForBaby2>) returnBean.getObject();
				mAdapter.notifyDataSetChanged();
				break;
			case ADD_FOLLOW_MEMBER_FOR_BABY2:
				// The local list is not patched; a fresh GET reloads it, and that response lands
				// in the case above.
				SWHttpApi.getFollowMemberForBaby2(this, currentHolder.getHolderId());
				break;
			case UPDATE_FOLLOW_MEMBER_FOR_BABY2:
				// The edited row is replaced at the position stored when it was clicked; -1 (no
				// selection, e.g. after the screen was recreated) leaves the list as it is.
				if (currentSelectedPosition > -1) {
					membersList.set(currentSelectedPosition, (HolderMembersForBaby2) obj);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case DELETE_FOLLOW_MEMBER_FOR_BABY2:
				// The row is removed at the position stored when it was swiped, so the list order
				// must not have changed since then.
				membersList.remove(currentSelectedPosition);
				mAdapter.notifyDataSetChanged();
				break;
			case SET_SOSNUMBERINDEX:
				// Reloading updates the slot badges, which getView draws from each member's sort
				// value.
				SWHttpApi.getFollowMemberForBaby2(this, currentHolder.getHolderId());
				break;
			default:
				break;
			}
		} else {
			// A failed delete shows a fixed message, a failed add shows the server's message, and
			// any other failure shows a generic network error.
			if (caseCode == ApiEnum.DELETE_FOLLOW_MEMBER_FOR_BABY2) {
				ProgressHUD.dismissProgress(this, false, R.string.scsb);
			} else if (caseCode == ApiEnum.ADD_FOLLOW_MEMBER_FOR_BABY2) {
				ProgressHUD.dismissProgress(this, false, message);
			} else {
				ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
			}
		}
	}
}
