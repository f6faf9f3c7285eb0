/*
 * Lets the user view and, for an admin holder, change a wearer's positioning mode, a frequency
 * from 0 to 4. The holder passed in the intent is shown first, then replaced by the detail fetched
 * from the server. Clicks only edit that fetched detail and the highlighted row. Saving sends the
 * frequency through a chain of requests handled in onApiResult: track mode (3) first fetches a
 * location code, and after the frequency call succeeds the detail is pushed and, in track mode, an
 * SMS carrying the code is sent. The local holder and its database row are rewritten on each
 * successful detail fetch or update.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderDetailBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;

/**
 * Acts as its own click listener and API callback, so every request result arrives in onApiResult,
 * keyed by ApiEnum.
 */
public class LocationModeActivity extends BaseActivity implements BaseApi.Callback,
        View.OnClickListener {
    @ViewInject(R.id.tv_power_save)
    private TextView tvPowerSave;
    @ViewInject(R.id.tv_frequency_normal)
    private TextView tvFrequencyNomal;
    @ViewInject(R.id.tv_frequency_quick)
    private TextView tvFrequencyQuick;
    @ViewInject(R.id.tv_track)
    private TextView tvTrack;
    @ViewInject(R.id.tv_high_power_save)
    private TextView tvHighPowerSave;

    @ViewInject(R.id.iv_power_save)
    private ImageView ivPowerSave;
    @ViewInject(R.id.iv_frequency_nomal)
    private ImageView ivFrequencyNomal;
    @ViewInject(R.id.iv_frequency_quick)
    private ImageView ivFrequencyQuick;
    @ViewInject(R.id.iv_track)
    private ImageView ivTrank;
    @ViewInject(R.id.iv_high_power_save)
    private ImageView ivHighPowerSave;
    /**
     * Parallel lists filled in initData, where index i holds the label and check mark for
     * frequency i, so both must keep the same length and order.
     */
    private ArrayList<ImageView> ivList;
    private ArrayList<TextView> tvList;

    private User currentUser;
    private HolderBean currentHolder;
    /**
     * Null until GET_HOLDER_DETAIL succeeds; it is the working copy that clicks edit and that
     * saving submits.
     */
    private HolderDetailBean mHolderDetailBean;
    private long monitorId;
    private long holderId;
    /**
     * Location code returned by GET_LOCATION_CODE, used only in the track-mode SMS.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = (User) getIntent().getSerializableExtra(
                "current_user");
        // Without a user the screen cannot act, so it returns to login before any layout is set.
        if (currentUser == null) {
            App.exitToLogin(this);
            return;
        }
        currentHolder = (HolderBean) getIntent().getSerializableExtra(
                "current_holder");
        if (currentHolder == null) {
            startActivity(new Intent(this, AddCapsuleActivity.class));
            finish();
            return;
        }
        // Only admins get the Save text button, with this activity passed as its listener; other
        // users see the mode read-only.
        if (currentHolder.isAdmin()) {
            setContentViewWithRightText(R.layout.act_loc_mode,
                    R.string.set_frag_positioning_mode, R.string.save, this,
                    true);
        } else {
            setContentView(R.layout.act_loc_mode,
                    R.string.set_frag_positioning_mode, true);
        }
        // Injection must come before initData, which puts the injected views into the lists.
        ViewUtils.inject(this);
        initData();
        // Shows the cached frequency at once; getHolderDetail later overwrites it with the server
        // value.
        setViewState(currentHolder.getFrequency());
        getHolderDetail();
    }

    private void initData() {
        monitorId = currentHolder.getMonitorId();
        holderId = currentHolder.getHolderId();
        tvList = new ArrayList<TextView>();
        tvList.add(tvPowerSave);
        tvList.add(tvFrequencyNomal);
        tvList.add(tvFrequencyQuick);
        tvList.add(tvTrack);
        tvList.add(tvHighPowerSave);
        ivList = new ArrayList<ImageView>();
        ivList.add(ivPowerSave);
        ivList.add(ivFrequencyNomal);
        ivList.add(ivFrequencyQuick);
        ivList.add(ivTrank);
        ivList.add(ivHighPowerSave);
    }

    /**
     * 获取穿戴者详情
     */
    private void getHolderDetail() {
        // With either id zero no request is sent, so mHolderDetailBean stays null and every click
        // in onClick is ignored.
        if (holderId != 0 && monitorId != 0) {
            SWHttpApi.getHolderDetail(this, monitorId, holderId);
            ProgressHUD.showProgress(this, R.string.get_capsule);
        }

    }

    // 设置工作模式选择状态
    private void setViewSelect(View view) {
        // Highlights the matching label and shows its check mark while dimming and hiding all the
        // others; a view not in tvList clears every row.
        for (int i = 0; i < tvList.size(); i++) {
            if (view.equals(tvList.get(i))) {
                tvList.get(i).setTextColor(
                        getResources().getColor(R.color.main_color));
                ivList.get(i).setVisibility(View.VISIBLE);
            } else {
                tvList.get(i).setTextColor(
                        getResources().getColor(R.color.main_text_color));
                ivList.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a frequency to its row, and the values match the list indexes, e.g. 3 selects tvTrack
     * at index 3; any other value leaves the rows as they are.
     */
    private void setViewState(int frequency) {
        switch (frequency) {
        case 3:
            setViewSelect(tvTrack);
            break;
        case 4:
            setViewSelect(tvHighPowerSave);
            break;
        case 0:
            setViewSelect(tvPowerSave);
            break;
        case 1:
            setViewSelect(tvFrequencyNomal);
            break;
        case 2:
            setViewSelect(tvFrequencyQuick);
            break;
        default:
            break;
        }
    }

    @Override
    @OnClick({ R.id.ll_power_save, R.id.ll_frequency_normal,
            R.id.ll_frequency_quick, R.id.ll_track,
            R.id.ll_high_power_save })
    public void onClick(View view) {
        // Edits need the server detail, so clicks before it arrives do nothing.
        if (mHolderDetailBean == null || currentHolder == null) {
            return;
        }
        if (currentHolder.isAdmin()) {
            switch (view.getId()) {
            case R.id.ll_power_save:
                mHolderDetailBean.setFrequency(0);
                setViewSelect(tvPowerSave);
                break;
            case R.id.ll_frequency_normal:
                mHolderDetailBean.setFrequency(1);
                setViewSelect(tvFrequencyNomal);
                break;
            case R.id.ll_frequency_quick:
                mHolderDetailBean.setFrequency(2);
                setViewSelect(tvFrequencyQuick);
                break;
            case R.id.ll_high_power_save:
                mHolderDetailBean.setFrequency(4);
                setViewSelect(tvHighPowerSave);
                break;
            case R.id.ll_track:
                mHolderDetailBean.setFrequency(3);
                setViewSelect(tvTrack);
                break;
            // Save button: the progress dialog is shown for both paths and is dismissed later in
            // onApiResult.
            case R.id.act_abs_btn_right:
                // 跟踪模式先获取定位码，其余模式直接提交
                if (mHolderDetailBean.getFrequency() == 3) {
                    SWHttpApi.getLocationCode(this, currentUser.getId());
                }else{
                    
                    SWHttpApi.setFrequency(this, String.valueOf(holderId),
                        String.valueOf(monitorId),
                        mHolderDetailBean.getFrequency());
                }
                ProgressHUD.showProgress(this, R.string.submiting);
                
                break;
            default:
                break;
            }
        }

    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiName,
            ReturnBean<?> rb, Object obj) {
        if (success) {
            switch (apiName) {
            case UPDATE_HOLDER_INFO:
                // The saved frequency is copied to the cached holder and its database row, then
                // the screen closes.
                currentHolder.setFrequency(mHolderDetailBean.getFrequency());
                DBAdapter.updateHolder(this, currentHolder);
                ProgressHUD.dismissProgress(this);
                finish();
                break;
            case GET_HOLDER_DETAIL:
                // Replaces any cached frequency with the server's value and redraws the selection.
                mHolderDetailBean = (HolderDetailBean) rb.getObject();
                currentHolder.setFrequency(mHolderDetailBean.getFrequency());
                DBAdapter.updateHolder(this, currentHolder);
                setViewState(mHolderDetailBean.getFrequency());
                ProgressHUD.dismissProgress(this);
                break;
            case LOCATION_FREQ:
                // The frequency call succeeded, so the full detail with the new frequency is
                // pushed next, and the dialog stays open for that request.
                SWHttpApi.updateHolderDetail(this, mHolderDetailBean);
                //跟踪发送短信
                if(mHolderDetailBean.getFrequency() == 3){
                    StringBuilder sb = new StringBuilder();
                    // The body is the code, the literal ",u_sms_tracking," and the user's mobile,
                    // e.g. code C and mobile M give "C,u_sms_tracking,M"; it goes to the holder's
                    // SIM through the system SMS app.
                    sb.append(code).append(",u_sms_tracking,").append(currentUser.getMobile());
                    CommonUtils.sendSmsBySystemApp(this, mHolderDetailBean.getSim(), sb.toString(), mHolderDetailBean.getChannelSms(),"定位频率");
                }
                break;
            case GET_LOCATION_CODE:
                // Second step of a track-mode save: the frequency request is sent now, and the
                // code is kept for the SMS sent once that request succeeds.
                SWHttpApi.setFrequency(this, String.valueOf(holderId),
                        String.valueOf(monitorId),
                        mHolderDetailBean.getFrequency());
                code = rb.getObject().toString();
                break;
            default:
                break;
            }
        } else {
            // Any failed request closes the progress dialog with a failure message, so the user
            // can try again.
            switch (apiName) {
            case UPDATE_HOLDER_INFO:
                ProgressHUD.dismissProgress(this, false, R.string.submit_failure);
                break;
            case GET_HOLDER_DETAIL:
                ProgressHUD.dismissProgress(this, false, R.string.progress_dialog_msg_failed_default);
                break;
            case LOCATION_FREQ:
                ProgressHUD.dismissProgress(this, false, R.string.submit_failure);
                break;
            default:
                break;
            }
            ProgressHUD.dismissProgress(this, false, R.string.progress_dialog_msg_failed_default);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
