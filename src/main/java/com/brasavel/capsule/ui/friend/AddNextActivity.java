/*
 * Collects a device IMEI or bind code, and if needed the device's SIM number, to bind or follow a
 * device. A 16-character code goes straight to bindBabyW2. Any other code first asks the server
 * whether the device has an admin: if it does, a follow request is sent; if not, the screen
 * switches to SIM-number entry. In that state, Next chains three steps: a registration code
 * request, a URL/config request, then an SMS to the device built from both answers. A content
 * observer on the SMS provider then opens the verification screen with the IMEI, phone, device
 * type and SMS channel. The imei, randomCode, mBean, deviceType and flag fields carry data between
 * these asynchronous steps.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.CandyBindBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.UrlBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.List;

/**
 *使用这个界面  输入IMEI或设备手机号码
 *
 */
public class AddNextActivity extends BaseActivity {

  /**
   * Extra key for the device's IMEI, passed to the first-binding screen on the direct-bind path.
   */
  public static final String WATCH_IMEI = "phone_imei";

  public static final String EXTRA_IMEI = "imei";

  public static final String EXTRA_DEVICE_TYPE = "deviceType";
  public static final String EXTRA_PHONE = "phone";
  public static final String EXTRA_CHANNEL_SMS = "channelSms";

  /**
   * Input mode: STATE_IMEI asks for an IMEI or bind code, STATE_PHONE for the device SIM number.
   * Back from STATE_PHONE returns to STATE_IMEI.
   */
  public static final int STATE_IMEI = 0;
  public static final int STATE_PHONE = 1;
  @ViewInject(R.id.AddNext_Hint)
  private TextView hintTV;
  @ViewInject(R.id.AddNext_Input)
  private EditText mEditText;
  /**
   * Filled from the GET_REGIST_CODE result and placed first in the SMS body.
   */
  private String randomCode;
  /**
   * Server config from GET_URL. sendSMS builds the message from it, and the observer reads its SMS
   * channel.
   */
  private UrlBean mBean;

  /**
   * Armed in the GET_URL handler just before the SMS goes out, and cleared by the observer on its
   * next call.
   */
  private boolean LOCAl_CONTENDOBSERVER;// 短信发出后等待观察者回调
  private InputMethodManager mInputManager;

