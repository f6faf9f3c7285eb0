/*
 * Lets the user choose the safety zone's active hours and weekdays, then returns them to the
 * calling screen. Initial hours and a seven-character weekTime come from intent extras. Seven
 * check boxes write '0' or '1' into a shared StringBuffer, and the time row opens a
 * TimeRangeDialog with hourly choices. Save returns the hours and the buffer's text with result
 * code 106.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.widget.TimeRangeDialog;

import java.util.ArrayList;
import java.util.List;

public class SecurityZoneTimeSettingActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    @ViewInject(R.id.zone_set_time_layout)
    private LinearLayout ll_set_time;

    @ViewInject(R.id.security_set_time)
    private TextView tv_set_time;
    private Intent intent;
    private String startHours;
    private String endHours;
    private String start_endHours;
    private List<CheckBox> mWeekChkList;
    private String weekTime;
    /**
     * Working copy of weekTime that the check-box listeners edit one character at a time; it is
     * read only when saving.
     */
    private StringBuffer sb;
    private TimeRangeDialog mTimeRangeDialog;

    /**
     * Hour choices given to the range dialog: 25 entries from 00:00 through 24:00.
     */
    String[] countries = {"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00",
            "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00",
            "24:00"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightText(R.layout.act_security_zone_setting_time_range, 0, R.string.save, this, true);
        ViewUtils.inject(this);
        mTimeRangeDialog = new TimeRangeDialog(this, R.string.security_zone_time, countries);
        getIntentData();
        initWeekChkList();
        ll_set_time.setOnClickListener(new MyClickListener());

    }

    /**
     * 初始化数据
     */
    public void getIntentData() {
        // The weekTime extra must be non-null and at least seven characters long, or
        // initWeekChkList fails when it indexes it.
        intent = getIntent();
        weekTime = intent.getStringExtra("weekTime");
        startHours = intent.getStringExtra("startHours");
        endHours = intent.getStringExtra("endHours");
        start_endHours = startHours + "-" + endHours;
        tv_set_time.setText(start_endHours);
    }

    /**
     * 初始化checkbox
     */

    public void initWeekChkList() {
        mWeekChkList = new ArrayList<CheckBox>();
        // Boxes are found by the resource names security_set_rang_chk0 to chk6, so box i maps to
        // character i.
        char[] cs = weekTime.toCharArray();
        sb = new StringBuffer(weekTime);
        for (int i = 0; i < 7; i++) {
            final int finalI = i;
            CheckBox chk = (CheckBox) findViewById(getResources().getIdentifier(String.format("security_set_rang_chk%d", i),
                    "id", getPackageName()));
            // Boxes are checked before their listener is attached, so setup never writes to sb.
            if (('1' == cs[i])) {
                chk.setChecked(true);
                chk.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_chosed),
                        null);
            }
            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Drawable chkDrawable = null;
                    if (isChecked) {
                        chkDrawable = getResources().getDrawable(R.drawable.icon_chosed);
                        // Replaces character i in place, e.g. unchecking box 2 in "1111111" gives
                        // "1101111".
                        sb.deleteCharAt(finalI);
                        sb.insert(finalI, "1");
                    } else {
                        sb.deleteCharAt(finalI);
                        sb.insert(finalI, "0");
                    }
                    // A null drawable removes the check mark from an unchecked box.
                    buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, chkDrawable, null);

                }
            });
            mWeekChkList.add(chk);
        }
    }

    /**
     * 设置多语言显示
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Labels are reapplied from the week_days array on each resume; the array needs at least
        // seven entries.
        String[] week_days = getResources().getStringArray(R.array.week_days);
        for (int i = 0; i < mWeekChkList.size(); i++) {
            mWeekChkList.get(i).setText(week_days[i]);
        }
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
    public void onCheckedChanged(CompoundButton button, boolean b) {

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.act_abs_btn_left:
                finish();
                break;
            case R.id.act_abs_btn_right:
                weekTime = sb.toString();
                intent.putExtra("startHours", startHours);
                intent.putExtra("endHours", endHours);
                intent.putExtra("weekTime", weekTime);
                setResult(106, intent);

                finish();
                break;
            default:
                break;
        }

    }

    /**
     * Opens the range dialog seeded with the current range; a choice updates the fields and label
     * here, and it is only returned when Save is tapped.
     */
    public class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Log.i("test", "点击事件已出现,start_endHours的值为:" + start_endHours);
            mTimeRangeDialog.show(start_endHours, new TimeRangeDialog.OnTimeRangeChooseListener() {
                @Override
                public void onTimeRangeChoose(int start_index, String start_time, int end_index, String end_time) {

                    startHours = start_time;
                    endHours = end_time;
                    start_endHours = start_time + "-" + end_time;
                    tv_set_time.setText(start_endHours);
                }
            });
        }

    }
}
