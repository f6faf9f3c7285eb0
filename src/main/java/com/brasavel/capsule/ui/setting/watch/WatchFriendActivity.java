/*
 * Shows a watch holder's friends in a swipe list, loads them from the server through SWHttpApi and
 * lets admins edit or delete them. onCreate reads the user and holder from the intent, sends the
 * list request, then sets up the list and the delete dialog. A swipe or a tap first stores the
 * chosen row and its position. After a delete is confirmed, or an edit screen returns, the
 * matching request is sent. onApiResult then uses the stored position to replace or remove that
 * row, and the adapter's notifyDataSetChanged switches between the list and the empty-state
 * layout.
 */
package com.brasavel.capsule.ui.setting.watch;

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
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.bean.WatchFriendBean;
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

public class WatchFriendActivity extends BaseActivity {
	private long holdeId = 0;
	private long memberId = 0;
	private WatchFriendActivity act;
	private HolderBean currentHolder;
	private User currentUser;
	private FriendAdapter mAdapter = null;
	private List<WatchFriendBean> friendsList = new ArrayList<WatchFriendBean>();
	private final int REQUEST_CODE_EDIT_FRIEND = 1024;
	/**
	 * Default avatars, indexed by each friend's getPhotoFlag() in getView, so a flag must fall in
	 * 0..6; onCreate swaps in a second set of seven for BabyK7 devices.
	 */
	public int[] HEAD_ICONS = { R.drawable.avatar_1_def, R.drawable.avatar_1_1, R.drawable.avatar_1_2,
			R.drawable.avatar_1_3, R.drawable.avatar_1_4, R.drawable.avatar_1_holder_boy,
			R.drawable.avatar_1_holder_girl };
	private CustomAlertDialog deleteDialog;
	@ViewInject(R.id.listView)
	private SwipeMenuListView mListView;
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;

