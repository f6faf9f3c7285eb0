/*
 * Edits one holder's time-range setting and saves it back to the server. onCreate resolves the
 * user and holder, builds the day boxes and range dialogs, shows a default TimeRangeSetting and
 * requests the stored one. The server's answer replaces mSetting and refreshes the views. Saving
 * reads the views rather than mSetting and sends either the care request or the class request,
 * depending on type. A successful save returns the sent status to the caller and closes the
 * screen.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.TimeRangeSetting;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.TimeRangeDialog;

/**
 * Class time ("type" 0: the watch is disabled in class) or care time ("type" 1) of one holder:
 * on/off, a morning and an afternoon range and the days of the week. Read from the server on
 * open, sent on save; the result carries the new on/off state under
 * WatchSettingActivity.EXTRA_BOOLEAN.
 */
public class WatchSetTimeRangeActivity extends BaseActivity implements View.OnClickListener {

    public static final int TYPE_CLASS = 0;
    public static final int TYPE_CARE = 1;

    /**
     * Thirteen hours from 00:00 to 12:00 are offered for the morning range; PM_HOURS offers 12:00
     * to 24:00 for the afternoon.
     */
    private static final String[] AM_HOURS = {"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00",
            "07:00", "08:00", "09:00", "10:00", "11:00", "12:00"};
    private static final String[] PM_HOURS = {"12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00",
            "19:00", "20:00", "21:00", "22:00", "23:00", "24:00"};
    /**
     * Box i stands for the i-th character of the repeat expression and the i-th name in week_days.
     */
    private static final int[] DAY_IDS = {R.id.set1_range_chk0, R.id.set1_range_chk1, R.id.set1_range_chk2,
            R.id.set1_range_chk3, R.id.set1_range_chk4, R.id.set1_range_chk5, R.id.set1_range_chk6};

    @ViewInject(R.id.set1_range_status)
    private CheckBox statusChk;
    @ViewInject(R.id.set1_range_am)
    private TextView amTv;
    @ViewInject(R.id.set1_range_pm)
    private TextView pmTv;
    private CheckBox[] dayChks = new CheckBox[7];