  private int mState;
  /**
   * The IMEI kept across steps. It is set from the launching extra or by isAdmin, and it survives
   * setViewState clearing the text field.
   */
  private String imei;
  private ContentObserver mContentObserver;
  private int deviceType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.act_add_next, R.string.add_monitor, true);

    ViewUtils.inject(this);

    registerContentObserver();

    setViewState(STATE_IMEI);
    mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    // Showing the keyboard is deferred 300 ms so the request runs after onCreate has returned.
    mEditText.postDelayed(new Runnable() {

      @Override
      public void run() {
        mInputManager.showSoftInput(mEditText, 0);
      }
    }, 300);

    // An IMEI passed in, for example from the scanner, is acted on at once. Unlike the Next
    // button, this path skips format validation and the local duplicate check.
    imei = getIntent().getStringExtra(EXTRA_IMEI);
    if (TextUtils.isEmpty(imei)) {
      return;
    }
    mEditText.setText(imei);
    // A 16-character value binds directly only when a user is logged in; without a user it falls
    // through to the admin check.
    if (imei.length() == 16 && App.getUser(this) != null) {
      SWHttpApi.bindBabyW2(this, App.getUser(this).getId(), imei);
    } else if (!TextUtils.isEmpty(imei)) {
      isAdmin(imei);
    }
  }

  private void setViewState(int state) {
    mState = state;
    if (mState == STATE_IMEI) {
      mEditText.setHint(R.string.input_imei);
      hintTV.setText(R.string.imei_location);
      // The IMEI field is limited to 16 characters and the SIM field to 20. The text is cleared on
      // every switch, so the user's IMEI disappears from the field.
      setMaxTextLength(16);
    } else {
      mEditText.setHint(R.string.input_device_sim_number);
      hintTV.setText(R.string.device_sim_to_internet);
      setMaxTextLength(20);
    }
    mEditText.setText("");
  }

  private void setMaxTextLength(int maxLength) {
    // This replaces every filter on the field with a single length filter.
    InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
    mEditText.setFilters(filters);
  }

  @OnClick({ R.id.AddNext_NextBtn })
  public void onClick(View v) {
    if (v.getId() == R.id.AddNext_NextBtn) {
      if (mState == STATE_IMEI) {
        String iemi = this.mEditText.getText().toString();
        // StringUtil.isIMEIOrBindCode decides what counts as valid input here.
        if (!StringUtil.isIMEIOrBindCode(iemi)) {
          ToastUtil.show(this, R.string.input_imei);
          return;
        }

        // A code already among the locally stored holders only shows a toast and sends nothing.
        // Otherwise length decides: 16 characters bind directly, anything else starts the admin
        // check.
        if (isContainImei(iemi)) {
          ToastUtil.show(this, R.string.has_apply);
        } else if (iemi.length() == 16) {
          SWHttpApi.bindBabyW2(this, App.getUser(this).getId(), mEditText.getText().toString());
        } else {
          isAdmin(iemi);
        }
      } else {
        getCode();
      }
    }
  }

  private boolean isContainImei(String imei) {
    // Linear scan over the holders in the local database; entries with a null IMEI are skipped.
    List<HolderBean> list = DBAdapter.getHolders(this);

    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).getImei() != null && list.get(i).getImei().equals(imei)) {
        return true;
      }
    }
    return false;
  }

  private void isAdmin(String imei) {
    ProgressHUD.showProgress(this, R.string.getting_infomation);
    SWHttpApi.hasAdmin(this, imei);

    // The code is stored after the request is queued, so the HAS_ADMIN answer and the later steps
    // all use it.
    this.imei = imei;
  }

  private void applyFollow(String imei) {
    ProgressHUD.showProgress(this, R.string.submit);
    SWHttpApi.applyFollow(this, App.getUser(this).getId() + "", imei.trim());
  }

  private void getUrl() {
    if (!StringUtil.isEmpty(mEditText.getText().toString())) {
      ProgressHUD.showProgress(this, R.string.submit);

      // The check is on the field (the SIM number), but the request sends the stored IMEI.
      SWHttpApi.getUrl(this, imei);
    } else {
      ToastUtil.show(this, getResources().getString(R.string.add_new_device_no_phone_number));
    }
  }

  private void getCode() {
    if (!StringUtil.isEmpty(mEditText.getText().toString())) {
      ProgressHUD.showProgress(this, R.string.get_random_code);
      // The registration-code request is sent only when an IMEI was stored earlier by isAdmin or
      // the launch extra.
      if (imei != null) {
        SWHttpApi.getRegistCode(this, imei);
      }

    } else {
      ToastUtil.show(this, getResources().getString(R.string.add_new_device_no_phone_number));
    }
  }

  public void sendSMS(UrlBean mBean) {
    if (mBean == null) {
      return;
    }

    String phoneNum = mEditText.getText().toString();
    String mChannelSms = mBean.getChannel_sms();
    if (!StringUtil.isEmpty(phoneNum)) {
      String msg;

      // A null or empty devicetype ends the message with "1". Otherwise the two formats are the
      // same. For example, code R, IMEI X, ip I, port P and channel C give
      // "R,u_sms_ip,X,I,P,C,apn,1".
      if (mBean.getDevicetype() == null || mBean.getDevicetype().equals("")) {
        msg =
            randomCode + ",u_sms_ip," + imei.trim() + "," + mBean.getIp() + "," + mBean.getPort()
                + "," + mBean.getChannel() + ","
                + "apn,"
                + "1";
      } else {
        msg = randomCode
            + ",u_sms_ip,"
            + imei.trim()
            + ","
            + mBean.getIp()
            + ","
            + mBean.getPort()
            + ","
            + mBean.getChannel()
            + ","
            + "apn"
            + ","
            + mBean.getDevicetype();
      }
      CommonUtils.sendSmsBySystemApp(this, phoneNum, msg, mChannelSms, "验证码");

      try {
        // A missing or non-numeric devicetype makes parseInt throw NumberFormatException, so
        // deviceType keeps its earlier value.
        deviceType = Integer.parseInt(mBean.getDevicetype());
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // In the phone state, back returns to IMEI entry with an empty field instead of leaving the
    // screen.
    if (mState == STATE_IMEI) {
      super.onBackPressed();
    } else {
      setViewState(STATE_IMEI);
    }
  }

  @Override
  public void onStart(ApiEnum type, Object extction) {
    // Runs before every request, so each one shows the submit progress whatever the step.
    ProgressHUD.showProgress(this, R.string.submit);
  }

  @Override
  public void onApiResult(boolean isSuccess, String respondMessage, ApiEnum type,
      ReturnBean<?> returnBean, Object extraction) {
    // The code is null when there is no bean, so the string comparisons below simply fail instead
    // of throwing.
    final String code = returnBean != null ? returnBean.getCode() : null;
    switch (type) {
      case HAS_ADMIN:
        // Code "1" means an admin exists and leads to a follow request. Code "0" moves to
        // SIM-number entry. Anything else, including a missing bean, shows the server message.
        if (returnBean != null && "1".equals(code)) {
          // 已有管理员，申请关注
          applyFollow(imei);
        } else if (returnBean != null && "0".equals(code)) {
          setViewState(STATE_PHONE);
          ProgressHUD.dismissProgress(this);
        } else {
          ProgressHUD.dismissProgress(this, false, respondMessage);
        }

        break;
      case APPLY_FOLLOW:
        // Success opens the main screen once the dialog is dismissed. Codes 30002 and 40002 have
        // their own messages, and every other result shows the generic failure.
        if ("1".equals(code)) {
          ProgressHUD.dismissProgress(this, true, R.string.apply_succeed,
              new ProgressHUD.OnProgressDismissListener() {

                @Override
                public void onProgressDismiss(ProgressHUD hud) {
                  App.startMain(AddNextActivity.this, true);
                  finish();
                }
              });
        } else if ("30002".equals(code)) {
          ProgressHUD.dismissProgress(this, false, returnBean.getMessage());
        } else if ("40002".equals(code)) {
          ProgressHUD.dismissProgress(this, false, "您的设备属于定制版，请使用移动号码申请关注");
        } else {
          ProgressHUD.dismissProgress(this, false, R.string.apply_failure);
        }
        break;
      case GET_REGIST_CODE:
        if (isSuccess) {
          // A successful code request chains straight into the URL request, so the steps always
          // run in this order.
          randomCode = returnBean.getObject().toString();
          getUrl();
        } else {
          ToastUtil.show(this, getResources().getString(R.string.get_failure));
        }

        ProgressHUD.dismissProgress(this);
        break;
      case GET_URL:
        ProgressHUD.dismissProgress(this);
        if (isSuccess) {
          mBean = (UrlBean) returnBean.getObject();
          // The flag is armed before sendSMS hands the message to the system app, so the provider
          // change it causes is caught.
          LOCAl_CONTENDOBSERVER = true;
          sendSMS(mBean);
        }
        break;
      case BIND_BABYWEI2:
        if (isSuccess) {

          CandyBindBean bean = (CandyBindBean) returnBean.getObject();

          deviceType = bean.getDeviceType();

          // An admin bind to an Android-type device skips the success dialog. It asks device lists
          // to refresh, opens the first-binding screen with holder id, type and IMEI, then
          // finishes with the progress left up.
          if (bean.isAdmin() && App.isAndroidDevice(String.valueOf(deviceType))) {

            sendBroadcast(new Intent("com.brasavel.capsule.REFRESH_DEVICE_LIST"));
            Intent intent = new Intent();
            intent.putExtra(AddCapsuleVerifyActivity.EXTRA_HOLDER_ID, bean.getId());
            intent.putExtra(AddCapsuleVerifyActivity.EXTRA_DEVICE_TYPE, deviceType);

            intent.putExtra(WATCH_IMEI, bean.getImei());
            LogUtils.e(bean.getImei());

            intent.setClass(AddNextActivity.this, FirstBindingSetCapsuleInfoActivity.class);
            startActivity(intent);
            AddNextActivity.this.finish();
            return;
          }

          // Every other successful bind shows the success dialog. On dismiss it opens the main
          // screen only for an Android-type device, and it finishes either way.
          ProgressHUD.dismissProgress(this, true, R.string.message_operation_success,
              new ProgressHUD.OnProgressDismissListener() {
                @Override
                public void onProgressDismiss(ProgressHUD hud) {
                  if (App.isAndroidDevice(String.valueOf(deviceType))) {
                    App.startMain(AddNextActivity.this, true);
                  }
                  AddNextActivity.this.finish();
                }
              });
        } else if (returnBean != null) {
          ProgressHUD.dismissProgress(this, false, respondMessage);
        } else {
          ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
        }

        break;
      default:
        break;
    }
  }

  @Override
  protected void onDestroy() {
    // The keyboard is hidden before the window goes away; the observer is unregistered after
    // super.onDestroy.
    mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    super.onDestroy();
    if (mContentObserver != null) {
      this.getContentResolver().unregisterContentObserver(mContentObserver);
    }
  }

  private void registerContentObserver() {
    Uri SMS_INBOX = Uri.parse("content://sms/");
    mContentObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        // One launch per armed SMS. Unlike the verification screen, this one does not finish, so
        // back from the verification screen returns here.
        if (LOCAl_CONTENDOBSERVER) {
          LOCAl_CONTENDOBSERVER = false;
          Intent intent = new Intent();
          intent.putExtra(EXTRA_IMEI, imei);
          intent.putExtra(EXTRA_PHONE, mEditText.getText().toString());
          intent.putExtra(EXTRA_DEVICE_TYPE, deviceType);
          intent.putExtra(EXTRA_CHANNEL_SMS, mBean.getChannel_sms());
          intent.setClass(AddNextActivity.this, AddCapsuleVerifyActivity.class);
          startActivity(intent);
        }
      }
    };
    this.getContentResolver().registerContentObserver(SMS_INBOX, true, mContentObserver);
  }
}
