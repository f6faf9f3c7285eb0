/*
 * Settings screen that shows the signed-in user's avatar, nickname and account, opens sub-screens
 * on tap, reports update state and handles logout. Update state lives in the shared
 * App.isHasVersion string: onResume turns it into the label text. checkUpdate then either shows a
 * toast, asks the server, or starts DownloadService with that string. onApiResult rewrites the
 * label, and on failure the string too, from the server reply. Logout goes through a confirm
 * dialog to the login service's logout, and its answer arrives in onLogoutRespond.
 */
package com.brasavel.capsule.ui.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.vellelia.truelifelogin.authentication.LoginService;
import com.vellelia.truelifelogin.constants.SDKEnvironment;
import com.vellelia.truelifelogin.interfaces.LoginServiceListener;
import com.vellelia.truelifelogin.models.Events;
import com.vellelia.truelifelogin.models.Screens;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.CheckUpdateBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.DownloadManager;
import com.brasavel.utils.DownloadService;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.textview.SuperTextView;

import java.util.Arrays;

public class SystemSettingsActivity extends BaseActivity implements View.OnClickListener, LoginServiceListener {
    @ViewInject(R.id.stvMsgRemind)
    SuperTextView stvMsgRemind;
    @ViewInject(R.id.stvFeedback)
    SuperTextView stvFeedback;
    @ViewInject(R.id.stvAbout)
    SuperTextView stvAbout;
    @ViewInject(R.id.stvAccount)
    SuperTextView stvAccount;
    @ViewInject(R.id.stvCheckUpdate)
    SuperTextView stvCheckUpdate;
    @ViewInject(R.id.civAvatar)
    ImageView userAvatar;
    @ViewInject(R.id.tvNickname)
    TextView tvNickname;
    @ViewInject(R.id.btExit)
    Button btExit;

