/*
 * Shows the people who follow one holder in a swipe list, loaded from the server by holder id.
 * onCreate checks the intent extras, picks the header layout and requests the members; onApiResult
 * passes the reply to updateDataSource, which fills the shared members list or shows the empty
 * view. For admin holders, a header button opens the invite screen and triggers a reload on
 * return, and swiping a non-admin row offers a delete that is confirmed in a dialog before
 * admincancelAttention is called. The selected item and its position are stored when the menu is
 * clicked, then read by the dialog and by the delete result handler.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderMembersDto;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FollowMember4Gen1Activity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Injected by ViewUtils.inject in onCreate, so these views are null until that call has run.
	 */
	@ViewInject(R.id.listView)
	private SwipeMenuListView mListView;
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;

	private FollowMemberAdapter mAdapter = null;
	/**
	 * Backing list read directly by the adapter; updateDataSource replaces its contents and a
	 * successful delete removes one entry.
	 */
	private List<HolderMembersDto> members = new ArrayList<HolderMembersDto>();
	private FollowMember4Gen1Activity act;
	private HolderBean currentHolder;
	private User currentUser;
	/**
	 * Set in the swipe menu click, read by the dialog button, and cleared once the delete
	 * succeeds.
	 */
	private HolderMembersDto currentSelectedItem;
	private int currentSeletedItemPosition;
	private CustomAlertDialog deleteDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		currentUser = (User) getIntent().getSerializableExtra("current_user");
		// Returning here leaves currentHolder null, which makes onActivityResult and onApiResult
		// return at once.
		if (currentUser == null) {
			App.exitToLogin(act);
			return;
		}
		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		if (currentHolder == null) {
			finish();
			return;
		}
		// Only admins get the right header image, with this activity as its click listener, which
		// leads to onClick and the invite screen.
		if (currentHolder.isAdmin()) {
			setContentViewWithRightImg(
					R.layout.act_setting_list,
					R.string.family_members,
					R.drawable.bg_add_security_zone,
					this, true);
		} else {
			setContentView(R.layout.act_setting_list,
					R.string.family_members, true);
		}
		// Must follow setContentView so the annotated views can be found in the inflated layout;
		// initListView then uses mListView.
		ViewUtils.inject(this);
		// The reply reaches onApiResult, which fills the adapter.
		SWHttpApi
				.getFollowMember(this, String.valueOf(currentHolder.getHolderId()));
		initListView();
		tvNoData.setText(getString(R.string.no_cntacts));
	}

	private void initListView() {
		mAdapter = new FollowMemberAdapter();
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Type 1 is every row that is not an admin, per getItemViewType, so admin rows
				// (type 0) get an empty menu and cannot be deleted.
				if (menu.getViewType() == 1) {
					SwipeMenuItem item2 = new SwipeMenuItem(
							getApplicationContext());
					item2.setBackground(new ColorDrawable(Color
							.parseColor("#999999")));
					// The 90 dp width is converted to pixels for the current screen density.
					item2.setWidth(CommonUtils.dip2px(act, 90));
					item2.setTitle(R.string.sos_number_delete);
					item2.setTitleSize(20);
					item2.setTitleColor(0xffffffff);
					menu.addRightMenuItem(item2);
				}
			}
		};
		mListView.setAdapter(mAdapter);
		// Non-admins get neither the menu creator nor the click listener, so they have no way to
		// delete.
		if (currentHolder.isAdmin()) {
			mListView.setMenuCreator(creator);
			mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position,
						boolean isFromRightMenuItem, SwipeMenu menu,
						SwipeMenuItem item) {
					// getItem returns null for a position past the end, which the check below
					// skips.
					currentSelectedItem = mAdapter.getItem(position);
					if (currentSelectedItem != null) {
						currentSeletedItemPosition = position;
						showDeleteDialog(currentSelectedItem.getMobile(),
								currentSelectedItem.getNickName());
					}
					return false;
				}

			});
		}
	}

	private void showDeleteDialog(String one, String two) {
		// Built once and reused, and the button reads the fields at click time, so it always acts
		// on the most recently selected member.
		if (deleteDialog == null) {
			deleteDialog = new CustomAlertDialog(this) {
				@Override
				public void onRightBtnClick() {
					SWHttpApi.admincancelAttention(act, currentHolder.getHolderId(), currentSelectedItem
							.getMobile(), currentUser.getId());
					deleteDialog.dismiss();
				};
			};
		}
		// The parameter two is overwritten with the full message, formatted from the mobile number
		// and the nickname.
		two = String.format(getString(R.string.member_cancel_attention),
				CommonUtils.respaceJtoA(one), two);
		deleteDialog.setCusTitle(R.string.cancel_focused).setMsg(two)
				.setLeftBtnText(R.string.cancel)
				.setRightBtnText(R.string.sos_number_delete);
		deleteDialog.show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Request code 2 must match the check in onActivityResult.
		if (id == R.id.act_abs_btn_right) {
			startActivityForResult(new Intent(this,
					InviteFollowActivity.class), 2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Guards activities whose onCreate returned early before a holder was set.
		if (currentHolder == null) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Reloads the list only when the invite screen returned RESULT_OK.
			if (requestCode == 2) {
				SWHttpApi.getFollowMember(this,
						String.valueOf(currentHolder.getHolderId()));
			}
		}
	}

	@Override
	public void onStart(ApiEnum api, Object reqParams) {
		// The delete call shows a canceling message; every other call shows the generic loading
		// text.
		switch (api) {
		case DEL_ATTENTION:
			ProgressHUD.showProgress(this, R.string.canceling);
			break;
		default:
			ProgressHUD.showProgress(this, R.string.loading);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onApiResult(boolean result, String resultMsg, ApiEnum api,
			ReturnBean<?> retObject, Object reqParams) {
		// Drops callbacks that arrive while the activity is finishing or after setup was aborted.
		if (isFinishing() || currentHolder == null) {
			return;
		}
		if (result) {
			ProgressHUD.dismissProgress(this);
			if (api == ApiEnum.DEL_ATTENTION) {
				// Clearing the item before removing means a repeated callback finds null and
				// removes no second row; the row is removed by the position stored at click time.
				if (currentSelectedItem != null) {
					currentSelectedItem = null;
					members.remove(currentSeletedItemPosition);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// Any successful call other than DEL_ATTENTION is treated as a member list.
				mAdapter.updateDataSource((List<HolderMembersDto>) retObject
						.getObject());
			}
		} else {
			if (api == ApiEnum.DEL_ATTENTION) {
				ProgressHUD.dismissProgress(this, false, R.string.scsb);
			} else {
				ProgressHUD.dismissProgress(this, false,
						R.string.unknown_network_error);
			}
		}
	}

	/**
	 * Inner class, so it reads and writes the activity's members list and views directly.
	 */
	public class FollowMemberAdapter extends BaseAdapter {

		@SuppressWarnings("unchecked")
		public void updateDataSource(List<HolderMembersDto> members) {
			// A null or empty reply leaves the list cleared, shows the no-data layout and hides
			// the list.
			FollowMember4Gen1Activity.this.members.clear();
			if (members == null || members.isEmpty()) {
				noDataLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				noDataLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				FollowMember4Gen1Activity.this.members
						.addAll((Collection<? extends HolderMembersDto>) members);
				notifyDataSetChanged();
			}

		}

		@Override
		public int getViewTypeCount() {
			// The two types match the menu creator: 0 for admins and 1 for everyone else,
			// including a null item.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			HolderMembersDto member = getItem(position);
			if (member != null) {
				if (member.isAdmin())
					return 0;
			}
			return 1;
		}

		@Override
		public int getCount() {
			return members != null ? members.size() : 0;
		}

		@Override
		public HolderMembersDto getItem(int position) {
			return (members != null && position < members.size()) ? members
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(act).inflate(
						R.layout.listitem_follow_member, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.item_name);
				holder.sign = (TextView) convertView
						.findViewById(R.id.item_phone);
				holder.relation = (ImageView) convertView
						.findViewById(R.id.iv_relation_icon);
				holder.head = (ImageView) convertView
						.findViewById(R.id.user_head_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Uses the list directly rather than getItem, so the position must be within range.
			HolderMembersDto member = members.get(position);
			holder.name.setText(member.getNickName());
			holder.sign.setText(CommonUtils.respaceJtoA(member.getMobile()));
			holder.relation.setVisibility(View.VISIBLE);
			if (member.isAdmin())
				holder.relation.setImageResource(R.drawable.icon_admin);
			else
				holder.relation.setImageResource(R.drawable.sos_attention);
			// The relation string becomes an icon index, capped at 4; for example "7" gives 4, and
			// the last argument of toInt is the fallback value.
			int index = StringUtil.toInt(member.getRelation(), 4);
			index = index > 4 ? 4 : index;
			holder.head.setImageResource(RelationActivity.HEAD_ICONS[index]);
			return convertView;
		}

		class ViewHolder {
			TextView name = null;
			ImageView head = null;
			TextView sign = null;
			ImageView relation;
		}
	}

}
