/*
 * Settings screen for the do-not-disturb and ring options, backed by AppSetDB. onCreate mirrors
 * the stored disturb flag and ring flag into two checkboxes, and shows the time-range rows only
 * while disturb is on. The stored range is a "start-end" string of hour labels taken from the
 * countries array. It is parsed at start and pushed through onTimeRangeChoose, the listener this
 * activity also hands to TimeRangeDialog.show, so storage and both summary texts are updated in
 * one place. Row taps flip their checkbox and save; direct checkbox taps save the state the
 * checkbox has already taken.
 */
package com.brasavel.capsule.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.database.AppSetDB;
import com.brasavel.widget.TimeRangeDialog;

/**
 * @名称 AlarmRemindSetActivity
 * @描述 报警提醒设置
 *
 */
public class AlarmRemindSetActivity extends BaseActivity implements
		TimeRangeDialog.OnTimeRangeChooseListener {

	@ViewInject(R.id.ck_open_switch)
	private CheckBox ck_open_switch;
	@ViewInject(R.id.tv_mdrtime)
	private TextView tv_mdrtime;
	@ViewInject(R.id.rl_mdr)
	private RelativeLayout rl_mdr;
	@ViewInject(R.id.tv_dtime)
	private TextView tv_dtime;
	@ViewInject(R.id.ck_voice_switch)
	private CheckBox ck_voice_switch;
	@ViewInject(R.id.rl_sos)
	private RelativeLayout rl_sos;
	@ViewInject(R.id.ll_dtime)
	private LinearLayout ll_dtime;
	@ViewInject(R.id.iv_line)
	private ImageView iv_line;

	private TimeRangeDialog mTimeRangeDialog;

	/**
	 * Holds 24 hour labels from "00:00" to "23:00", where each index equals the hour. It supplies
	 * the dialog's choices and turns stored times back into indexes.
	 */
	String[] countries = { "00:00", "01:00", "02:00", "03:00", "04:00",
			"05:00", "06:00", "07:00", "08:00", "09:00", "10:00", "11:00",
			"12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00",
			"19:00", "20:00", "21:00", "22:00", "23:00" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_alarmremindset,
				R.string.set_sos_reminding, true);
		ViewUtils.inject(this);

		// The dialog is built once and reused on every ll_dtime tap.
		mTimeRangeDialog = new TimeRangeDialog(this, R.string.set_disturb_dtime,
				countries);
		
		// ll_dtime and iv_line are visible only while disturb is enabled. onClick applies the same
		// rule.
		if (AppSetDB.isAppDisturb(this)) {
			ck_open_switch.setChecked(true);
			ll_dtime.setVisibility(View.VISIBLE);
			iv_line.setVisibility(View.VISIBLE);
		} else {
			ck_open_switch.setChecked(false);
			ll_dtime.setVisibility(View.GONE);
			iv_line.setVisibility(View.GONE);
		}

		if (AppSetDB.isForeRing(this)) {
			ck_voice_switch.setChecked(true);
		} else {
			ck_voice_switch.setChecked(false);
		}

		 // The stored value must contain "-". For example, "22:00-07:00" splits into "22:00" and
		 // "07:00".
		 String disturbTime = AppSetDB.getDisturbTime(this);
		 String startTime = disturbTime.split("-")[0];
		 String endTime = disturbTime.split("-")[1];
		 // indexOf gives each label's position, for example 22 and 7; a label missing from the
		 // array gives -1. The call also writes the same string back to AppSetDB.
		 onTimeRangeChoose(Arrays.asList(countries).indexOf(startTime), startTime,
				 Arrays.asList(countries).indexOf(endTime), endTime);

	}

	@OnClick({ R.id.ck_open_switch, R.id.rl_mdr, R.id.rl_sos,
			R.id.ck_voice_switch, R.id.ll_dtime })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_mdr:
			// A row tap flips the checkbox in code, then applies and saves the new state.
			ck_open_switch.setChecked(!ck_open_switch.isChecked());
			if (ck_open_switch.isChecked()) {
				AppSetDB.setAppDisturb(this, true);
				iv_line.setVisibility(View.VISIBLE);
				ll_dtime.setVisibility(View.VISIBLE);
			} else {
				AppSetDB.setAppDisturb(this, false);
				iv_line.setVisibility(View.GONE);
				ll_dtime.setVisibility(View.GONE);
			}

			break;
		case R.id.ck_open_switch:
			// A CheckBox toggles itself before its click handler runs, so the state is read as it
			// already stands.
			if (ck_open_switch.isChecked()) {
				AppSetDB.setAppDisturb(this, true);
				iv_line.setVisibility(View.VISIBLE);
				ll_dtime.setVisibility(View.VISIBLE);
			} else {
				AppSetDB.setAppDisturb(this, false);
				iv_line.setVisibility(View.GONE);
				ll_dtime.setVisibility(View.GONE);
			}

			break;
		case R.id.rl_sos:
			ck_voice_switch.setChecked(!ck_voice_switch.isChecked());
			AppSetDB.setForeRing(this, ck_voice_switch.isChecked());
			break;
		case R.id.ck_voice_switch:
			AppSetDB.setForeRing(this, ck_voice_switch.isChecked());
			break;
		case R.id.ll_dtime:
				// Opens the dialog with the currently stored range and this activity as its
				// listener.
				mTimeRangeDialog.show(AppSetDB.getDisturbTime(this), this);
			break;
		default:
			break;
		}
	}

	/**
	 * Saves the range first, then picks the summary text. For example, startIndex 8 and endIndex
	 * 18 use the *_today strings, while 22 and 7, or equal indexes, use the other pair. Each
	 * format string takes start, then end.
	 */
	@Override
	public void onTimeRangeChoose(int startIndex, String sTime, int endIndex,
			String eTime) {
		AppSetDB.setDisturbTime(this, sTime + "-" + eTime);

		if (startIndex < endIndex) {
			String mdrTime = String.format(
					getString(R.string.set_disturb_time_today), sTime, eTime);
			String dTime = String.format(
					getString(R.string.set_disturb_time1_today), sTime, eTime);
			tv_mdrtime.setText(mdrTime);
			tv_dtime.setText(dTime);
		} else {
			String mdrTime = String.format(
					getString(R.string.set_disturb_time), sTime, eTime);
			String dTime = String.format(
					getString(R.string.set_disturb_time1), sTime, eTime);
			tv_mdrtime.setText(mdrTime);
			tv_dtime.setText(dTime);
		}

	}

}