    /**
     * Built lazily on the first logout tap and reused after that; dismissed in onDestroy so it
     * does not outlive the activity window.
     */
    private Dialog mExitDialong;
    /**
     * Login client whose logout result comes back to this activity, registered here as its
     * LoginServiceListener.
     */
    private LoginService mLoginService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_system_settings, R.string.system_settings, true);
        ViewUtils.inject(this);
        // Created before any click can reach the exit dialog, because onConfirm calls logout on
        // this object.
        mLoginService = new LoginService(this, Arrays.asList("public_profile", "mobile", "email", "references"),
                "https://www.google.com", SDKEnvironment.STAGING);
        // A null user skips filling the header here; onResume then sends the user to login.
        User user = App.getUser(this);
        if (user != null) {
            GlideUtil.showImage(this, user.getAvatar(), userAvatar, R.drawable.app_avatar_def);
            stvAccount.setRightString(CommonUtils.respaceJtoA(user.getMobile()));
            tvNickname.setText(user.getNickName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so edits made in UserInfoActivity and the latest
        // update state show up.
        setVersionView();
    }

    /**
     * Refreshes the header and the update label from App state; with no stored user it exits to
     * login but still sets the label.
     */
    private void setVersionView() {

        User user = App.getUser(this);
        if (user != null) {
            tvNickname.setText(user.getNickName());
            GlideUtil.showImage(this, user.getAvatar(), userAvatar, R.drawable.app_avatar_def);
        } else {
            App.exitToLogin(this);
        }
        // "2" leaves the label blank and "0" shows no new version. Any other value is what
        // checkUpdate passes on as a download URL, and it shows that a new version exists.
        if (App.isHasVersion.equals("2")) {
            stvCheckUpdate.setRightString("");
        } else if (App.isHasVersion.equals("0")) {
            stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
        } else {
            stvCheckUpdate.setRightString(getString(R.string.set_hasnewversion));
        }
    }

    @Override
    protected void onDestroy() {
        if (mExitDialong != null) {
            mExitDialong.dismiss();
        }
        super.onDestroy();
    }

    private void showPopupMenu() {
        intDialog();
        mExitDialong.show();
    }

    /**
     * Builds the dialog only once; later calls reuse the same instance.
     */
    private void intDialog() {
        if (mExitDialong == null) {
            mExitDialong = new ConfirmDialog(this, R.string.loginout_message, R.string.exit) {

                @Override
                public void onConfirm() {
                    // The result arrives later in onLogoutRespond, which leaves for login on
                    // success.
                    mLoginService.logout();
                }
            };
        }
    }

    @OnClick({R.id.userInfoLayout, R.id.stvAbout, R.id.btExit, R.id.stvCheckUpdate, R.id.stvFeedback, R.id.stvMsgRemind})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.userInfoLayout:
                startActivity(new Intent(SystemSettingsActivity.this, UserInfoActivity.class));
                break;
            case R.id.stvMsgRemind:
                startActivity(new Intent(SystemSettingsActivity.this, AlarmRemindSetActivity.class));
                break;
            case R.id.stvAbout://关于胶囊
                startActivity(new Intent(SystemSettingsActivity.this, AboutCapsuleActivity.class));
                break;
            case R.id.btExit://退出登录
                showPopupMenu();
                break;
            case R.id.stvCheckUpdate://检查更新
                checkUpdate();
                break;
            case R.id.stvFeedback://反馈意见
                startActivity(new Intent(SystemSettingsActivity.this, FeedBackActivity.class));
                break;
        }
    }

    /**
     * "0" only shows a toast, and "2" sends a server check answered in onApiResult. Anything else
     * is handed to DownloadService as the download URL. App.isDownload is set true before
     * startService, so a second tap only shows the downloading toast; nothing here resets it.
     */
    private void checkUpdate() {
        if (App.isHasVersion.equals("0")) {
            ToastUtil.show(this, R.string.checking_no_newversion);
        } else if (App.isHasVersion.equals("2")) {
            SWHttpApi.checkUpdate(this, CommonUtils.getVersionCode(this));
        } else {
            if (App.isDownload) {
                ToastUtil.show(this, R.string.set_downloading);
            } else {
                App.isDownload = true;
                Intent intent = new Intent(SystemSettingsActivity.this, DownloadService.class);
                intent.putExtra("downloadUrl", App.isHasVersion);
                startService(intent);
            }
        }
    }

    /**
     * The reply is cast to CheckUpdateBean, since checkUpdate is the only request sent from this
     * screen. A nonzero status opens the update dialog with that status. A failure or null reply
     * sets App.isHasVersion to "0", so later taps show a toast without asking the server again.
     */
    @Override
    public void onApiResult(boolean isSuccess, String errMsg, ApiEnum apiEnum, ReturnBean<?> paramObj, Object reqParam) {
        if (isSuccess && paramObj != null) {
            CheckUpdateBean updBean = (CheckUpdateBean) paramObj.getObject();
            if (updBean.getStatus() != 0) {
                DownloadManager downnload = new DownloadManager(this, updBean.getDownload(), updBean.getContent());
                downnload.showNoticeDialog(updBean.getStatus());
                stvCheckUpdate.setRightString(getString(R.string.set_hasnewversion));
            } else {
                ToastUtil.show(this, R.string.checking_no_newversion);
                stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
            }
        } else {
            ToastUtil.show(this, R.string.checking_no_newversion);
            App.isHasVersion = "0";
            stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
        }

    }

    /**
     * This callback and the others below are left empty, except onLogoutRespond.
     */
    @Override
    public void onRevokeAlready() {

    }

    @Override
    public void onRegisterError(String s) {

    }

    @Override
    public void onRegisterSuccess(String s, String s1) {

    }

    @Override
    public void onMappingSuccess(String s) {

    }

    @Override
    public void onMappingFailed(String s) {

    }

    @Override
    public void onMappingAlready(String s) {

    }

    @Override
    public void onLoginSuccess(String s, int i) {

    }

    @Override
    public void onLoginError(String s) {

    }

    @Override
    public void onCanceled() {

    }

    @Override
    public void onReceivedScreen(Screens screens) {

    }

    @Override
    public void onReceivedEvent(Events events) {

    }

    @Override
    public void onFindTrueIDApp(boolean b) {

    }

    @Override
    public void onForgotError(String s) {

    }

    @Override
    public void onForgotSuccess(String s, String s1) {

    }

    @Override
    public void onRefreshAccessToken(boolean b) {

    }

    @Override
    public void onRefreshAccessTokenFailed(String s) {

    }

    @Override
    public void onLogoutRespond(boolean b, String errorCode) {
        // On a successful logout the app goes to the login screen; otherwise it shows a failure
        // toast and the user stays here.
        if (b) {
            App.exitToLogin(this);
        } else {
            ToastUtil.showText(this, R.string.failed);
        }
    }

    @Override
    public void onGetInfoSuccess(String s, int i) {

    }

    @Override
    public void onGetInfoFailed(String s) {

    }
}