	/**
	 * Row chosen by the last tap or swipe, with its position; -1 means none, and both are cleared
	 * after a successful update or delete.
	 */
	private WatchFriendBean currentSelectedItem;
	private int currentSeletedItemPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting_list, R.string.watch_friend, true);
		ViewUtils.inject(this);
		act = this;

		// A missing user sends the app to login and a missing holder just closes the screen; each
		// returns at once so nothing below touches the null.
		if ((currentUser = (User) getIntent().getSerializableExtra("current_user")) == null) {
			App.exitToLogin(this);
			return;
		}

		if ((currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder")) == null) {
			finish();
			return;
		}
		holdeId = currentHolder.getHolderId();
		memberId = currentUser.getId();
		if (App.isBabyK7(currentHolder.getDevicetype())) {
			HEAD_ICONS = new int[] { R.drawable.avatar_2_def, R.drawable.avatar_2_1, R.drawable.avatar_2_2,
					R.drawable.avatar_2_3, R.drawable.avatar_2_4, R.drawable.avatar_2_holder_boy,
					R.drawable.avatar_2_holder_girl };
		}

		getWatchFriendList();
		initListView();
		initDialog();
		tvNoData.setText(getString(R.string.no_friend));
	}

	private void initListView() {
		mAdapter = new FriendAdapter();
		// Builds one grey, 90dp-wide delete button on the right of every row; it is attached only
		// for admins below.
		SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem item3 = new SwipeMenuItem(getApplicationContext());
				item3.setBackground(new ColorDrawable(Color.parseColor("#999999")));
				item3.setWidth(CommonUtils.dip2px(act, 90f));
				item3.setTitle(R.string.sos_number_delete);
				item3.setTitleSize(20);
				item3.setTitleColor(Color.WHITE);
				menu.addRightMenuItem(item3);
			}
		};
		mListView.setAdapter(mAdapter);
		// only admins may swipe to delete or tap to edit a friend
		if (currentHolder.isAdmin()) {
			mListView.setMenuCreator(menuCreator);
			mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, boolean isRight, SwipeMenu menu, SwipeMenuItem item) {
					// Storing the item and position before showing the dialog matters: the
					// dialog's confirm button reads currentSelectedItem, and onApiResult removes
					// the row at this position.
					currentSelectedItem = mAdapter.getItem(position);
					if (currentSelectedItem != null) {
						currentSeletedItemPosition = position;
						deleteDialog.show();
					}
					return false;
				}
			});

			// The adapter doubles as the row click listener, so a tap opens the edit screen only
			// for admins.
			mListView.setOnItemClickListener(mAdapter);
		}

	}

	private void getWatchFriendList() {
		SWHttpApi.getWatchFriendList(this, holdeId, memberId, 1);
		ProgressHUD.showProgress(this, R.string.watch_friend_list_getting);
	}

	private void initDialog() {
		deleteDialog = new CustomAlertDialog(this) {
			@Override
			public void onRightBtnClick() {
				// Nothing is sent if no row was chosen.
				if (currentSelectedItem == null)
					return;
				// A friend is deleted by its pair of IM user ID and IM friend ID, not by list
				// position.
				SWHttpApi.deleteWatchFriend(act, currentSelectedItem.getImUserID(), currentSelectedItem.getImFriendID());
				deleteDialog.dismiss();
				ProgressHUD.showProgress(act, R.string.zzsc);
			}
		};
		deleteDialog.setCusTitle(R.string.watch_friend_delete_nofity).setMsg(R.string.watch_friend_delete_content)
				.setLeftBtnText(R.string.cancel).setRightBtnText(R.string.ok);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an edit screen that finished with RESULT_OK sends an update, built from the bean it
		// put back under "holder_friend".
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_EDIT_FRIEND) {
			SWHttpApi.updateWatchFriend(this, (WatchFriendBean) data.getSerializableExtra("holder_friend"));
			ProgressHUD.showProgress(act, R.string.loading);
		}
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void onApiResult(boolean isSuccess, String errMsg, ApiEnum api, ReturnBean<?> bean, Object obj) {
		// Replies that arrive after the screen is finishing, or after onCreate bailed out without
		// a holder, are dropped.
		if (this.isFinishing() || currentHolder == null) {
			return;
		}
		if (isSuccess) {
			ProgressHUD.dismissProgress(this);
			switch (api) {
			case GET_WATCH_FRIEND_LIST:
				// The list is replaced wholesale; a null result is fine because getCount and
				// getItem treat null as empty.
				friendsList = (List<WatchFriendBean>) bean.getObject();
				mAdapter.notifyDataSetChanged();
				break;
			case UPDATE_WATCH_FRIEND:
				// The edited bean comes back as obj; for example, after tapping row 2 and saving,
				// friendsList[2] is replaced and the selection resets to -1.
				if (currentSeletedItemPosition > -1) {
					friendsList.set(currentSeletedItemPosition, (WatchFriendBean) obj);
					mAdapter.notifyDataSetChanged();
					currentSelectedItem = null;
					currentSeletedItemPosition = -1;
				}
				break;
			case DETELE_WATCH_FRIEND:
				if (currentSeletedItemPosition > -1) {
					// Removing by index shifts every later row up by one, which is why the stored
					// position is cleared right after.
					friendsList.remove(currentSeletedItemPosition);
					mAdapter.notifyDataSetChanged();
					currentSelectedItem = null;
					currentSeletedItemPosition = -1;
				}
				break;
			}
		} else {
			// A failed delete shows a fixed message, while other failures show the server's
			// errMsg.
			if (api == ApiEnum.DETELE_WATCH_FRIEND) {
				ProgressHUD.dismissProgress(this, false, R.string.scsb);
			} else {
				ProgressHUD.dismissProgress(this, false, errMsg);
			}
		}
	}

	class FriendAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return friendsList != null ? friendsList.size() : 0;
		}

		@Override
		public WatchFriendBean getItem(int position) {
			// Returns null when no list is loaded yet or the position is past the end, which the
			// click handlers check for.
			return friendsList != null && position < friendsList.size() ? friendsList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item = convertView;
			if (item == null) {
				// A recycled row is reused and only a missing one is inflated; its ViewHolder is
				// cached in the view's tag so the lookups run once per view.
				item = LayoutInflater.from(act).inflate(R.layout.listitem_follow_member, parent, false);
			}

			ViewHolder holder = (ViewHolder) item.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.name = (TextView) item.findViewById(R.id.item_name);
				holder.sign = (TextView) item.findViewById(R.id.item_phone);
				holder.admin = (TextView) item.findViewById(R.id.tv_admin);
				holder.head = (ImageView) item.findViewById(R.id.user_head_image);
				holder.location = (ImageView) item.findViewById(R.id.iv_location_icon);
				holder.chat = (ImageView) item.findViewById(R.id.iv_chat_icon);
				holder.call = (ImageView) item.findViewById(R.id.iv_call_icon);
				item.setTag(holder);
			}
			// Non-null here because the list asks only for positions below getCount.
			WatchFriendBean lock = getItem(position);
			holder.name.setText(lock.getNick());
			holder.sign.setText(CommonUtils.respaceJtoA(lock.getMobile()));
			// Loads the friend's photo URL and falls back to the avatar chosen by the photo flag.
			GlideUtil.showImage(WatchFriendActivity.this, lock.getPhotoUrl(), holder.head,
					HEAD_ICONS[lock.getPhotoFlag()]);

			// Every row shows chat and call icons and hides the admin label; the location icon is
			// left as the layout sets it.
			holder.chat.setVisibility(View.VISIBLE);
			holder.call.setVisibility(View.VISIBLE);
			holder.admin.setVisibility(View.GONE);
			return item;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is kept so that, when the edit returns through onActivityResult and the
			// update succeeds, the right row is replaced.
			currentSelectedItem = mAdapter.getItem(position);
			if (currentSelectedItem != null) {
				currentSeletedItemPosition = position;
				Intent intent = new Intent(act, AddAndSetMemberActivity.class);
				intent.putExtra("holder_friend", currentSelectedItem);
				startActivityForResult(intent, REQUEST_CODE_EDIT_FRIEND);
			}
		}

		class ViewHolder {
			TextView name = null;
			ImageView head = null;
			TextView sign = null;
			TextView admin = null;
			ImageView location;
			ImageView chat;
			ImageView call;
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
}
