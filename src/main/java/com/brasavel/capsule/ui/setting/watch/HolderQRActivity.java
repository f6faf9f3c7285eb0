/*
 * Shows a device's QR code and identifiers and lets the user drop the device. onCreate reads the
 * user and holder from the intent extras, sizes the views and requests the device's QR info, with
 * a progress indicator shown until onApiResult answers. A successful GET_QR_CODE_2 result draws a
 * 220dp code from the bind code, or from the IMEI when the bind code is empty, and shows or hides
 * the bind code row. The cancel button opens a confirmation dialog that unbinds the device for an
 * admin holder and cancels following otherwise. Either success clears local data for the holder
 * and returns to MainTabActivity asking for a device list refresh.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.QRCodeInfo;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.chat.AmrManager;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.QRCodeUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.MessageDialog;
import com.brasavel.widget.ProgressHUD;

/**
 * Receives the results of its own HTTP requests, because the activity passes itself as the
 * callback in onCreate and in the dialog.
 */
public class HolderQRActivity extends BaseActivity implements BaseApi.Callback {

	@ViewInject(R.id.icapsoo_image)
	private ImageView ivQRCode;
	private HolderBean currentHolder;
	private User currentUser;

	@ViewInject(R.id.holder_imei_code)
	private TextView tvIMEICode;
	@ViewInject(R.id.holder_bind_code)
	private TextView tvBindCode;
	@ViewInject(R.id.bind_code_layout)
	private LinearLayout bindCodeLayout;
	/**
	 * The QR image now shown. Each new QR result replaces it, and the previous bitmap is recycled
	 * only after the ImageView has switched to the new one.
	 */
	private Bitmap mQRBitmap;
	/**
	 * The logo drawn into the QR code. It is decoded the first time it is needed and reused for
	 * later QR images.
	 */
	private Bitmap mLogBitmap;
	@ViewInject(R.id.cancel_button)
	private Button btnCancel;
	private MessageDialog dialog;
	/**
	 * A reference to the activity for use inside the anonymous click listeners, where `this` is
	 * the listener.
	 */
	private HolderQRActivity act;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_qrcode, R.string.device_info, true);
		ViewUtils.inject(this);
		act = this;
		currentUser = (User) getIntent().getSerializableExtra("current_user");
		// Without a user the screen cannot work, so the app returns to login and the rest of setup
		// is skipped.
		if(currentUser==null){
			App.exitToLogin(this);
			return;
		}
		currentHolder = (HolderBean) getIntent().getSerializableExtra(
				"current_holder");
		if(currentHolder==null){
			finish();
			return;
		}
		// The views are sized before any content is set, so the QR image and the button share one
		// width.
		setViewDimension(getScreenWidth());
		// Admins see the button labelled as unbind. Other users keep the label from the layout.
		if (currentHolder.isAdmin()) {
			btnCancel.setText(getResources().getString(R.string.unbound));
		}
		// The bind code row stays hidden until a server reply carries a bind code.
		bindCodeLayout.setVisibility(View.GONE);
		tvIMEICode.setText(currentHolder.getImei());
		// The progress indicator shown next is dismissed in onApiResult, on success and on failure
		// alike.
		SWHttpApi.getDeviceQRCodeInfo(this, currentHolder.getHolderId());
		ProgressHUD.showProgress(act, R.string.getting_infomation);
	}

	private void setQRImage(QRCodeInfo info) {
		if (mLogBitmap == null) {
			mLogBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.logo);
		}
		// The old bitmap is held so it can be recycled after the ImageView points at the new one.
		// Recycling it first would leave the view drawing a recycled bitmap.
		Bitmap oldQrBitmap = mQRBitmap;
		// The bind code takes priority over the IMEI. For example, an empty bind code with IMEI
		// set encodes the IMEI, and a non-empty bind code is encoded instead.
		if (StringUtil.isEmpty(info.getBindCode())) {
			mQRBitmap = QRCodeUtils.createImage(info.getImei(),
					CommonUtils.dip2px(this, 220), CommonUtils.dip2px(this, 220),
					mLogBitmap);
		} else {
			mQRBitmap = QRCodeUtils.createImage(info.getBindCode(),
					CommonUtils.dip2px(this, 220), CommonUtils.dip2px(this, 220),
					mLogBitmap);
		}
		ivQRCode.setImageBitmap(mQRBitmap);
		if (oldQrBitmap != null) {
			oldQrBitmap.recycle();
		}
		setLayoutState(info);
	}

	private void setLayoutState(QRCodeInfo info) {
		if (currentHolder == null)
			return;
		tvIMEICode.setText(info.getImei());
		if (StringUtil.isEmpty(info.getBindCode())) {
			bindCodeLayout.setVisibility(View.GONE);
		} else {
			bindCodeLayout.setVisibility(View.VISIBLE);
			tvBindCode.setText(info.getBindCode());
		}
	}

	private int getScreenWidth() {
		return ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
	}

	private void setViewDimension(int width) {
		ViewGroup.LayoutParams params = ivQRCode.getLayoutParams();
		// Uses 80% of the screen width. For example, a 1080 px screen gives an 864 px square QR
		// view and an 864 px wide button.
		int itemWidth = (int) (0.8 * width);
		params.width = itemWidth;
		params.height = itemWidth;
		ivQRCode.setLayoutParams(params);
		ViewGroup.LayoutParams cancelLayoutParams = btnCancel.getLayoutParams();
		cancelLayoutParams.width = itemWidth;
		btnCancel.setLayoutParams(cancelLayoutParams);
	}

	@OnClick({ R.id.cancel_button })
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.cancel_button:
			showDialog();
			break;
		}
	}

	private void showDialog() {

		View dialogView = LayoutInflater.from(this).inflate(
				R.layout.dialog_cancel_attention, null);
		Button btnSbgg = (Button) dialogView.findViewById(R.id.btn_sbgg);
		Button btnAdd = (Button) dialogView.findViewById(R.id.btn_add);
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_title);
		TextView tvMessage = (TextView) dialogView
				.findViewById(R.id.tv_message);

		if (currentHolder.isAdmin()) {
			tvTitle.setText(R.string.unbound);
			tvMessage.setText(R.string.unbund_after);
		} else {
			tvTitle.setText(R.string.cancel_focused);
			tvMessage.setText(R.string.unattention_after);
		}

		dialog = new MessageDialog(this, R.style.dw_dialog, dialogView);
		dialog.show();
		btnAdd.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Records -1 as the last call time for this holder when the dialog is confirmed.
				// This happens even when neither request below is sent.
				App.AddLastCallTime(currentHolder.getHolderId(), -1);
				if (currentHolder.isAdmin()) {
					// Unbinding uses the holder stored as current in the database, not
					// currentHolder from the intent. The request is sent only when that holder has
					// a nonzero id and a non-empty IMEI.
					HolderBean holder = DBAdapter.getCurrentHolder(act);
					if ((holder.getHolderId() != 0)
							&& (holder.getImei() != null)
							&& !holder.getImei().equals("")) {
						ProgressHUD.showProgress(act, R.string.unbound);
						SWHttpApi.unBoundDevice(act, holder.getHolderId(),
								holder.getImei());
					} else {
						Toast.makeText(act, R.string.set_again_login,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Cancelling a follow sends the logged-in user's id together with the holder
					// id taken from the intent.
					String userId = App.getUser(act).getId() + "";
					if (DBAdapter.getCurrentHolder(act) != null) {
						ProgressHUD.showProgress(act, R.string.canceling);
						SWHttpApi.cancelFollow(act, userId,
								String.valueOf(currentHolder.getHolderId()));
					} else {
						ToastUtil.show(act, R.string.set_again_login);
					}
				}
				// The dialog closes whether a request was sent or only a toast was shown.
				dialog.dismiss();
			}
		});
		btnSbgg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onApiResult(boolean success, String errMsg, ApiEnum apiKey,
			ReturnBean<?> response, Object mToken) {
		// On success the progress indicator is dismissed first, for every API key.
		if (success) {
			ProgressHUD.dismissProgress(this);
			switch (apiKey) {
			case CANCEL_FOLLOW:
				// Deletes the database's current holder, while chat messages and push data are
				// cleared by the intent holder's id.
				DBAdapter.delHolder(this, DBAdapter.getCurrentHolder(this));
				AmrManager.getManager(). clearMessage(this,String.valueOf(currentUser.getId()),
						String.valueOf(currentHolder.getHolderId()));
				DBAdapter.deletePushDataByHolderId(this,
						currentHolder.getHolderId());
				// When no holders remain, all local data is deleted.
				if (DBAdapter.getHolders(this).size() == 0) {
					DBAdapter.delAllData(this);
				};
				Toast.makeText(
						this,
						getResources().getString(R.string.cancel_succeed),
						Toast.LENGTH_SHORT).show();
				Intent intent3 = new Intent(this, MainTabActivity.class);
				// CLEAR_TOP removes the activities above an existing MainTabActivity. The extra
				// asks that activity to reload its device list.
				intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent3.putExtra("com.brasavel.capsule.REFRESH_DEVICE_LIST", true);
				startActivity(intent3);
				finish();
				break;
			case UNBOUND_DEVICE:
				AmrManager.getManager().clearMessage(this, String.valueOf(currentUser.getId()),
						String.valueOf(currentHolder.getHolderId()));
				// Unbinding clears all push messages, whereas cancelling a follow deletes push
				// data only for this holder.
				DBAdapter.clearPushMessage(this);
				DBAdapter.delHolder(this, DBAdapter.getCurrentHolder(this));
				if (DBAdapter.getHolders(this).size() == 0){
					DBAdapter.delAllData(this);
				}
				Intent intent = new Intent(this, MainTabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.brasavel.capsule.REFRESH_DEVICE_LIST", true);
				startActivity(intent);
				finish();
				break;
			case GET_QR_CODE_2:
				// The reply can arrive after the activity has started finishing. In that case the
				// image is not drawn.
				if (!isFinishing()) {
					QRCodeInfo info = (QRCodeInfo) response.getObject();
					setQRImage(info);
				}
				break;
			}
		} else {
			// On failure, shows the server's message when a response exists and a generic
			// request-failure text otherwise.
			if (response != null) {
				ProgressHUD.dismissProgress(this, false, response.getMessage());
			} else {
				ProgressHUD.dismissProgress(this, false,
						R.string.request_failure);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Both bitmaps are recycled and set to null, so they are not kept after the activity is
		// gone.
		if (mLogBitmap != null) {
			mLogBitmap.recycle();
			mLogBitmap = null;
		}
		if (mQRBitmap != null) {
			mQRBitmap.recycle();
			mQRBitmap = null;
		}
		super.onDestroy();
	}
}
