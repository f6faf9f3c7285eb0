/*
 * Lists the alarms of one holder, fetched from the server, and lets an admin holder add, edit,
 * switch on or off, and swipe-delete them. Each change is sent as an asynchronous request, and
 * onApiResult later applies the outcome to alarmList and refreshes the adapter. The fields
 * currentSelectedItem and currentSeletedItemPosition record which row an edit, toggle or delete
 * targets. They are set when the action starts and read, then cleared, when the update or delete
 * result arrives. New and edited alarms go through ClockSettingActivity under the "holder_alarm"
 * extra, and an alarm id of -1 marks one that the server has not created yet. The screen needs
 * both the "current_user" and "current_holder" extras to open.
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
 * 闹钟列表
 */
public class SMSActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.listView)
	private SwipeMenuListView mListView;
	@ViewInject(R.id.noDataLayout)
	private View noDataLayout;
	@ViewInject(R.id.tvNoData)
	private TextView tvNoData;

	/**
	 * Replaced wholesale by the server list on HOLDERALARM_GET, and otherwise changed in place by
	 * create, update and delete results.
	 */
	private List<AlarmInfoBean> alarmList = new ArrayList<AlarmInfoBean>();

	public final static int REQUEST_CODE = 0x65;
	public final static int RESULT_CODE = 0x66;

	private ClockAdapter mAdapter;
	/**
	 * Once the list holds this many alarms, the add button in the title bar is hidden.
	 */
	private int MAX_LIST_NUMBER = 5;

	private User currentUser;
	private HolderBean currentHolder;

	private long holderId;
	private long memberId;

	private CustomAlertDialog deleteDialog;
	/**
	 * Set before opening the editor, toggling a switch or confirming a delete, so the matching
	 * server result knows which row to replace or remove.
	 */
	private AlarmInfoBean currentSelectedItem;

	private int currentSeletedItemPosition;

	private SMSActivity act;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		currentUser = (User) getIntent().getSerializableExtra("current_user");

		// Without a user there is no member id for requests, so the app returns to login instead
		// of showing the screen.
		if (currentUser == null) {
			App.exitToLogin(this);
			return;
		}

		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");

		if (currentHolder == null) {
			finish();
			return;
		}

		memberId = currentUser.getId();
		holderId = currentHolder.getHolderId();

		// Only admins get the layout with the add image on the right of the title bar; non-admins
		// get a read-only list.
		if (currentHolder.isAdmin()) {// 管理员,可以新建
			setContentViewWithRightImg(R.layout.act_setting_list,
					R.string.clock_list, R.drawable.bg_add_security_zone, this, true);
		} else {
			setContentView(R.layout.sms_activity,
					R.string.clock_list, true);
		}

		// Injection must come before initListView and the tvNoData call, because those use the
		// injected views.
		ViewUtils.inject(this);
		getClockListData();
		initListView();
		initDialog();

		tvNoData.setText(getString(R.string.no_clock));
	}

	private void initListView() {
		mAdapter = new ClockAdapter();
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem openItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				openItem.setBackground(new ColorDrawable(Color
						.parseColor("#999999")));
				// set item width
				openItem.setWidth(CommonUtils.dip2px(act, 90));
				// set item title
				openItem.setTitle(R.string.sos_number_delete);
				// set item title fontsize
				openItem.setTitleSize(20);
				// set item title font color
				openItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addRightMenuItem(openItem);

			}
		};
		mListView.setAdapter(mAdapter);
		// Non-admins get neither the swipe delete menu nor tap-to-edit, so their list cannot be
		// changed.
		if (currentHolder.isAdmin()) {
			mListView.setMenuCreator(creator);
			mListView
					.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(int position, boolean left_menu, SwipeMenu menu,
								SwipeMenuItem item) {
							// The row is only remembered here; it leaves the list when
							// HOLDERALARM_DELETE succeeds, not when the dialog is confirmed.
							currentSelectedItem = mAdapter.getItem(position);
							if (currentSelectedItem != null) {
								currentSeletedItemPosition = position;
								deleteDialog.show();
							}
							return false;
						}
					});

			mListView.setOnItemClickListener(mAdapter);
		}
	}

	/**
	 * The dialog is built once and reused for every delete, reading whichever alarm
	 * currentSelectedItem holds when confirmed.
	 */
	private void initDialog() {
		deleteDialog = new CustomAlertDialog(this) {
			@Override
			public void onRightBtnClick() {
				deleteDialog.dismiss();
				// Guards against confirming after the selection has already been cleared by an
				// earlier update or delete result.
				if (currentSelectedItem == null) {
					return;
				}
				SWHttpApi.holderAlarmDelete(act, memberId, holderId,
						currentSelectedItem.getAlarmId());
				ProgressHUD.showProgress(act, R.string.zzsc);
			}

		};

		deleteDialog.setCusTitle(R.string.confirm_Delete).setLeftBtnText(
				R.string.cancel).setRightBtnText(R.string.sos_number_delete);
	}

	private void getClockListData() {
		SWHttpApi.holderAlarmGet(this, memberId, holderId);
		ProgressHUD.showProgress(this, R.string.clock_getlist);
	}

	/**
	 * 把时间戳转为字符串如09:00
	 *
	 */
	private String[] stamp2time(long stamp) {
		// Returns the 24-hour "HH:mm" text and a period label, formatted in the default time zone.
		// A time of 14:05 gives "14:05" with the afternoon label, while 09:30 gives "09:30" with
		// the before-noon label. Hours 12 to 23 count as afternoon and hours 0 to 11 as before
		// noon.
		String[] ret = new String[2];

		Date date = new Date(stamp);
		String hour = new SimpleDateFormat("HH").format(date);
		int ihour = Integer.parseInt(hour);
		String before = "";
		if (ihour > 12) {
			before = getResources().getString(R.string.afternoon);

		} else if (ihour == 12) {
			before = getResources().getString(R.string.afternoon);
		} else if (ihour == 0) {
			before = getResources().getString(R.string.beforenoon);
		} else {
			before = getResources().getString(R.string.beforenoon);
		}
		String min = new SimpleDateFormat("mm").format(date);
		ret[0] = hour + ":" + min;
		ret[1] = before;

		return ret;
	}

	/**
	 * http请求回调
	 */
	@Override
	public void onApiResult(boolean isSuccess, String result, ApiEnum type,
			ReturnBean<?> bean, Object returnArg) {
		// Results that arrive after the screen starts closing, or without a holder id, are dropped
		// so that views being torn down are not touched.
		if (isFinishing() || holderId == 0) {
			return;
		}
		if (isSuccess) {
			switch (type) {
			case HOLDERALARM_GET:
				alarmList = (List<AlarmInfoBean>) bean.getObject();
				setAddIconVisibility();
				ProgressHUD.dismissProgress(this);
				mAdapter.notifyDataSetChanged();
				break;
			case HOLDERALARM_CREATE:
				// The server sends back only the new id, so it is copied into the bean that was
				// sent with the request before that bean joins the list.
				AlarmId alarmId = (AlarmId) bean.getObject();
				AlarmInfoBean newBean = (AlarmInfoBean) returnArg;
				newBean.setAlarmId(alarmId.getAlarmId());
				alarmList.add(newBean);

				// Sorting uses AlarmInfoBean's natural ordering, so that ordering alone decides
				// where a new or edited alarm is displayed.
				Collections.sort(alarmList);
				mAdapter.notifyDataSetChanged();
				setAddIconVisibility();
				ProgressHUD.dismissProgress(this);
				break;

			case HOLDERALARM_UPDATE:
				AlarmInfoBean updateBean = (AlarmInfoBean) returnArg;

				// The old row is removed by its remembered position and the edited bean is added
				// before re-sorting, so an edited alarm can move to a different row.
				if (currentSelectedItem != null) {
					alarmList.remove(currentSeletedItemPosition);
					currentSelectedItem = null;
					currentSeletedItemPosition = -1;
				}
				alarmList.add(updateBean);
				Collections.sort(alarmList);
				mAdapter.notifyDataSetChanged();
				ProgressHUD.dismissProgress(this);
				break;

			// The bean's status was already changed locally when the switch flipped, so this only
			// hides the progress and redraws.
			case HOLDERALARM_UPDATESTATUS:
				ProgressHUD.dismissProgress(this);
				mAdapter.notifyDataSetChanged();
				break;
			case HOLDERALARM_DELETE:

				if (currentSelectedItem != null) {
					alarmList.remove(currentSeletedItemPosition);
					currentSelectedItem = null;
					currentSeletedItemPosition = -1;
				}
				setAddIconVisibility();
				ProgressHUD.dismissProgress(this);
				mAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}

		} else {
			ProgressHUD.dismissProgress(this);
			// Only a failed list fetch gets a dialog-style message: the server's message when
			// there is one, or a generic network error otherwise.
			if (ApiEnum.HOLDERALARM_GET == type) {
				if (bean != null) {
					ProgressHUD.dismissProgress(this, isSuccess,
							bean.getMessage());
				} else {
					// With no list loaded, the add button is hidden so that alarms cannot be
					// created against an unknown count.
					mRightView.setVisibility(View.INVISIBLE);
					ProgressHUD.dismissProgress(this, isSuccess,
							R.string.unknown_network_error);
				}
			} else {
				// Failed create, update, status and delete requests show the raw result text and
				// leave alarmList unchanged.
				ToastUtil.show(this, result);
			}
		}
	}

	/**
	 * Serves alarmList rows and, for admins only, opens the editor when a row is tapped.
	 */
	class ClockAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return alarmList != null ? alarmList.size() : 0;
		}

		@Override
		public AlarmInfoBean getItem(int position) {
			// Positions past the end give null instead of throwing, and each caller checks for
			// that before acting.
			return (alarmList != null && position < alarmList.size()) ? alarmList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder linearViewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(act).inflate(
						R.layout.listitem_clock_list, parent, false);
				linearViewHolder = new ViewHolder(convertView);
				convertView.setTag(linearViewHolder);
			} else {
				linearViewHolder = (ViewHolder) convertView.getTag();
			}

			// Storing the position lets the recycled row's switch listener find which alarm it now
			// shows.
			linearViewHolder.pos = position;

			AlarmInfoBean bean = alarmList.get(position);

			String[] stime = stamp2time(bean.getAlarmTime());

			linearViewHolder.timeTv.setText(stime[0]);

			if (bean.getRepeatFlag() ==1) {
				linearViewHolder.detailTv.setText(bean.getAlarmName()
						+ " , "
						+ repeatExpression2text(bean.getRepeatExpression()));
			} else {
				
				linearViewHolder.detailTv
						.setText(bean.getAlarmName());
			}

			// The listener attached in the ViewHolder constructor is always cleared here, so
			// setting the checked state while binding a recycled row never sends a status request.
			// For non-admins it is not put back, so toggling the box changes nothing on the
			// server.
			linearViewHolder.chk.setOnCheckedChangeListener(null);
			linearViewHolder.chk.setChecked(bean.getStatus());
			if (currentHolder.isAdmin()) {
				linearViewHolder.chk.setOnCheckedChangeListener(linearViewHolder);
			}
			// Enabled alarms get a white row and disabled ones a gray-white row, and
			// onCheckedChanged keeps this in step when the switch flips.
			linearViewHolder.root.setBackgroundColor(getResources().getColor(
					bean.getStatus() ? R.color.white : R.color.gray_white));
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position is kept so that the HOLDERALARM_UPDATE result can replace this row once
			// the edit is saved.
			currentSelectedItem = getItem(position);
			if (currentSelectedItem != null) {
				currentSeletedItemPosition = position;
				Intent i = new Intent(act, ClockSettingActivity.class);
				i.putExtra("holder_alarm", currentSelectedItem);
				startActivityForResult(i, REQUEST_CODE);
			}
		}

		/**
		 * 刷新列表时,设置是否显示无数据图样
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// An empty list hides the list view and shows the no-data layout, and the two views
			// swap back when rows appear.
			if (getCount() == 0) {
				noDataLayout.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				noDataLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Holds one row's views and also handles that row's on/off switch, using pos to find the
	 * alarm.
	 */
	class ViewHolder implements CompoundButton.OnCheckedChangeListener {
		TextView timeTv;
		TextView detailTv;
		CheckBox chk;
		View root;
		int pos;

		ViewHolder(View v) {
			timeTv = (TextView) v.findViewById(R.id.clock_list_tv_time);
			detailTv = (TextView) v.findViewById(R.id.clock_list_tv_detail);
			chk = (CheckBox) v.findViewById(R.id.clock_list_chk_onoff);
			chk.setOnCheckedChangeListener(this);
			root = v;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// The row's colour and the bean's status change at once, before the server answers,
			// and a failed request leaves them changed.
			currentSelectedItem = mAdapter.getItem(this.pos);
			if (currentSelectedItem != null) {
				currentSeletedItemPosition = pos;
				root.setBackgroundColor(getResources()
						.getColor(
								isChecked ? R.color.white : R.color.gray_white));

				currentSelectedItem.setStatus(isChecked);
				SWHttpApi.holderAlarmUpdateStatus(act, memberId, holderId,
						currentSelectedItem.getAlarmId(), isChecked);
				ProgressHUD.showProgress(act, R.string.sos_seting);
			}
		}
	}

	/**
	 * 刷新列表时,设置是否显示新建图标(当列表的数据超过/等于MAX_LIST_NUMBER条或非管理员时隐藏新建图标)
	 */
	private void setAddIconVisibility() {
		// An example: with five alarms, or for a non-admin, the add button is hidden, while four
		// alarms for an admin show it.
		if (alarmList.size() >= MAX_LIST_NUMBER || !currentHolder.isAdmin()) {
			mRightView.setVisibility(View.INVISIBLE);
		} else {
			mRightView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The expression holds one '0' or '1' per day, and three fixed patterns map to the weekday,
	 * every-day and weekend labels. Any other pattern lists the short names of each day marked
	 * '1', in index order. For example, "0101000" gives the names at indexes 1 and 3, each
	 * followed by a space.
	 */
	private String repeatExpression2text(String expression) {
		if ("0111110".equals(expression)) {
			return getResources().getString(
					R.string.clock_weekday);
		}
		if ("1111111".equals(expression)) {
			return getResources().getString(
					R.string.clock_everyday);
		}
		if ("1000001".equals(expression)) {
			return getResources().getString(
					R.string.clock_weekend);
		}

		String[] dayOfWeek = getResources().getStringArray(R.array.week_days_short);

		StringBuffer strb = new StringBuffer();
		char[] dayFlags = expression.toCharArray();
		// Index i is used directly in the short day-name array, so that array needs at least as
		// many entries as the expression has characters.
		for (int i = 0; i < dayFlags.length; i++) {
			if (dayFlags[i] == '1') {
				strb.append(dayOfWeek[i] + " ");
			}
		}
		return strb.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_left:
			finish();
			break;
		case R.id.act_abs_btn_right:
			Intent i = new Intent(this, ClockSettingActivity.class);
			// A new alarm gets id -1, the default name, the current time, no repeat days and
			// enabled status, so the editor opens with valid values to change.
			AlarmInfoBean newAlarm = new AlarmInfoBean();
			newAlarm.setAlarmId(-1L);
			newAlarm.setAlarmName(getResources().getString(
					R.string.clock_setting));
			newAlarm.setAlarmTime(System.currentTimeMillis());
			newAlarm.setRepeatExpression("0000000");
			newAlarm.setStatus(true);
			i.putExtra("holder_alarm", newAlarm);
			startActivityForResult(i, REQUEST_CODE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result coded RESULT_CODE carries an alarm; any other result, such as backing out
		// of the editor, sends nothing.
		if (resultCode == RESULT_CODE) {
			AlarmInfoBean alarmInfoBean = (AlarmInfoBean) data
					.getSerializableExtra("holder_alarm");
			// An id of -1 means the alarm was started by the add button and is not yet on the
			// server, so it is created; any other id is updated.
			if (alarmInfoBean.getAlarmId() == -1) {
				SWHttpApi.createHolderAlarm(this, memberId, holderId,
						alarmInfoBean);
			} else {
				SWHttpApi.updateHolderAlarm(this, memberId, holderId,
						alarmInfoBean);
			}
			ProgressHUD.showProgress(this, R.string.sos_seting);
		}
	}
}
