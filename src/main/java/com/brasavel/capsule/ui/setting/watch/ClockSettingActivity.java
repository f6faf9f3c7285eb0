/*
 * Edits one alarm's time, name and repeat days and hands it back to the screen that started it.
 * onCreate takes the alarm from the "holder_alarm" extra or builds a default. initData seeds the
 * hour, minute and name, initWeekChkList seeds the seven day checkboxes and the repeat string, and
 * initWheelView positions the wheels on the seeded hour and minute. Wheels and checkboxes keep
 * currentHour, currentMinite and sbRepeatExpression current; saving copies them into the bean and
 * returns it with ClockListActivity.RESULT_CODE.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.AlarmInfoBean;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.EditTextUtils;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.wheel.ArrayWheelAdapter;
import com.brasavel.widget.wheel.OnWheelScrollListener;
import com.brasavel.widget.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 闹钟 设置
 */
public class ClockSettingActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	@ViewInject(R.id.clock_set_wheel_hour)
	private WheelView mHourWheel;
	@ViewInject(R.id.clock_set_wheel_minute)
	private WheelView mMinuteWheel;
	@ViewInject(R.id.clock_set_edt_tag)
	private EditText mClockTagEdt;
	/**
	 * Filled in onCreate; onResume labels its seven boxes, which relies on onCreate running first.
	 */
	private List<CheckBox> mWeekChkList;

	private AlarmInfoBean alarmInfoBean;

	/**
	 * Hour 0–23 and minute 0–59, each equal to its wheel's index.
	 */
	private int currentHour;
	private int currentMinite;
	/**
	 * Seven '0'/'1' characters, character i matching checkbox i.
	 */
	private StringBuffer sbRepeatExpression;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewWithRightText(R.layout.act_clock_setting,
				R.string.clock_edit, R.string.save, this, true);
		ViewUtils.inject(this);

		this.alarmInfoBean = (AlarmInfoBean) getIntent().getSerializableExtra(
				"holder_alarm");
		// Without an extra, a default alarm named by clock_setting, set to now, with no repeat
		// days and repeatFlag 0 is used.
		if(this.alarmInfoBean == null){
			alarmInfoBean = new AlarmInfoBean();
			alarmInfoBean.setAlarmName(getResources().getString(R.string.clock_setting));
			alarmInfoBean.setAlarmTime(System.currentTimeMillis());
			alarmInfoBean.setRepeatExpression("0000000");
			alarmInfoBean.setRepeatFlag(0);
		}
		
		// initData must run before initWheelView so the wheels start at the alarm's hour and
		// minute.
		initData();
		initWeekChkList();
		initWheelView();

	}

	/**
	 * Builds a timestamp for today at the chosen hour and minute with seconds and milliseconds
	 * zeroed, whatever the alarm's original date; e.g. 7 and 30 give today 07:30:00.000 local
	 * time.
	 */
	public long getAlarmTime(){
		Calendar minCal = Calendar.getInstance();
		minCal.set(Calendar.HOUR_OF_DAY, currentHour);
		minCal.set(Calendar.MINUTE, currentMinite);
		minCal.set(Calendar.SECOND, 0);
		minCal.set(Calendar.MILLISECOND, 0);
		LogUtils.e("设置后的闹钟时间："+CommonUtils.time2Date(minCal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"));
		return minCal.getTimeInMillis();
	}
	
	
	public void initWheelView() {
		// Labels are zero-padded to two digits, so index 7 shows "07" and each index equals its
		// value.
		String[] hours = new String[24];
		for (int i = 0; i < hours.length; i++) {
			if (i < 10) {
				hours[i] = "0" + i;
			} else {
				hours[i] = i + "";
			}
		}
		String[] minutes = new String[60];
		for (int i = 0; i < minutes.length; i++) {
			if (i < 10) {
				minutes[i] = "0" + i;
			} else {
				minutes[i] = i + "";
			}
		}

		final int textSize = ScreenUtils.dpToPxInt(this, 25);
		final int textSpace = ScreenUtils.dpToPxInt(this, 20);
		/**
		 * 设置 小时 滚轮
		 */
		ArrayWheelAdapter adapter = new ArrayWheelAdapter<String>(hours);
		mHourWheel.setAdapter(adapter);
		mHourWheel.setTextSize(textSize, textSpace);
		mHourWheel.setCyclic(true);
		mHourWheel.setVisibleItems(5);
		mHourWheel.setCurrentItem(currentHour, false);
		mHourWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// The value is read only when scrolling stops; the wheel index is the hour itself.
				currentHour = wheel.getCurrentItem();
			}
		});

		/**
		 * 设置 分钟滚轮
		 */
		ArrayWheelAdapter minuetAdapter = new ArrayWheelAdapter<String>(minutes);
		mMinuteWheel.setAdapter(minuetAdapter);
		mMinuteWheel.setTextSize(textSize, textSpace);
		mMinuteWheel.setCyclic(true);
		mMinuteWheel.setVisibleItems(5);
		mMinuteWheel.setCurrentItem(currentMinite, false);
		mMinuteWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				currentMinite = wheel.getCurrentItem();
			}
		});
	}

	public void initData() {
		// 根据闹钟时间初始化时、分，并初始化闹钟名称
		Date date = new Date(this.alarmInfoBean.getAlarmTime());
		SimpleDateFormat formatter1 = new SimpleDateFormat("HH");
		SimpleDateFormat formatter2 = new SimpleDateFormat("mm");
		String hourStr = formatter1.format(date);
		String minuteStr = formatter2.format(date);
		currentHour = Integer.parseInt(hourStr);
		currentMinite = Integer.parseInt(minuteStr);
		mClockTagEdt.setText(this.alarmInfoBean.getAlarmName());
		// Places the cursor after the name.
		mClockTagEdt.setSelection(mClockTagEdt.getText().length());
	}

	/**
	 * 根据闹钟的重复表达式初始化星期选择框
	 */
	public void initWeekChkList() {
		mWeekChkList = new ArrayList<CheckBox>();
		// The repeat string must hold at least seven characters; checkboxes watch_set_rang_chk0 to
		// watch_set_rang_chk6 are found by name, so index i ties box i to character i.
		final char[] chars = this.alarmInfoBean.getRepeatExpression().toCharArray();
		sbRepeatExpression = new StringBuffer(this.alarmInfoBean.getRepeatExpression());
		for (int i = 0; i < 7; i++) {
			final CheckBox chk = (CheckBox) findViewById(getResources()
					.getIdentifier(String.format("watch_set_rang_chk%d", i),
							"id", getPackageName()));
			// Checked days get the tick icon; unchecked days start without one.
			if ('1' == chars[i]) {
				chk.setChecked(true);
				chk.setCompoundDrawablesWithIntrinsicBounds(null, null,
						getResources().getDrawable(R.drawable.icon_chosed),
						null);
			}
			final int index = i;
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton btn,
						boolean isChecked) {
					Drawable drawable = null;
					if (isChecked) {
						drawable = getResources().getDrawable(
								R.drawable.icon_chosed);
						// The character at index is replaced, keeping the length at seven;
						// unchecking also clears the icon because drawable stays null.
						sbRepeatExpression.deleteCharAt(index);
						sbRepeatExpression.insert(index,"1");
					} else {
						sbRepeatExpression.deleteCharAt(index);
						sbRepeatExpression.insert(index,"0");
					}
					btn.setCompoundDrawablesWithIntrinsicBounds(null, null,
							drawable, null);
				}
			});
			mWeekChkList.add(chk);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Day labels come from the week_days array, and the name is limited to 32 characters.
		String[] weeks = getResources().getStringArray(R.array.week_days);
		for (int i = 0; i < 7; i++) {
			mWeekChkList.get(i).setText(weeks[i]);
		}
		EditTextUtils.limitInput(mClockTagEdt, 32);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent dataIntent = new Intent();
		switch (v.getId()) {
		case R.id.act_abs_btn_left:
			finish();
			break;
		case R.id.act_abs_btn_right:
			//进行输入的验证
			if(TextUtils.isEmpty(mClockTagEdt.getText().toString())){
				ToastUtil.show(this, R.string.please_input_clock_tag);
				return;
			}
			//对输入的值进行设置，传递到前面界面
			alarmInfoBean.setAlarmTime(getAlarmTime());//get往前面返回的时间
			// Also stores the new time as an "HH:mm" string.
			alarmInfoBean.setAlarmTimeStr(CommonUtils.time2Date(alarmInfoBean.getAlarmTime(), "HH:mm"));//设置闹钟时间字符串
			alarmInfoBean.setAlarmName(mClockTagEdt.getText().toString());//闹钟名称
			alarmInfoBean.setRepeatExpression(sbRepeatExpression.toString());
			dataIntent.putExtra("holder_alarm", alarmInfoBean);
			
			// This result code is what makes ClockListActivity send the alarm to the server.
			setResult(ClockListActivity.RESULT_CODE, dataIntent);
			finish();
			
			break;
		}
	}
	
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  }


}
