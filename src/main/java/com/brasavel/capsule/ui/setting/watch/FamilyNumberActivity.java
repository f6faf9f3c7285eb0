/*
 * Shows the SOS family numbers of the holder passed in the intent. For admin holders it also lets
 * the user add, edit, delete or unfollow entries and assign a number to SOS slot 1 or 2. onCreate
 * needs the "current_user" and "current_holder" extras before it builds the layout, list and
 * dialogs and asks for the list. Server calls report back through onStart and onApiResult, which
 * refill the shared sosContactList that SOSAdapter draws. Swipe-menu and row clicks store the
 * chosen entry and its position in fields that the dialogs and the delete result read later.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SOSNumberBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.MessageDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class FamilyNumberActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Holds this activity so the anonymous listeners and the adapter can pass it as a Context and
	 * as the API callback target.
	 */
	private FamilyNumberActivity act;
	@ViewInject(R.id.listView)
	private SwipeMenuListView contactListView;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;
	private Button btSetSOSNumber1;
	private Button btSetSOSNumber2;

	private CustomAlertDialog deleteDialog;
	private CustomAlertDialog callTipsDialog;
	private MessageDialog cancelAttentionDialog;

	private User currentUser;
	private Dialog setNumberDialog;
	private SOSAdapter mAdapter;
	/**
	 * Both request codes get the same handling in onActivityResult: when the result is OK, the
	 * list is loaded again.
	 */
	private final int REQUEST_CODE_ADD_CONTACT = 2;
	private final int REQUEST_CODE_EDIT_CONTACT = 4;
	private HolderBean currentHolder = null;
	/**
	 * The one backing list for SOSAdapter. update replaces its contents, and a delete result
	 * removes one index from it in place.
	 */
	private List<SOSNumberBean> sosContactList = new ArrayList<SOSNumberBean>();
	private SOSNumberBean currentSelectedItem;
	/**
	 * -1 means no row has been picked yet. The DEL_SOSNUMBER result removes this index only when
	 * it is above -1.
	 */
	private int currentSeletedItemPosition = -1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;

		currentUser = (User) this.getIntent().getSerializableExtra("current_user");
		// Without a user the screen goes to login and returns before any layout is set.
		// currentHolder then stays null, and later callbacks check for that.
		if(currentUser == null){
			App.exitToLogin(this);
			return;
		}

		currentHolder = (HolderBean) this.getIntent().getSerializableExtra("current_holder");
		if (currentHolder == null) {
		    startActivity(new Intent(this, AddCapsuleActivity.class));
	        finish();
	        return;
		}

		// Only admin holders get the header's right image, which onClick uses to open the add
		// screen.
		if (currentHolder.isAdmin()) {
			setContentViewWithRightImg(R.layout.act_sos_contact, R.string.sos_set,
					R.drawable.bg_add_security_zone, act, true);
		} else {
			setContentView(R.layout.act_sos_contact, R.string.sos_set, true);
		}
		// Injection must follow setContentView so the annotated fields resolve against the
		// inflated layout. initListView needs contactListView, so it must come after.
		ViewUtils.inject(this);
		initListView();
		initDialog();
		// The response arrives in onApiResult as GET_SOSNUMBERLIST.
		SWHttpApi.getSOSNumberList(act, currentHolder.getHolderId());
	}

	private void initListView() {
		mAdapter = new SOSAdapter();
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// Menu type 0 builds an edit item and type 1 a delete item. Any other type, such
				// as -1 from getItemViewType, gets an empty menu.
				int viewType = menu.getViewType();
				switch (viewType) {
				case 0: {
					// create "open" item
					SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
					// set item background
					openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
					// set item width
					openItem.setWidth(CommonUtils.dip2px(act, 100));
					// set item title
					openItem.setTitle(R.string.edit_member);
					// set item title fontsize
					openItem.setTitleSize(18);
					// set item title font color
					openItem.setTitleColor(Color.WHITE);
					// add to menu
					menu.addRightMenuItem(openItem);
					break;
				}
				case 1: {
					SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.parseColor("#999999")));
					// set item width
					deleteItem.setWidth(CommonUtils.dip2px(act, 90));
					// set item title
					deleteItem.setTitle(R.string.sos_number_delete);
					// set item title fontsize
					deleteItem.setTitleSize(18);
					// set item title font color
					deleteItem.setTitleColor(Color.WHITE);
					// add to menu
					menu.addRightMenuItem(deleteItem);
					break;
				}
				default:
					break;
				}
			}
		};

		contactListView.setAdapter(mAdapter);
		// The swipe menu and row clicks are wired only for admins, so other users see a read-only
		// list.
		if (currentHolder.isAdmin()) {
			contactListView.setMenuCreator(creator);
			contactListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(int position, boolean isRight, SwipeMenu menu, SwipeMenuItem item) {
					// Stores the selection before branching, because the cancel-attention dialog
					// and the delete result in onApiResult read these fields later.
					currentSelectedItem = mAdapter.getItem(position);
					if (currentSelectedItem == null) {
						return false;
					}
					currentSeletedItemPosition = position;
					switch (menu.getViewType()) {
					case 0:
						Intent intent = new Intent(act, AddFamilyNumberActivity.class);
						intent.putExtra("name", currentSelectedItem.getName());
						intent.putExtra("phonenumber", currentSelectedItem.getMobile());
						// The edit screen gets the current name and number. Its OK result reloads
						// the list in onActivityResult.
						startActivityForResult(intent, REQUEST_CODE_EDIT_CONTACT);
						break;
					default:
						// Origin 2 asks for confirmation before unfollowing. Origin 0 is deleted
						// straight away with no dialog, and the row is removed when DEL_SOSNUMBER
						// succeeds.
						switch (currentSelectedItem.getOrigin()) {
						case 1:
							// no action for this origin
							break;
						case 2:
							cancelAttentionDialog.show();
							break;
						case 0:
							SWHttpApi.deleteSOSNumber(act, String.valueOf(currentSelectedItem.getFamilyNumberId()));
							break;
						}
						break;
					}
					return false;
				}
			});
			contactListView.setOnItemClickListener(mAdapter);
		}
	}

	private void initDialog() {
		initSOSnumberDialog();
		initCancelAttentionDialog();
		deleteDialog = new CustomAlertDialog(this) {

			@Override
			public void onRightBtnClick() {
				if (currentSelectedItem == null) {
					return;
				}
				// Uses the same delete call and stored selection as the swipe menu, so its success
				// is handled by the DEL_SOSNUMBER branch too.
				SWHttpApi.deleteSOSNumber(act, String.valueOf(currentSelectedItem.getFamilyNumberId()));
			}
		};

		deleteDialog.setCusTitle(R.string.confirm_Delete)
				.setMsg(R.string.delete_familiarity_number_tips)
				.setLeftBtnText(R.string.cancel)
				.setRightBtnText(R.string.sos_number_delete);

		// A single-button notice, with the left button hidden and only an acknowledge button on
		// the right.
		callTipsDialog = new CustomAlertDialog(this);
		callTipsDialog.setLeftButtonVisible(false);
		callTipsDialog.setCusTitle(R.string.tips)
				.setMsg(R.string.could_not_get_through_watch)
				.setRightBtnText(R.string.i_see);
	}

	private void initSOSnumberDialog() {
		setNumberDialog = new Dialog(this, R.style.dw_dialog);
		setNumberDialog.setContentView(R.layout.dialog_sos_set);
		btSetSOSNumber1 = (Button) setNumberDialog.findViewById(R.id.btn_set_sos1);
		btSetSOSNumber2 = (Button) setNumberDialog.findViewById(R.id.btn_set_sos2);
		btSetSOSNumber1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentSelectedItem == null) {
					return;
				}
				// The text is "<user mobile>,u_sms_phone,1@<selected mobile>". It is sent with
				// slot index 1, and the second button builds the same text with 2.
				String content = currentUser.getMobile() + ",u_sms_phone,1@"
						+ currentSelectedItem.getMobile();
				SWHttpApi.setSOSNumberIndex(act, currentSelectedItem.getFamilyNumberId(), 1, content);
				// The dialog closes as soon as the request is sent. The outcome shows up only when
				// onApiResult reloads the list.
				setNumberDialog.dismiss();

			}
		});
		btSetSOSNumber2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (currentSelectedItem == null) {
					return;
				}
				String content = currentUser.getMobile() + ",u_sms_phone,2@"
						+ currentSelectedItem.getMobile();
				SWHttpApi.setSOSNumberIndex(act, currentSelectedItem.getFamilyNumberId(), 2, content);
				setNumberDialog.dismiss();
			}
		});
	}

	private void initCancelAttentionDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View myDialogView = inflater.inflate(R.layout.dialog_cancel_attention, null);
		Button btnSbgg = (Button) myDialogView.findViewById(R.id.btn_sbgg);
		Button btnAdd = (Button) myDialogView.findViewById(R.id.btn_add);
		TextView tvTitle = (TextView) myDialogView.findViewById(R.id.tv_title);
		TextView tvMessage = (TextView) myDialogView.findViewById(R.id.tv_message);
		tvTitle.setText(R.string.cancel_focused);
		tvMessage.setText(R.string.sos_attention_after);
		cancelAttentionDialog = new MessageDialog(this, R.style.dw_dialog, myDialogView);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This dialog opens only from the swipe menu after currentSelectedItem is set, so
				// it unfollows that entry's mobile for this holder.
				SWHttpApi.admincancelAttention(act, currentHolder.getHolderId(), currentSelectedItem.getMobile(), currentUser.getId());
				cancelAttentionDialog.dismiss();
			}
		});
		btnSbgg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelAttentionDialog.dismiss();
			}
		});

	}

	@Override
	public void onStart(ApiEnum action, Object request) {
		// DEL_ATTENTION shows a "canceling" message. Every other action shows the generic loading
		// message.
		switch (action) {
		case DEL_ATTENTION:
			ProgressHUD.showProgress(this, R.string.canceling);
			break;

		default:
			ProgressHUD.showProgress(this, R.string.loading);
			break;
		}
	}

	@Override
	@OnClick({ R.id.act_abs_btn_right, R.id.tv_call_tips, })
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.act_abs_btn_right:
			// The list is capped at 20 entries: with 20 already present, a toast is shown and the
			// add screen does not open.
			if (sosContactList != null && sosContactList.size() >= 20) {
				ToastUtil.show(this, R.string.sos_list_max);
				return;
			}
			intent.setClass(this, AddFamilyNumberActivity.class);
			startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT);
			break;
		case R.id.tv_call_tips:
			callTipsDialog.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// currentHolder is null only when onCreate stopped early, so results are ignored in that
		// case.
		if (currentHolder == null) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled add or edit screen leaves the list as it is.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_EDIT_CONTACT:
		case REQUEST_CODE_ADD_CONTACT:
			SWHttpApi.getSOSNumberList(act, currentHolder.getHolderId());
			break;
		}
	}

	@Override
	public void onApiResult(boolean success, String msg, ApiEnum action, ReturnBean<?> backBean, Object request) {
		// Ignores responses that arrive while the activity is closing or after onCreate stopped
		// early.
		if (isFinishing() || currentHolder == null) {
			return;
		}
		if (success) {
			ProgressHUD.dismissProgress(this);
			switch (action) {
			case GET_SOSNUMBERLIST:
				// update changes sosContactList in place, so the size check below sees the new
				// data. With a null or empty reply the list is cleared and hidden, and the empty
				// layout is shown instead.
				List<SOSNumberBean> contactList = (List<SOSNumberBean>) backBean.getObject();
				mAdapter.update(contactList);
				if (sosContactList.size() == 0) {
					noDataLayout.setVisibility(View.VISIBLE);
					contactListView.setVisibility(View.GONE);
				} else {
					noDataLayout.setVisibility(View.GONE);
					contactListView.setVisibility(View.VISIBLE);
				}
				break;
			case SET_SOSNUMBERINDEX:
				// Reloads the list so the slot badges match the server. A non-null request is then
				// sent as text to the holder's SIM through the system SMS app, using the holder's
				// SMS channel.
				SWHttpApi.getSOSNumberList(act, currentHolder.getHolderId());

				if (request != null) {
					CommonUtils.sendSmsBySystemApp(this, currentHolder.getSim(), request.toString(), currentHolder.getChannelSms(), "设置亲情号码");
				}
				break;
			case DEL_SOSNUMBER:
				if (currentSeletedItemPosition > -1) {
					// Removes the row locally instead of reloading. For example, deleting position
					// 2 of 5 leaves 4 rows, and the old rows 3 and 4 move up.
					sosContactList.remove(currentSeletedItemPosition);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case DEL_ATTENTION:
				SWHttpApi.getSOSNumberList(act, currentHolder.getHolderId());
				break;
			default:
				break;
			}
		} else {
			// Only a failed list load changes the screen; other failures just dismiss the progress
			// indicator.
			if (action == ApiEnum.GET_SOSNUMBERLIST) {
				// On a failed load the empty layout shows the server's message when a body came
				// back, or a generic network error when none did.
				noDataLayout.setVisibility(View.VISIBLE);
				contactListView.setVisibility(View.GONE);
				if (backBean != null) {
					tvNoData.setText(backBean.getMessage());
					ProgressHUD.dismissProgress(this, false, backBean.getMessage());
				} else {
					ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
				}
			} else {
				ProgressHUD.dismissProgress(this);
			}

		}

	}

	private class SOSAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return sosContactList.size();
		}

		@Override
		public SOSNumberBean getItem(int position) {
			return sosContactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// Origins 0 and 2 map to type 1, which the menu creator turns into a delete item.
			// Every other origin maps to -1, which is AdapterView.ITEM_VIEW_TYPE_IGNORE, so those
			// rows are not recycled.
			SOSNumberBean item = getItem(position);
			int origin = -1;
			if (item != null) {
				origin = item.getOrigin();
			}
			switch (origin) {
			case 0:
			case 2:
				return 1;
			}
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row and caches its child views in a ViewHolder tag only when there is no
			// view to recycle. Recycled views reuse the cached lookups.
			if (null == convertView) {
				convertView = LayoutInflater.from(act).inflate(R.layout.listitem_sos_number, null);
				holder = new ViewHolder();
				holder.iv_isnumber = (Button) convertView.findViewById(R.id.iv_isnumber);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
				holder.tv_admin = convertView.findViewById(R.id.tv_admin);
				holder.iv_attention = (ImageView) convertView.findViewById(R.id.iv_attention);
				holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SOSNumberBean sosNumberItem = sosContactList.get(position);
			holder.iv_isnumber.setVisibility(View.VISIBLE);
			// Sort 1 shows the first-slot badge. Any other sort, including 0 and 2, shows the
			// second-slot badge.
			holder.iv_isnumber.setBackgroundResource(sosNumberItem.getSort() == 1 ? R.drawable.bg_family_number1 : R.drawable.bg_family_number2);
			// Origin 1 shows the admin tag, origin 2 the attention icon, and any other origin
			// neither.
			if (sosNumberItem.getOrigin() == 1) {
				holder.iv_attention.setVisibility(View.GONE);
				holder.tv_admin.setVisibility(View.VISIBLE);
			} else if (sosNumberItem.getOrigin() == 2) {
				holder.iv_attention.setVisibility(View.VISIBLE);
				holder.tv_admin.setVisibility(View.GONE);
			} else {
				holder.iv_attention.setVisibility(View.GONE);
				holder.tv_admin.setVisibility(View.GONE);
			}
			// Relation text is parsed as an int, and unparseable text falls back to 4. For
			// example, "2" picks HEAD_ICONS[2], while values above 4 skip the call and leave the
			// image as it was.
			int relationIndex = StringUtil.toInt(sosNumberItem.getRelation(), 4);

			if (relationIndex <= 4) {
				holder.iv_head.setImageResource(RelationActivity.HEAD_ICONS[relationIndex]);
			}
			holder.tv_name.setText(sosNumberItem.getName());
			holder.tv_number.setText(sosNumberItem.getMobile());
			return convertView;
		}

		/**
		 * The list is cleared first, so a null or empty input empties it. The adapter is notified
		 * only when new items were added.
		 */
		public void update(List<SOSNumberBean> list) {
			sosContactList.clear();
			if (list == null || list.isEmpty()) {
				return;
			}

			sosContactList.addAll(list);
			notifyDataSetChanged();
		}

		class ViewHolder {
			Button iv_isnumber;
			TextView tv_name;
			TextView tv_number;
			View tv_admin;
			ImageView iv_head;
			ImageView iv_attention;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			currentSelectedItem = getItem(position);
			if (currentSelectedItem == null) {
				return;
			}
			currentSeletedItemPosition = position;
			// The button for the slot the entry already holds is disabled: sort 1 disables slot 1
			// and sort 2 disables slot 2. Sort 0 enables both, and any other sort keeps the last
			// states.
			switch (currentSelectedItem.getSort()) {
			case 0:
				btSetSOSNumber1.setEnabled(true);
				btSetSOSNumber2.setEnabled(true);
				break;
			case 1:
				btSetSOSNumber1.setEnabled(false);
				btSetSOSNumber2.setEnabled(true);
				break;
			case 2:
				btSetSOSNumber1.setEnabled(true);
				btSetSOSNumber2.setEnabled(false);
				break;
			default:
				break;
			}
			setNumberDialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the progress indicator and any showing dialogs before the window goes away, so
		// none are left attached to a destroyed activity.
		ProgressHUD.dismissProgress(this);
		if (callTipsDialog != null && callTipsDialog.isShowing()) {
			callTipsDialog.dismiss();
		}
		if (deleteDialog != null && deleteDialog.isShowing()) {
			deleteDialog.dismiss();
		}

		if (cancelAttentionDialog != null && cancelAttentionDialog.isShowing()) {
			cancelAttentionDialog.dismiss();
		}
		super.onDestroy();
	}

}
