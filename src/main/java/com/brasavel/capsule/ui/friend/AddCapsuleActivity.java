/*
 * Lets the user start adding a device from a button that opens the QR scanner screen. When the
 * launching intent forbids going back, the screen polls the server's holder list every 10 seconds
 * while resumed. Once the list, after App.processHolderList, has at least one entry, it opens the
 * main screen and finishes. In that mode the back key exits to login. The isRusume flag, set in
 * onResume and cleared in onPause, gates both the polling loop and the handling of results.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.zxing.CaptureActivity;
import com.brasavel.zxing.ZxingConfig;

import java.util.List;

/**
 * 用于添加设备界面 选择添加方案
 *
 */
public class AddCapsuleActivity extends BaseActivity implements Runnable {

  /**
   * 是否返回键可用，不可用时返回会退回登录，没有设备是不能进入首页的
   */
  public static String EXTRA_CAN_GO_BACK = "canGoBack";

  /**
   * Read once in onCreate. It defaults to true, so the back key works unless the extra is
   * explicitly false.
   */
  private boolean canGoBack;
  @ViewInject(R.id.ActCapsule_AddBtn)
  private View mAddBtn;
  /**
   * True only between onResume and onPause; answers arriving after a pause are dropped.
   */
  private boolean isRusume;
  private User mUser;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    canGoBack = getIntent().getBooleanExtra(EXTRA_CAN_GO_BACK, true);

    setContentView(R.layout.act_add_capsule, R.string.add_monitor, canGoBack);

    ViewUtils.inject(this);

    mUser = App.getUser(this);

  }

  @Override
  protected void onResume() {
    super.onResume();

    isRusume = true;
    if (!canGoBack) {
      // This starts the polling loop, and run reschedules itself from then on.
      run();
    }
  }

  @OnClick({ R.id.ActCapsule_AddBtn })
  public void onClick(View v) {
    // Only the scanner screen is started; the button's view argument is not read.
    Intent intent = new Intent(this,
      CaptureActivity.class);
    /*ZxingConfig是配置类
     * 是否播放提示音  震动
     * 设置扫描框颜色等
     * */
    ZxingConfig config = new ZxingConfig();
    config.setPlayBeep(true);
    config.setShake(true);
    config.setDecodeBarCode(false);
    config.setReactColor(R.color.white);
    config.setFrameLineColor(R.color.white);
    config.setFullScreenScan(false);

    startActivity(intent);
  }

  @Override
  public void onBackPressed() {
    if (canGoBack) {
      super.onBackPressed();
    } else {
      // With back disabled, leaving this screen goes to login rather than to a screen that needs a
      // device.
      App.exitToLogin(this);
    }
  }

  @Override
  public void run() {
    // Each pass sends one holder-list request and posts itself again on the button's handler 10000
    // ms later. The loop stops when onPause clears the flag and removes the pending callback.
    if (mUser != null && isRusume) {
      SWHttpApi.getHolderList(this, mUser.getId());

      mAddBtn.postDelayed(this, 10000);
    }
  }

  @Override
  public void onApiResult(boolean isSuccess, String msg, ApiEnum type, ReturnBean<?> returnBean,
      Object extction) {

    if (isSuccess && isRusume) {
      // Any successful answer is treated as a holder list. Both a null and an empty processed list
      // keep the user here.
      List<HolderBean> holderBeans = App.processHolderList(this, (List<HolderBean>) returnBean.getObject());
      if (holderBeans != null && holderBeans.size() > 0) {
        App.startMain(this, true);
        finish();
      }
    }
  }

  @Override
  protected void onDestroy() {
    // The callback is removed again here so no queued run fires after destroy.
    mAddBtn.removeCallbacks(this);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    isRusume = false;
    // The flag is cleared before the callback is removed, so a run already under way cannot post
    // itself again.
    mAddBtn.removeCallbacks(this);
    super.onPause();
  }
}
