/*
 * Shows one checkbox for whether video calls are forbidden on the holder passed in by the caller,
 * and keeps it in step with the server. onCreate loads the current value through
 * SWHttpApi.getHolderParams. onApiResult copies the returned HolderSetting flag into the checkbox,
 * and each toggle is sent back through SWHttpApi.setHolderParam. Both intent extras must be
 * present before any view or request is set up.
 */
package com.brasavel.capsule.ui.setting;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderSetting;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.widget.ProgressHUD;

/**
 * 禁止视频通话设置Activity
 */
public class ForbidVideoActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    @ViewInject(R.id.tv_explained)
    private TextView tv_explained;
    @ViewInject(R.id.shutdown_chk_onoff)
    private CheckBox checkBox;
    private User currentUser;
    private HolderBean currentHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a user no request can be sent, so the screen hands off to the login flow and
        // stops before inflating any layout.
        currentUser = (User) getIntent().getSerializableExtra("current_user");
        if (currentUser == null) {
            App.exitToLogin(this);
            return;
        }
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (currentHolder == null) {
            finish();
            return;
        }
        setContentView(R.layout.forbidvideoactivity_setvideo, R.string.forbid_video, true);
        ViewUtils.inject(this);

        checkBox.setOnCheckedChangeListener(this);
        SWHttpApi.getHolderParams(this, currentUser.getId(), currentHolder.getHolderId());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Writes the new checked state to the holder parameter identified by 8. No tag is passed,
        // so the result reaches onApiResult with a null tag.
        SWHttpApi.setHolderParam(this, currentUser.getId(), currentHolder.getHolderId(),
                8, isChecked,null);
    }

    @Override
    public void onApiResult(boolean isSuccess, String msg, ApiEnum api, ReturnBean<?> result, Object tag) {
        // Successful calls other than GET_DEVICE_PARAMS only close the progress indicator. On
        // failure the server's message is shown when a result came back, otherwise a generic
        // network error string.
        if (isSuccess) {
            ProgressHUD.dismissProgress(this);
            switch (api) {
                case GET_DEVICE_PARAMS:
                    HolderSetting setting = (HolderSetting) result.getObject();
                    boolean status = setting.isForbidVideoCall();
                    checkBox.setChecked(status);
                    break;
                default:
                    break;
            }
        } else {
            if (result != null) {
                ProgressHUD.dismissProgress(this, false, result.getMessage());
            } else {
                ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
            }
        }
    }

}
