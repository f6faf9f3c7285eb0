/*
 * Shows a holder's alarms fetched from the server, and lets admin holders add, edit, delete and
 * switch alarms on or off. onCreate reads the user and holder from the intent and requests the
 * list. Each server call (get, create, update, delete, status update) answers asynchronously in
 * onApiResult, which edits alarmList and refreshes the adapter. Adding and editing open
 * ClockSettingActivity for a result; the alarm it returns is sent as a create when its id is -1
 * and as an update otherwise. currentSelectedItem and currentSeletedItemPosition hold the row
 * picked by a click, swipe or toggle until the matching reply consumes them.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.AlarmId;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.swipemenulistview.SwipeMenu;
import com.brasavel.widget.swipemenulistview.SwipeMenuCreator;
import com.brasavel.widget.swipemenulistview.SwipeMenuItem;
import com.brasavel.widget.swipemenulistview.SwipeMenuListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 闹钟 列表
 */
public class ClockListActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * REQUEST_CODE starts ClockSettingActivity; RESULT_CODE is what that screen sets on save, and
	 * it is the only result onActivityResult acts on.
	 */
	public static final int REQUEST_CODE = 101;
	public static final int RESULT_CODE = 102;

	/**
	 * Reference to the activity for use inside the anonymous and inner classes, where this means
	 * the inner object.
	 */
	private ClockListActivity act;
	@ViewInject(R.id.listView)
	private SwipeMenuListView mListView;
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;

	private User currentUser;
	private HolderBean currentHolder;
	/**
	 * memberId and holderId identify whose alarms are meant in every SWHttpApi call made here.
	 */
	private long memberId;
	private long holderId;
	private CustomAlertDialog deleteDialog;
	/**
	 * Replaced as a whole by the server list on HOLDERALARM_GET; creates, updates and deletes then
	 * edit it in place.
	 */
	private List<AlarmInfoBean> alarmList = new ArrayList<AlarmInfoBean>();

	/**
	 * Cap on alarms: once the list holds 5, setAddIconVisibility hides the add button.
	 */
	private int MAX_LIST_NUMBER = 5;

	/**
	 * Set by a row click, swipe delete or checkbox toggle; the update and delete replies remove
	 * the entry at this position and reset both fields to null and -1.
	 */
	private AlarmInfoBean currentSelectedItem;
	private int currentSeletedItemPosition;

	private ClockAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		currentUser = (User) (getIntent()
				.getSerializableExtra("current_user"));
		// Without a user the app returns to login, and without a holder the screen just closes;
		// both return before any view is built.
		if (currentUser == null) {
			App.exitToLogin(this);
			return;
		}
		currentHolder = (HolderBean) (getIntent()
				.getSerializableExtra("current_holder"));
		if (currentHolder == null) {
			finish();
			return;
		}
		memberId = currentUser.getId();
		holderId = currentHolder.getHolderId();

		// Only admins get the right-hand add image, whose clicks reach onClick as
		// act_abs_btn_right.
		if(currentHolder.isAdmin()){
			setContentViewWithRightImg(R.layout.act_setting_list, R.string.clock_list,
					R.drawable.bg_add_security_zone, this, true);
		}else{
			setContentView(R.layout.act_setting_list, R.string.clock_list, true);
		}
		
		// Injection runs after the content view is set, so the annotated fields find their views.
		ViewUtils.inject(this);

		// The list arrives later in onApiResult under HOLDERALARM_GET.
		getClockListData();
		initListView();
		initDialog();
		tvNoData.setText(getString(R.string.no_clock));
	}

	private void initListView() {
		mAdapter = new ClockAdapter();
		// Each row gets one 90dp-wide delete button on its right side.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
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
		};
		mListView.setAdapter(mAdapter);
		
		// Non-admins get no swipe menu and no row click, so they can only view the list.
		if(currentHolder.isAdmin()){
			mListView.setMenuCreator(creator);
			mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, boolean isLeft,
						SwipeMenu menu, SwipeMenuItem item) {
					// getItem returns null for a position past the end, in which case no dialog
					// opens.
					currentSelectedItem = mAdapter.getItem(position);
					if (null != currentSelectedItem) {
						currentSeletedItemPosition = position;
						deleteDialog.show();
					}
					return false;
				}
			});
			mListView.setOnItemClickListener(mAdapter);
		}
	}

	private void initDialog() {
		deleteDialog = new CustomAlertDialog(this) {
			@Override
			public void onRightBtnClick() {
				deleteDialog.dismiss();
				// The row is not removed here; removal waits for a successful HOLDERALARM_DELETE
				// reply, which uses the saved position.
				if (null == currentSelectedItem)
					return;
				SWHttpApi.holderAlarmDelete(act, memberId, holderId,
						currentSelectedItem.getAlarmId());
				ProgressHUD.showProgress(act, R.string.zzsc);
			}
		};
		deleteDialog.setCusTitle(R.string.confirm_Delete)
				.setLeftBtnText(R.string.cancel)
				.setRightBtnText(R.string.sos_number_delete);
	}

	private void getClockListData() {
		SWHttpApi.holderAlarmGet(this, memberId, holderId);
		ProgressHUD.showProgress(this, R.string.clock_getlist);
	}

	/**
	 * 根据时间戳返回具体时间
	 * 
	 * @param time 时间戳
	 * @return [0] 时:分，[1] 上午/下午
	 */
	private String[] stamp2time(long time) {
		// Splits a timestamp into 24-hour "HH:mm" and a morning/afternoon label in the default
		// time zone; e.g. 13:05 gives ["13:05", afternoon] and 09:40 gives ["09:40", before noon].
		// getView uses only the first element.
		String[] strArr = new String[2];
		Date date = new Date(time);
		SimpleDateFormat formatter1 = new SimpleDateFormat("HH");
		String hour = formatter1.format(date);
		String tag = "";
		int hourFlag = Integer.parseInt(hour);
		// Hours 12 through 23 are labelled afternoon; hours 0 through 11 are labelled before noon.
		if (hourFlag > 12) {
			tag = getResources().getString(R.string.afternoon);
		} else if (hourFlag == 12) {
			tag = getResources().getString(R.string.afternoon);
		} else if (hourFlag == 0) {
			tag = getResources().getString(R.string.beforenoon);
		} else {
			tag = getResources().getString(R.string.beforenoon);
		}
		SimpleDateFormat formatter2 = new SimpleDateFormat("mm");
		String minute = formatter2.format(date);
		String time2 = hour + ":" + minute;
		strArr[0] = time2;
		strArr[1] = tag;
		return strArr;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_left:
			finish();
			break;
		case R.id.act_abs_btn_right:
			Intent intent = new Intent(this, ClockSettingActivity.class);
			// A new alarm starts with id -1, the current time, no repeat days ("0000000") and
			// enabled; the -1 id makes onActivityResult create it instead of updating it.
			AlarmInfoBean holderAlarm = new AlarmInfoBean();
			holderAlarm.setAlarmId(-1);
			holderAlarm.setAlarmName(getResources().getString(R.string.clock_setting));
			holderAlarm.setAlarmTime(System.currentTimeMillis());
			holderAlarm.setRepeatExpression("0000000");
			holderAlarm.setStatus(true);
			intent.putExtra("holder_alarm", holderAlarm);
			startActivityForResult(intent, REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving the settings screen with its back button sets no result, so nothing is sent.
		if (resultCode == RESULT_CODE) {
			AlarmInfoBean holderAlarm = (AlarmInfoBean) data
					.getSerializableExtra("holder_alarm");
			if (holderAlarm.getAlarmId() == -1) {
				SWHttpApi.createHolderAlarm(this, memberId, holderId, holderAlarm);
				ProgressHUD.showProgress(this, R.string.sos_seting);
			} else {
				SWHttpApi.updateHolderAlarm(this, memberId, holderId, holderAlarm);
				ProgressHUD.showProgress(this, R.string.sos_seting);
			}
		}
	}

	@Override
	public void onApiResult(boolean success, String message, ApiEnum api,
			ReturnBean<?> bean, Object tag) {
		// Replies that arrive while the activity is finishing, or with no holder id, are dropped.
		if (isFinishing() || holderId == 0)
			return;
		if (success) {
			
			switch (api) {
			case HOLDERALARM_GET:
				@SuppressWarnings("unchecked")
				List<AlarmInfoBean> alarmListTemp = (List<AlarmInfoBean>) bean
						.getObject();
				alarmList = alarmListTemp;
				setAddIconVisibility();
				ProgressHUD.dismissProgress(this);
				mAdapter.notifyDataSetChanged();
				break;
			case HOLDERALARM_CREATE:
				// The request tag is taken as the created alarm; it gets the id from the reply, is
				// added, and the list is re-sorted by AlarmInfoBean's natural order.
				AlarmId alarmId = (AlarmId) bean.getObject();
				AlarmInfoBean alarmInfo = (AlarmInfoBean) tag;
				alarmInfo.setAlarmId(alarmId.getAlarmId());
				alarmList.add(alarmInfo);
				Collections.sort(alarmList);
				mAdapter.notifyDataSetChanged();
				setAddIconVisibility();
				ProgressHUD.dismissProgress(this);
				break;
			case HOLDERALARM_UPDATE:
				// The edited alarm replaces the selected one: the entry at the saved position is
				// removed, the tag alarm is added and the list re-sorted.
				AlarmInfoBean alarmInfo2 = (AlarmInfoBean) tag;
				if (null != currentSelectedItem) {
					alarmList.remove(currentSeletedItemPosition);
					currentSelectedItem = null;
					currentSeletedItemPosition = -1;
				}
				alarmList.add(alarmInfo2);
				Collections.sort(alarmList);
				mAdapter.notifyDataSetChanged();
				ProgressHUD.dismissProgress(this);
				break;
			case HOLDERALARM_DELETE:
				if (null != currentSelectedItem) {
					alarmList.remove(currentSeletedItemPosition);
					currentSelectedItem = null;
					currentSeletedItemPosition = -1;
				}
				setAddIconVisibility();
				ProgressHUD.dismissProgress(this);
				mAdapter.notifyDataSetChanged();
				break;
			case HOLDERALARM_UPDATESTATUS:
				// The bean's status was already changed in ViewHolder.onCheckedChanged, so only
				// the progress and the view need refreshing.
				ProgressHUD.dismissProgress(this);
				mAdapter.notifyDataSetChanged();
				break;
			}
		} else {
			ProgressHUD.dismissProgress(this);
			// A failed list fetch shows the server message, or a network error when there is no
			// bean, which also hides the add button; other failures show the message as a toast.
			if (ApiEnum.HOLDERALARM_GET == api) {
				if (bean != null)
					ProgressHUD.dismissProgress(this, false,
							bean.getMessage());
				else {
					mRightView.setVisibility(View.INVISIBLE);
					ProgressHUD.dismissProgress(this, false,
							R.string.unknown_network_error);
				}
			} else
				ToastUtil.show(this, message);
		}
	}

	private void setAddIconVisibility() {
		// Visible only for admins below the cap; e.g. 4 alarms shows the button and 5 hides it.
		if (alarmList.size() < MAX_LIST_NUMBER && currentHolder.isAdmin()) {
			mRightView.setVisibility(View.VISIBLE);
		} else {
			mRightView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Turns a seven-character '0'/'1' day string into text: three fixed patterns get their own
	 * labels, and otherwise each '1' at index i adds week_days_short[i] and a space, e.g.
	 * "0010100" gives the names at indexes 2 and 4.
	 */
	private String repeatExpression2text(String repeatExression) {
		if ("0111110".equals(repeatExression))
			return getResources().getString(R.string.clock_weekday);
		else if ("1111111".equals(repeatExression))
			return getResources().getString(R.string.clock_everyday);
		else if ("1000001".equals(repeatExression))
			return getResources().getString(R.string.clock_weekend);
		else {
			String[] weekDays = getResources().getStringArray(
					R.array.week_days_short);
			StringBuffer sbDays = new StringBuffer();
			char[] chars = repeatExression.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == '1') {
					sbDays.append(weekDays[i] + " ");
				}
			}
			return sbDays.toString();
		}
	}

	/**
	 * Caches one row's views and listens to its checkbox; pos is rewritten on every bind, so a
	 * toggle acts on the alarm now shown in a recycled row.
	 */
	class ViewHolder implements CompoundButton.OnCheckedChangeListener{
		TextView timeTv;
		TextView detailTv;
		CheckBox chk;
		View root;
		int pos;

		ViewHolder(View root) {
			timeTv = (TextView) root.findViewById(R.id.clock_list_tv_time);
			detailTv = (TextView) root.findViewById(R.id.clock_list_tv_detail);
			chk = (CheckBox) root.findViewById(R.id.clock_list_chk_onoff);
			chk.setOnCheckedChangeListener(this);
			this.root = root;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Switches the alarm locally, greys the row when off, and sends the new status; the
			// reply only refreshes the list.
			currentSelectedItem = mAdapter.getItem(pos);
			if (null != currentSelectedItem) {
				
				currentSeletedItemPosition = pos;
				root.setBackgroundColor(getResources().getColor(isChecked? R.color.white : R.color.gray_white));
				currentSelectedItem.setStatus(isChecked);
				SWHttpApi.holderAlarmUpdateStatus(act, memberId, holderId, currentSelectedItem.getAlarmId(), isChecked);
				ProgressHUD.showProgress(act, R.string.sos_seting);
			}
		}
	}

	/**
	 * Adapter over alarmList that also opens an alarm for editing when an admin taps a row.
	 */
	class ClockAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return alarmList != null ? alarmList.size() : 0;
		}

		@Override
		public AlarmInfoBean getItem(int position) {
			// Out-of-range positions give null instead of throwing; callers check for null.
			if(alarmList == null || position >= alarmList.size())
				return null;
			return alarmList.get(position);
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
						R.layout.listitem_clock_list, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.pos = position;
			AlarmInfoBean alarmInfoBean = alarmList.get(position);
			String[] strTimes = stamp2time(alarmInfoBean.getAlarmTime());
			holder.timeTv.setText(strTimes[0]);
			// Repeat days are shown only when repeatFlag is 1.
			if(alarmInfoBean.getRepeatFlag() == 1){
				holder.detailTv.setText(alarmInfoBean.getAlarmName() + " , " +  repeatExpression2text(alarmInfoBean.getRepeatExpression()));
			}else{
				holder.detailTv.setText(alarmInfoBean.getAlarmName());
			}
			// The listener is detached before setChecked, so binding a recycled row does not fire
			// a status update; it is re-attached only for admins, so a non-admin's toggle sends
			// nothing.
			holder.chk.setOnCheckedChangeListener(null);
			holder.chk.setChecked(alarmInfoBean.getStatus());
			if(currentHolder.isAdmin()){
				holder.chk.setOnCheckedChangeListener(holder);
			}
			holder.root.setBackgroundColor(getResources().getColor(alarmInfoBean.getStatus()? R.color.white : R.color.gray_white));
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			currentSelectedItem = getItem(position);
			if (null != currentSelectedItem) {
				currentSeletedItemPosition = position;
				// The existing alarm keeps its server id, so its result is sent as an update.
				Intent intent = new Intent(act, ClockSettingActivity.class);
				intent.putExtra("holder_alarm", currentSelectedItem);
				startActivityForResult(intent, REQUEST_CODE);
			}
		}
		
		@Override
		public void notifyDataSetChanged(){
			super.notifyDataSetChanged();
			if(getCount() == 0){
				noDataLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}else{
				noDataLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			
		}

	}
}
