/*
 * Edits one volume schedule held in volumeInfoBean. A missing extra starts a new schedule, missing
 * times get defaults, and the views are filled from the bean. The time dialog writes its choice
 * straight into the bean. The volume and days are read from the seek bar and sbRepeatExpression
 * only on save, which puts the bean into the result and closes.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.VolumeInfoBean;
import com.brasavel.widget.TimeRangeDialog;

import java.util.Locale;

/**
 * 音量时段 设置: one volume schedule (level, start and end time, repeat days). It is handed back to
 * VolumeListActivity under "holder_volume" with RESULT_CODE; a volumeId of -1 makes the list add it,
 * any other id updates it there.
 */
public class WatchVolumeSettingActivity extends BaseActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	@ViewInject(R.id.set2_volume_seekbar)
	private SeekBar mVolumeSeekBar;
	@ViewInject(R.id.set2_volume_value)
	private TextView mVolumeValueTv;
	@ViewInject(R.id.set2_volume_img)
	private ImageView mVolumeImg;
	@ViewInject(R.id.set2_volume_time)
	private TextView mTimeTv;

	private static final int[] WEEK_CHK_IDS = { R.id.set2_volume_chk0,
			R.id.set2_volume_chk1, R.id.set2_volume_chk2,
			R.id.set2_volume_chk3, R.id.set2_volume_chk4,
			R.id.set2_volume_chk5, R.id.set2_volume_chk6 };

	/**
	 * The schedule being edited; it is returned whole on save.
	 */
	private VolumeInfoBean volumeInfoBean;
	/**
	 * Mirrors the seven day boxes with one '0' or '1' per box, kept in step by each box's
	 * listener.
	 */
	private StringBuffer sbRepeatExpression;
	private TimeRangeDialog mTimeRangeDialog;
	/** Every half hour from 00:00 to 24:00. */
	private String[] mTimes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.volumeInfoBean = (VolumeInfoBean) getIntent().getSerializableExtra(
				"holder_volume");
		if (this.volumeInfoBean == null) {
			volumeInfoBean = new VolumeInfoBean();
			// -1 marks a new schedule, and it also selects the add title below.
			volumeInfoBean.setVolumeId(-1);
			volumeInfoBean.setRepeatExpression("0000000");
			volumeInfoBean.setStatus(true);
		}
		// A new schedule comes without times: it starts as 08:00-18:00.
		if (volumeInfoBean.getStartTime() == null || volumeInfoBean.getEndTime() == null) {
			volumeInfoBean.setStartTime("08:00");
			volumeInfoBean.setEndTime("18:00");
		}
		setContentViewWithRightText(R.layout.set2_act_volume_setting,
				volumeInfoBean.getVolumeId() == -1 ? R.string.set2_volume_add
						: R.string.set2_volume_edit, R.string.save, this, true);
		ViewUtils.inject(this);
		findViewById(R.id.set2_volume_time_layout).setOnClickListener(this);

		// The 49 entries step by half an hour: i=0 gives "00:00", i=1 "00:30", i=47 "23:30" and
		// i=48 "24:00".
		mTimes = new String[49];
		for (int i = 0; i < mTimes.length; i++) {
			mTimes[i] = String.format(Locale.US, "%02d:%02d", i / 2, i % 2 * 30);
		}
		mTimeRangeDialog = new TimeRangeDialog(this, R.string.volume, mTimes);
		mTimeTv.setText(volumeInfoBean.getStartTime() + "-" + volumeInfoBean.getEndTime());

		// The bar counts from 0, so values are offset by MinValue: a stored value v puts the bar
		// at v - MinValue, and MinValue itself puts it at 0.
		mVolumeSeekBar.setMax(VolumeInfoBean.MaxValue - VolumeInfoBean.MinValue);
		mVolumeSeekBar.setOnSeekBarChangeListener(this);
		mVolumeSeekBar.setProgress(volumeInfoBean.getVolumeValue() - VolumeInfoBean.MinValue);
		// onCreate also calls showVolume directly, because setProgress does not report a value the
		// bar already has.
		showVolume(volumeInfoBean.getVolumeValue());
		initWeekChkList();
	}

	private void showVolume(int value) {
		mVolumeValueTv.setText(String.valueOf(value));
		// Only a value of exactly 0 shows the mute icon.
		mVolumeImg.setImageResource(value == 0 ? R.drawable.mute : R.drawable.volume);
	}

	/**
	 * 根据重复表达式初始化星期选择框 (index 0 is Sunday, as in week_days)
	 */
	private void initWeekChkList() {
		String repeat = volumeInfoBean.getRepeatExpression();
		// A missing or wrong-length expression becomes all days off, which keeps every setCharAt
		// index from 0 to 6 in range.
		if (repeat == null || repeat.length() != 7) {
			repeat = "0000000";
		}
		sbRepeatExpression = new StringBuffer(repeat);
		String[] weeks = getResources().getStringArray(R.array.week_days);
		for (int i = 0; i < 7; i++) {
			CheckBox chk = (CheckBox) findViewById(WEEK_CHK_IDS[i]);
			chk.setText(weeks[i]);
			if ('1' == repeat.charAt(i)) {
				// Checked boxes get their icon set by hand here. The listener is attached only
				// after setChecked, so this first check does not fire it.
				chk.setChecked(true);
				chk.setCompoundDrawablesWithIntrinsicBounds(null, null,
						getResources().getDrawable(R.drawable.icon_chosed), null);
			}
			final int index = i;
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
					Drawable drawable = isChecked ? getResources().getDrawable(
							R.drawable.icon_chosed) : null;
					// Each toggle writes only its own position; for example, unchecking the third
					// box of "1110000" gives "1100000".
					sbRepeatExpression.setCharAt(index, isChecked ? '1' : '0');
					btn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set2_volume_time_layout:
			mTimeRangeDialog.show(mTimeTv.getText().toString(),
					new TimeRangeDialog.OnTimeRangeChooseListener() {
						@Override
						public void onTimeRangeChoose(int start_index, String start_time,
								int end_index, String end_time) {
							// The chosen times go into the bean at once, before save.
							volumeInfoBean.setStartTime(start_time);
							volumeInfoBean.setEndTime(end_time);
							mTimeTv.setText(start_time + "-" + end_time);
						}
					});
			break;
		case R.id.act_abs_btn_right:
			// The bar's progress is turned back into a volume by adding MinValue again.
			volumeInfoBean.setVolumeValue(mVolumeSeekBar.getProgress() + VolumeInfoBean.MinValue);
			volumeInfoBean.setRepeatExpression(sbRepeatExpression.toString());
			Intent dataIntent = new Intent();
			dataIntent.putExtra("holder_volume", volumeInfoBean);
			// VolumeListActivity sends the create or update request only for this result code.
			setResult(VolumeListActivity.RESULT_CODE, dataIntent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Keeps the label in step with the bar for drags and for changes made in code alike.
		showVolume(progress + VolumeInfoBean.MinValue);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
