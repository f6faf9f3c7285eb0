/*
 * Finishes binding a device, given the device's phone number, IMEI, type and SMS channel in the
 * intent extras. After the user types a verification code, boundDevice validates the input and
 * sends the bind request. On success the handler sends an SMS with the code through the system SMS
 * app and arms LOCAl_CONTENDOBSERVER. A content observer on the SMS provider, registered in
 * onCreate and unregistered in onDestroy, reacts to the next change while armed. It opens the
 * first-binding info screen with the holder id returned by the server and finishes. Tapping the
 * customer-service text dials CUSTOMER_PHONE_NUMBER.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;
import com.brasavel.widget.ProgressHUD;

public class AddCapsuleVerifyActivity extends BaseActivity {

  public final static String EXTRA_HOLDER_ID = "holderId";
  public final static String EXTRA_DEVICE_TYPE = "deviceType";
  public final static String CUSTOMER_PHONE_NUMBER = "4000000000";
  @ViewInject(R.id.ActVerify_CustomerPhone)
  private TextView cusPhoneTV;

  @ViewInject(R.id.iv_image_type)
  private ImageView iv_image_type;

  @ViewInject(R.id.et_verify_code)
  private EditText etVerifyCode;
  /**
   * A fresh value is made on each commit and sent with the bind request.
   */
  private String randomCode;
  /**
   * Holder id taken from the bind result, with 0 as the fallback value handed to toLong. It is
   * forwarded to the next screen.
   */
  private long mGetResultLong;
  private String capsulePhone;
  private String imei;
  private int deviceType = 1;
  private String channelSms = "0";
  /**
   * Set only after the bind succeeds and the SMS is handed to the system app. The observer clears
   * it, so one arming leads to at most one screen change.
   */
  private boolean LOCAl_CONTENDOBSERVER;// 短信发出后等待观察者回调
  private ContentObserver mContentObserver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.act_add_capsule_verify, R.string.verifing, true);

    ViewUtils.inject(this);
    cusPhoneTV.setText(Html.fromHtml(getString(R.string.customer_service_phone)));
    // getExtras() is dereferenced directly, so this screen must be started with extras.
    capsulePhone = getIntent().getExtras().getString("phone");
    imei = getIntent().getExtras().getString("imei");
    // Bundle.getInt returns 0 when the key is absent, which overwrites the field's initial 1. Any
    // value other than 2 picks the second icon.
    deviceType = getIntent().getExtras().getInt(EXTRA_DEVICE_TYPE);
    channelSms = getIntent().getExtras().getString("channelSms");

    if (deviceType == 2) {
      iv_image_type.setImageResource(R.drawable.confirm_code_icon);
    } else {
      iv_image_type.setImageResource(R.drawable.confirm_code_jn_icon);
    }

    // Registered before any SMS can be sent, so the first provider change after arming is seen.
    registerContentObserver();

  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mContentObserver != null) {
      this.getContentResolver().unregisterContentObserver(mContentObserver);
    }
  }

  @OnClick({ R.id.ActVerify_CommitBtn, R.id.ActVerify_CustomerPhone })
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.ActVerify_CommitBtn:
        boundDevice();

        break;
      case R.id.ActVerify_CustomerPhone:
        Utility.makeCall(this, CUSTOMER_PHONE_NUMBER);
        break;
      default:
        break;
    }
  }

  private void sendMsg() {

    // The message is the trimmed code, the literal ",u_sms_verifi," and the current user's mobile.
    // For example, the code 1234 gives "1234,u_sms_verifi," followed by that mobile number.
    String msg = etVerifyCode.getText().toString().trim() + ",u_sms_verifi," + App.getUser(this)
        .getMobile();
    CommonUtils.sendSmsBySystemApp(this, capsulePhone, msg, channelSms, "绑定");

  }

  private void boundDevice() {
    // Checks run in order: an empty code shows a toast first, then an empty device phone shows
    // another. Only when both pass is a request built.
    if (StringUtil.isEmpty(etVerifyCode.getText().toString())) {
      ToastUtil.show(this, getResources().getString(R.string.forgot_password_second_step_title));
    } else if (StringUtil.isEmpty(capsulePhone)) {
      ToastUtil.show(this, getResources().getString(R.string.add_new_device_no_phone_number));
    } else {

      randomCode = CommonUtils.getRandomCode();
      User user = App.getUser(this);
      // A missing user, or one with id 0, ends the flow at login before any request.
      if (user == null || user.getId() == 0) {
        App.exitToLogin(this);
        return;
      }
      int userId = user.getId();
      // With no IMEI it returns silently, without a toast and before the progress dialog would
      // appear.
      if (imei == null) {
        return;
      }
      SWHttpApi
          .boundDevice(this, userId + "", imei, etVerifyCode.getText().toString(), randomCode,
              capsulePhone);

      // The progress shown here is dismissed in onApiResult on every path.
      ProgressHUD.showProgress(this, R.string.verifing);
    }
  }

  @Override
  public void onApiResult(boolean isSuccess, String respondMessage, ApiEnum type,
      ReturnBean<?> returnBean, Object extraction) {

    // The SMS is sent before the flag is armed and the holder id is stored. Both happen in this
    // same main-thread callback, before the observer can run.
    if (isSuccess) {
      ProgressHUD.dismissProgress(this);
      sendMsg();
      LOCAl_CONTENDOBSERVER = true;
      mGetResultLong = StringUtil.toLong(returnBean.getObject(), 0L);

    } else {
      if (returnBean != null) {
        // Codes 40001 and 40005 show the same customised-version tip. Any other code shows the
        // server's message, and a null bean shows the generic bind-failure text.
        if ("40001".equals(returnBean.getCode())) {
          ProgressHUD.dismissProgress(this, false, R.string.mobile_customised_version_tips);
        } else if ("40005".equals(returnBean.getCode())) {
          ProgressHUD.dismissProgress(this, false, R.string.mobile_customised_version_tips);
        } else {
          ProgressHUD.dismissProgress(this, false, returnBean.getMessage());
        }
      } else {
        ProgressHUD.dismissProgress(this, false, R.string.bound_failure);
      }
    }
  }

  private void registerContentObserver() {
    // The observer watches the whole SMS provider with descendants included. Any change while
    // armed counts as the sent message, not only the one from sendMsg.
    Uri SMS_INBOX = Uri.parse("content://sms/");
    // The Handler is created on the thread running onCreate, so onChange runs on the main thread
    // alongside onApiResult.
    mContentObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        LogUtils.e("注册短信观察者，实现短信发送成功的回调 uri == " + uri);
        if (LOCAl_CONTENDOBSERVER) {
          // The flag is cleared before the activity starts, so repeated notifications for the same
          // write cannot open the next screen twice.
          LOCAl_CONTENDOBSERVER = false;
          Intent intent = new Intent(AddCapsuleVerifyActivity.this,
              FirstBindingSetCapsuleInfoActivity.class);
          intent.putExtra(EXTRA_HOLDER_ID, mGetResultLong);
          intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
          startActivity(intent);
          finish();
        }
      }
    };
    this.getContentResolver().registerContentObserver(SMS_INBOX, true, mContentObserver);
  }
}
