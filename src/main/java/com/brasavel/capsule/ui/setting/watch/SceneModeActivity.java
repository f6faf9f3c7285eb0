/*
 * Lets the user pick one of three sound modes for a holder and save that choice to the server.
 * onCreate reads the holder from the intent and highlights its stored mode. Tapping a row changes
 * the audioType field and the highlight, and the save button sends that value through SWHttpApi.
 * The outcome arrives in onApiResult, which on success writes the updated holder to the local
 * database and closes the screen.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;

public class SceneModeActivity extends BaseActivity implements BaseApi.Callback, View.OnClickListener {

    private HolderBean holderBean;
    @ViewInject(R.id.iv_general)   private ImageView ivGeneral;
    @ViewInject(R.id.iv_vibration) private ImageView ivVibration;
    @ViewInject(R.id.iv_mute)      private ImageView ivMute;
    @ViewInject(R.id.tv_general)   private TextView  tvGeneral;
    @ViewInject(R.id.tv_vibration) private TextView  tvVibration;
    @ViewInject(R.id.tv_mute)      private TextView  tvMute;

    /**
     * Both lists are filled in the same order as the scene_mode string array, so index i names the
     * same mode in each list and equals audioType minus one.
     */
    private ArrayList<ImageView> ivList;
    private ArrayList<TextView>  tvList;
    private int                  audioType = 1;      // 1 普通   2 震动  3 静音

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed here as a listener, and onClick handles the header's right button
        // id act_abs_btn_right as the save action.
        setContentViewWithRightText(R.layout.act_scene_mode, R.string.mydetail_activity_scene_mode, R.string.save,
                this, true);
        ViewUtils.inject(this);
        initData();
        // The holder's stored mode string is parsed with the field's starting value 1 as the
        // second argument, and the result drives the first highlight.
        audioType = StringUtil.toInt(holderBean.getAduiotype(), audioType);
        // Shifts the 1-based mode to a 0-based row: stored "3" gives position 2 and highlights
        // mute. A value outside 1 to 3 matches no case and leaves the rows as the layout drew
        // them.
        setViewState(audioType - 1);
    }

    private void initData() {
        holderBean = (HolderBean) getIntent().getSerializableExtra("current_holder");
        tvGeneral.setText(getSceneItems()[0]);
        tvVibration.setText(getSceneItems()[1]);
        tvMute.setText(getSceneItems()[2]);

        tvList = new ArrayList<TextView>();
        tvList.add(tvGeneral);
        tvList.add(tvVibration);
        tvList.add(tvMute);

        ivList = new ArrayList<ImageView>();
        ivList.add(ivGeneral);
        ivList.add(ivVibration);
        ivList.add(ivMute);
    }

    /**
     * Colors the text equal to view with the accent color and shows its check image, and resets
     * every other row. Because every caller here passes one of the three text views, only the
     * chosen row stays marked. This relies on tvList and ivList being index-aligned.
     */
    private void setViewSelect(View view) {
        for (int i = 0; i < tvList.size(); i++) {
            if (view.equals(tvList.get(i))) {
                tvList.get(i).setTextColor(getResources().getColor(R.color.main_color));
                ivList.get(i).setVisibility(View.VISIBLE);
            } else {
                tvList.get(i).setTextColor(getResources().getColor(R.color.main_text_color));
                ivList.get(i).setVisibility(View.GONE);
            }
        }
    }

    private void setViewState(int position) {
        switch (position) {
            case 0:
                setViewSelect(tvGeneral);
                break;
            case 1:
                setViewSelect(tvVibration);
                break;
            case 2:
                setViewSelect(tvMute);
                break;
        }
    }

    @Override
    public void onApiResult(boolean succeed, String message, ApiEnum api, ReturnBean<?> result, Object tag) {
        if (succeed) {
            switch (api) {
                case SET_AUDIO_TYPE:
                    // holderBean already holds the new mode, set in onClick before the request, so
                    // the saved value is stored locally before the screen closes.
                    DBAdapter.updateHolder(this, holderBean);
                    ProgressHUD.dismissProgress(this);
                    finish();
                    break;
            }
        } else {
            switch (api) {
                case SET_AUDIO_TYPE:
                    // On failure the screen stays open with a failure message; holderBean keeps
                    // the new mode in memory, but the database is not updated.
                    ProgressHUD.dismissProgress(this, false, R.string.progress_dialog_msg_failed_default);
                    break;
            }
        }
    }

    private String[] getSceneItems() {
        return getResources().getStringArray(R.array.scene_mode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    @OnClick({ R.id.ll_general, R.id.ll_vibration, R.id.ll_mute })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                // The int becomes its string form, so 2 becomes "2", and it is stored on the
                // holder before being sent.
                holderBean.setAduiotype(audioType + "");
                SWHttpApi.setAudioType(this, holderBean.getHolderId() + "", holderBean.getAduiotype());
                // This progress dialog is dismissed in onApiResult when the SET_AUDIO_TYPE result
                // arrives.
                ProgressHUD.showProgress(this, R.string.submiting);
                break;
            // Row taps only change the local selection; nothing is sent until save is pressed.
            case R.id.ll_general:
                audioType = 1;
                setViewSelect(tvGeneral);
                break;
            case R.id.ll_vibration:
                audioType = 2;
                setViewSelect(tvVibration);
                break;
            case R.id.ll_mute:
                audioType = 3;
                setViewSelect(tvMute);
                break;
        }
    }

}