    private int type;
    private User currentUser;
    private HolderBean currentHolder;
    /**
     * Starts as a fresh setting so showSetting has something to show before the server answers.
     * Only a non-null answer replaces it.
     */
    private TimeRangeSetting mSetting = new TimeRangeSetting();
    private TimeRangeDialog amDialog;
    private TimeRangeDialog pmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every value other than TYPE_CARE is treated as class time below, since only TYPE_CARE is
        // ever tested.
        type = getIntent().getIntExtra("type", TYPE_CLASS);
        setContentViewWithRightText(R.layout.set1_act_time_range,
                type == TYPE_CARE ? R.string.set1_care_time : R.string.disbale_when_in_class, R.string.save, this, true);
        ViewUtils.inject(this);
        // WatchSettingActivity passes only the holder; the signed-in user is the member.
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        if (currentUser == null) {
            currentUser = App.getUser(this);
        }
        if (currentUser == null) {
            // Nothing below runs without a user, because the requests need its id.
            App.exitToLogin(this);
            return;
        }
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (currentHolder == null) {
            finish();
            return;
        }
        String[] weekDays = getResources().getStringArray(R.array.week_days);
        for (int i = 0; i < DAY_IDS.length; i++) {
            dayChks[i] = (CheckBox) findViewById(DAY_IDS[i]);
            dayChks[i].setText(weekDays[i]);
        }
        amDialog = new TimeRangeDialog(this, R.string.set1_range_am, AM_HOURS);
        pmDialog = new TimeRangeDialog(this, R.string.set1_range_pm, PM_HOURS);
        showSetting();
        if (type == TYPE_CARE) {
            SWHttpApi.getHodlerCareTimeRange(this, currentUser.getId(), currentHolder.getHolderId());
        } else {
            SWHttpApi.getHodlerDisableInClass(this, currentUser.getId(), currentHolder.getHolderId());
        }
        // The progress appears after the request is started. onApiResult dismisses it on any
        // failure and on either load answer, unless the screen is finishing.
        ProgressHUD.showProgress(this, R.string.loading);
    }

    private void showSetting() {
        statusChk.setChecked(mSetting.getStatus());
        amTv.setText(mSetting.getAmSec());
        pmTv.setText(mSetting.getPmSec());
        String repeat = mSetting.getRepeatExpression();
        for (int i = 0; i < dayChks.length; i++) {
            // Character i equal to '1' checks box i, and a null or short expression leaves the
            // later boxes unchecked. Example: "1000001" checks only the first and last boxes.
            dayChks[i].setChecked(repeat != null && repeat.length() > i && repeat.charAt(i) == '1');
        }
    }

    @Override
    @OnClick({R.id.set1_range_am_layout, R.id.set1_range_pm_layout})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set1_range_am_layout:
                // The dialog receives the current "start-end" text to preselect. The choice is
                // written back only to the text view, and mSetting stays unchanged.
                amDialog.show(amTv.getText().toString(), new TimeRangeDialog.OnTimeRangeChooseListener() {
                    @Override
                    public void onTimeRangeChoose(int start, String startName, int end, String endName) {
                        amTv.setText(startName + "-" + endName);
                    }
                });
                break;
            case R.id.set1_range_pm_layout:
                pmDialog.show(pmTv.getText().toString(), new TimeRangeDialog.OnTimeRangeChooseListener() {
                    @Override
                    public void onTimeRangeChoose(int start, String startName, int end, String endName) {
                        pmTv.setText(startName + "-" + endName);
                    }
                });
                break;
            // The save case arrives with the id act_abs_btn_right, because this activity is passed
            // as the listener to setContentViewWithRightText.
            case R.id.act_abs_btn_right:
                StringBuilder repeat = new StringBuilder();
                // The seven boxes give seven characters in box order; for example, only the second
                // box checked gives "0100000".
                for (CheckBox chk : dayChks) {
                    repeat.append(chk.isChecked() ? '1' : '0');
                }
                String am = amTv.getText().toString();
                String pm = pmTv.getText().toString();
                boolean status = statusChk.isChecked();
                if (type == TYPE_CARE) {
                    // The frequency is not edited on this screen. It is sent back as loaded, or as
                    // TimeRangeSetting's default when no setting came from the server.
                    SWHttpApi.setHolderCareTimeRange(this, currentUser.getId(), currentHolder.getHolderId(), am, pm,
                            repeat.toString(), mSetting.getFrequency(), status);
                } else {
                    SWHttpApi.setHolderDisbaleInClass(this, currentUser.getId(), currentHolder.getHolderId(), am, pm,
                            repeat.toString(), status);
                }
                ProgressHUD.showProgress(this, R.string.submiting);
                break;
        }
    }

    @Override
    public void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        // A finishing screen ignores all answers, so its progress is left as it is.
        if (isFinishing()) return;
        if (!success) {
            // Any failed call, whether a load or a save, shows the message and keeps the screen
            // open.
            ProgressHUD.dismissProgress(this, false, message);
            return;
        }
        switch (api) {
            case GET_DISABLE_IN_CLASS:
            case GET_CARE_TIME_RANGE:
                ProgressHUD.dismissProgress(this);
                // A success with no object keeps the current mSetting, so the default stays on
                // screen.
                if (result.getObject() != null) {
                    mSetting = (TimeRangeSetting) result.getObject();
                }
                showSetting();
                break;
            case SET_DISABLE_IN_CLASS:
            case SET_CARE_TIME_RANGE:
                ProgressHUD.dismissProgress(this, true, R.string.sos_set_succeed);
                Intent data = new Intent();
                // The tag is the status that was sent.
                data.putExtra(WatchSettingActivity.EXTRA_BOOLEAN, (Boolean) tag);
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
