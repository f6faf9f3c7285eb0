/*
 * Lets the user manage the Wi-Fi networks saved on a holder device, and optionally shows nearby
 * networks found by scanning with the phone's Wi-Fi, all in one ListView with saved entries first.
 * onCreate asks the server for the saved list, and onApiResult stores it in savedWifiInfoList.
 * Tapping the search icon registers WIFIReceiver, switches Wi-Fi on if needed and starts a scan;
 * the first scan result fills scanWifiInfoList, rebuilds the list and toggles searching off again.
 * Tapping a row or the footer opens WiFiSettingDialog, and a long press on a saved row opens
 * DeleteDialog. Both send requests through SWHttpApi, whose replies come back to onApiResult,
 * which edits savedWifiInfoList and calls updateWifiList.
 */
package com.brasavel.capsule.ui.setting.watch;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.bean.WiFiInfo;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wifi设置
 * 
 */
public class WiFiSettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Injected by ViewUtils.inject in onCreate, so these views are null before that call.
	 */
	@ViewInject(R.id.ivSearch)
	private ImageView ivSearch;
	@ViewInject(R.id.tvState)
	private TextView tvState;
	@ViewInject(R.id.wifiList)
	private ListView wifiListView;

	/* 当前WiFi状态：无扫描，正在扫描 */
	private int CURRENT_STATE = STATE_NONE;
	/* 当前无扫描状态 */
	private static final int STATE_NONE = 0;
	/* 当前正在扫描状态 */
	private static final int STATE_SEARCH = 1;

	/**
	 * Wraps the phone's WifiManager and remembers whether this screen switched Wi-Fi on.
	 */
	private WifiController wifiController;
	private WIFIReceiver wifiReceiver;
	private WIFIAdapter wifiAdapter;
	/**
	 * Rows the adapter shows, rebuilt only by updateWifiList: savedWifiInfoList first, then scan
	 * results that are not already saved.
	 */
	private List<WiFiInfo> wifiInfoList;
	/**
	 * Latest scan results with the current connection at index 0; updateWifiList removes saved
	 * entries from this list in place.
	 */
	private List<WiFiInfo> scanWifiInfoList;
	/**
	 * Networks stored on the holder; null until the list request succeeds, then changed by add and
	 * delete replies, and limited to three by the settings dialog.
	 */
	private List<WiFiInfo> savedWifiInfoList;

	private WiFiSettingDialog settingDialog;
	private DeleteDialog deleteDialog;

	private User currentUser;
	private HolderBean currentHolder;

	private View listViewFooter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_wifisetting, R.string.wifi_setting, true);
		ViewUtils.inject(this);
		// 获取表蛋
		currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
		// finish() does not end onCreate, so the views below are still set up; with a holder, the
		// list request's reply arrives in onApiResult as GET_HOLDER_WIFI_LIST.
		if (currentHolder == null) {
			finish();
		} else {
			SWHttpApi.getHolderWiFiList(this, currentHolder.getHolderId());
		}
		wifiInfoList = new ArrayList<WiFiInfo>();

		wifiListView.setOnItemClickListener(this);
		wifiListView.setOnItemLongClickListener(this);
		wifiController = new WifiController(this);
		wifiAdapter = new WIFIAdapter(this);

		// The footer sits after the last data row, so its click position equals
		// wifiInfoList.size(); onItemClick relies on that to open the dialog for a new network.
		listViewFooter = getLayoutInflater().inflate(R.layout.act_wifisetting_list_footer, wifiListView, false);
		wifiListView.addFooterView(listViewFooter, null, true);
		wifiListView.setAdapter(wifiAdapter);

		settingDialog = new WiFiSettingDialog(this);
		deleteDialog = new DeleteDialog(this);
		deleteDialog.setCusTitle(R.string.confirm_Delete).setLeftBtnText(R.string.cancel).setRightBtnText(R.string.sos_number_delete);
		// The HUD stays up until onApiResult dismisses it.
		ProgressHUD.showProgress(this, R.string.loading, false);
	}

	/**
	 * 注册系统广播接收器
	 */
	private void registerReceiver() {
		Log.e("registerReceiver", "wifiReceiver==== " + wifiReceiver);
		// One receiver instance is reused, so unRegisterReceiver always unregisters the same
		// object that was registered.
		if (wifiReceiver == null) {
			wifiReceiver = new WIFIReceiver();
		}
		IntentFilter intentFilter = new IntentFilter();
		// Several actions are registered, but WIFIReceiver acts only on scan results.
		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		this.registerReceiver(wifiReceiver, intentFilter);
	}

	/**
	 * 取消接收器
	 */
	private void unRegisterReceiver() {
		if (wifiReceiver != null) {
			try {
				// Android throws IllegalArgumentException for a receiver that is not registered,
				// for example after a finished search already unregistered it; the catch lets
				// onDestroy call this unconditionally.
				this.unregisterReceiver(wifiReceiver);
			} catch (Exception e) {
				// 未注册时忽略
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Turns Wi-Fi back off only if this screen turned it on.
		wifiController.close();
		wifiInfoList.clear();
		unRegisterReceiver();
	}

	@OnClick({ R.id.ivSearch })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivSearch:
			updateState();
			break;
		}
	}

	/**
	 * 刷新wifi搜索状态
	 */
	private void updateState() {
		// Toggles between idle and searching. Entering a search registers the receiver before the
		// scan starts, so the result broadcast is not missed; leaving it closes Wi-Fi if opened
		// here and unregisters.
		if (CURRENT_STATE == STATE_NONE) {
			registerReceiver();
			wifiController.open();
			wifiController.startScan();
			CURRENT_STATE = STATE_SEARCH;
			rotateAnimation(ivSearch, 0.0f, 45.0f, 500);
			tvState.setText(getResources().getString(R.string.wifi_searching_hint));
		} else {
			CURRENT_STATE = STATE_NONE;
			rotateAnimation(ivSearch, 45.0f, 0.0f, 500);
			tvState.setText(getResources().getString(R.string.wifi_setting_hint));
			wifiController.close();
			unRegisterReceiver();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position equal to the list size is the footer row, which opens an empty dialog for
		// manual entry; any other row opens the dialog prefilled from that entry.
		if (position == wifiInfoList.size()) {
			settingDialog.show();
		} else {
			WiFiInfo wiFiInfo = wifiInfoList.get(position);
			settingDialog.show(wiFiInfo);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only entries with a server id (wifiId > 0), which are the saved ones, can be deleted.
		if (savedWifiInfoList == null || savedWifiInfoList.isEmpty()) {
			return false;
		}
		if (position < wifiInfoList.size()) {
			WiFiInfo wiFiInfo = wifiInfoList.get(position);
			if (wiFiInfo.getWifiId() > 0) {
				deleteDialog.delete(wiFiInfo);
				return true;
			}
		}
		return false;
	}

	/**
	 * 对应ListView适配器
	 * 
	 */
	private class WIFIAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public WIFIAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The count excludes the footer, which ListView adds itself around this adapter.
			return wifiInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return wifiInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; the ViewHolder is cached in the view tag, so findViewById runs
			// once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.act_wifisetting_item, parent, false);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			WiFiInfo wiFiInfo = wifiInfoList.get(position);
			holder.tvSSID.setText(wiFiInfo.getSsid());
			// Saved entries hide the lock and signal icons because they carry no live scan data;
			// scanned entries show the lock unless open and set the signal image level, 0 to 3.
			if (wiFiInfo.getWifiId() > 0) {
				holder.ivEncrypted.setVisibility(View.GONE);
				holder.ivWiFiSignalLevel.setVisibility(View.GONE);
			} else {
				if (wiFiInfo.isOpen()) {
					holder.ivEncrypted.setVisibility(View.GONE);
				} else {
					holder.ivEncrypted.setVisibility(View.VISIBLE);
				}
				holder.ivWiFiSignalLevel.setVisibility(View.VISIBLE);
				holder.ivWiFiSignalLevel.setImageLevel(wiFiInfo.getSignalLevel());
			}
			return convertView;
		}

		private class ViewHolder {
			TextView tvSSID;
			ImageView ivEncrypted;
			ImageView ivWiFiSignalLevel;

			public ViewHolder(View convertView) {
				tvSSID = (TextView) convertView.findViewById(R.id.tvSSID);
				ivEncrypted = (ImageView) convertView.findViewById(R.id.ivEncrypted);
				ivWiFiSignalLevel = (ImageView) convertView.findViewById(R.id.ivWiFiSignalLevel);
			}
		}

	}

	/**
	 * 自定义的dialog
	 * 
	 */
	private class WiFiSettingDialog extends Dialog implements android.view.View.OnClickListener {
		private EditText etSSID;
		private EditText etSSIDPWD;
		private TextView tvTitle;
		/**
		 * Either a fresh WiFiInfo for manual entry or the tapped row's own object, so edits change
		 * that row directly.
		 */
		private WiFiInfo info;
		/**
		 * True when info already has a server id, so confirming sends an update instead of an add.
		 */
		private boolean editFlag;

		public WiFiSettingDialog(Context context) {
			super(context, R.style.SW_Dialog);
			setContentView(R.layout.dialog_wifi_setting);
			tvTitle = (TextView) findViewById(R.id.tvTitle);
			etSSID = (EditText) findViewById(R.id.etSSID);
			etSSIDPWD = (EditText) findViewById(R.id.etSSIDPWD);
			findViewById(R.id.btn_alert_left).setOnClickListener(this);
			findViewById(R.id.btn_alert_right).setOnClickListener(this);
		}

		@Override
		public void show() {
			// Manual entry: the SSID field is shown and the title is hidden.
			info = new WiFiInfo();
			editFlag = false;
			tvTitle.setVisibility(View.GONE);
			etSSID.setVisibility(View.VISIBLE);
			etSSID.setText("");
			etSSIDPWD.setText("");
			tvTitle.setText("");
			super.show();
		}

		public void show(WiFiInfo wiFiInfo) {
			if (wiFiInfo == null) {
				return;
			}
			info = wiFiInfo;
			tvTitle.setVisibility(View.VISIBLE);
			// For a known network the SSID is shown as the title, while the hidden field still
			// holds it so onClick reads the same value.
			etSSID.setVisibility(View.GONE);
			etSSID.setText(wiFiInfo.getSsid());
			etSSIDPWD.setText(wiFiInfo.getPassword());
			tvTitle.setText(wiFiInfo.getSsid());
			Editable etext = etSSIDPWD.getText();
			// Places the cursor at the end of the prefilled password.
			Selection.setSelection(etext, etext.length());
			if (info.getWifiId() > 0) {
				editFlag = true;
			} else {
				editFlag = false;
			}
			super.show();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_alert_left:
				break;
			case R.id.btn_alert_right:
				String ssid = etSSID.getText().toString().trim();
				String ssidPwd = etSSIDPWD.getText().toString().trim();
				// Values are written into info before validation, so a rejected attempt still
				// leaves the typed text in that object.
				info.setSsid(ssid);
				info.setPassword(ssidPwd);
				// Checks run in this order: the three-network limit and the duplicate check (by
				// WiFiInfo equality) apply only to adds, then the empty SSID check, then the empty
				// password check for a secured network; each failure shows a toast and keeps the
				// dialog open.
				if (!editFlag && (savedWifiInfoList != null && savedWifiInfoList.size() == 3)) {
					ToastUtil.show(getContext(), R.string.wifi_setting_failed_exceeded);
					return;
				}
				if (!editFlag && savedWifiInfoList != null && savedWifiInfoList.contains(info)) {
					ToastUtil.show(getContext(), R.string.wifi_setting_failed_existed);
					return;
				}
				if (StringUtil.isEmpty(ssid)) {
					ToastUtil.show(getContext(), R.string.wifi_setting_failed_ssid_empty);
					return;
				}
				if (!info.isOpen() && StringUtil.isEmpty(ssidPwd)) {
					ToastUtil.show(getContext(), R.string.wifi_setting_failed_pwd_empty);
					return;
				}
				ProgressHUD.showProgress(WiFiSettingActivity.this, R.string.loading, false);
				if (editFlag) {
					SWHttpApi.updateHolderWiFi(WiFiSettingActivity.this, currentHolder.getHolderId(), info);
				} else {
					SWHttpApi.addHolderWiFi(WiFiSettingActivity.this, currentHolder.getHolderId(), info);
				}

				dismiss();
				break;
			default:
				return;
			}
			dismiss();
		}
	}

	private class DeleteDialog extends CustomAlertDialog {
		private WiFiInfo info;

		public DeleteDialog(Context context) {
			super(context);
		}

		/**
		 * Keeps the entry to delete so the confirm button knows what to send.
		 */
		public void delete(WiFiInfo info) {
			this.info = info;
			super.show();
		}

		@Override
		public void onRightBtnClick() {
			ProgressHUD.showProgress(WiFiSettingActivity.this, R.string.loading, false);
			SWHttpApi.deleteHolderWiFi(WiFiSettingActivity.this, currentHolder.getHolderId(), info);
			dismiss();
		}
	}

	/**
	 * 接收广播的Receiver
	 * 
	 */
	private class WIFIReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction.endsWith(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				LogUtils.e("WIFIReceiver---->扫描到了可用网络---->" + WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				// Results are used only while the phone is connected; the connection goes to index
				// 0 because getScanResults leaves it out. updateState then returns to idle and
				// unregisters this receiver, so one search gives one result set.
				WiFiInfo currentConnect = wifiController.getCurrentConnectionInfo();
				Log.e("scanWifiInfoList", "currentConnect " + currentConnect);
				if (currentConnect != null) {
					scanWifiInfoList = wifiController.getScanResults();
					scanWifiInfoList.add(0, currentConnect);
					updateWifiList();
					updateState();
				}
			}
		}
	}

	private void rotateAnimation(ImageView view, float sta, float end, long duration) {
		// The pivot is the view's centre, and fillAfter keeps the final angle, so the icon stays
		// at 45 degrees during a search.
		view.setVisibility(View.VISIBLE);
		AnimationSet animationSet = new AnimationSet(true);
		RotateAnimation mRotateAnimation = new RotateAnimation(sta, end,
										Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setDuration(duration);
		animationSet.addAnimation(mRotateAnimation);
		animationSet.setFillAfter(true);
		view.startAnimation(animationSet);
	}

	private void updateWifiList() {
		// Example: saved [A, B] and scan [C, A, D] give [A, B, C, D], because scan entries equal
		// to a saved one are skipped.
		wifiInfoList.clear();
		boolean isAllScanWiFi = true;
		if (savedWifiInfoList != null && !savedWifiInfoList.isEmpty()) {
			wifiInfoList.addAll(savedWifiInfoList);
			isAllScanWiFi = false;
		}
		if (scanWifiInfoList != null && !scanWifiInfoList.isEmpty()) {
			if (!isAllScanWiFi) {
				for (WiFiInfo wiFiInfo : savedWifiInfoList) {
					if (scanWifiInfoList.contains(wiFiInfo)) {
						// Removes the first equal entry from scanWifiInfoList itself, so the
						// removal persists for later rebuilds.
						scanWifiInfoList.remove(scanWifiInfoList.indexOf(wiFiInfo));
					}
				}
			}
			wifiInfoList.addAll(scanWifiInfoList);
		}
		wifiAdapter.notifyDataSetChanged();
	}

	@Override
	public void onApiResult(boolean isSuccess, String message, ApiEnum level1, ReturnBean<?> json, Object data) {
		// Success dismisses the HUD for every operation; UPDATE_HOLDER_WIFI needs no list change
		// because the dialog edited the row's object in place.
		if (isSuccess) {
			ProgressHUD.dismissProgress(this);
			switch (level1) {
			case GET_HOLDER_WIFI_LIST:
				if (json == null) {
					break;
				}
				savedWifiInfoList = (List<WiFiInfo>) json.getObject();
				// An empty or missing saved list leaves wifiInfoList untouched, so any scan rows
				// stay visible.
				if (savedWifiInfoList != null && !savedWifiInfoList.isEmpty()) {
					updateWifiList();
				}
				break;
			case ADD_HOLDER_WIFI:
				try {
					// The server returns the new id as the result object, and data is cast to the
					// WiFiInfo that was sent; a non-numeric id throws and is only logged, leaving
					// the list unchanged.
					long wifiId = Long.valueOf(json.getObject().toString());
					if (data != null) {
						WiFiInfo e = (WiFiInfo) data;
						e.setWifiId(wifiId);
						if (savedWifiInfoList == null) {
							savedWifiInfoList = new ArrayList<WiFiInfo>();
						}
						savedWifiInfoList.add(e);
						updateWifiList();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case DELETE_HOLDER_WIFI:
				if (data != null) {
					WiFiInfo info = (WiFiInfo) data;
					// Removal relies on WiFiInfo equality with the stored entry.
					savedWifiInfoList.remove(info);
					updateWifiList();
				}
				break;
			default:
				break;
			}
		} else {
			// A server message takes priority; otherwise a generic message is followed by a
			// per-operation one, and the later call decides what is shown.
			if (!StringUtil.isEmpty(message)) {
				ProgressHUD.dismissProgress(this, false, message);
			} else {
				ProgressHUD.dismissProgress(this, false, R.string.addinfo_getsb);
				switch (level1) {
				case GET_HOLDER_WIFI_LIST:
					ProgressHUD.dismissProgress(this, false, R.string.addinfo_getsb);
					break;
				case ADD_HOLDER_WIFI:
					ProgressHUD.dismissProgress(this, false, R.string.wifi_setting_failed_add);
					break;
				case DELETE_HOLDER_WIFI:
					ProgressHUD.dismissProgress(this, false, R.string.wifi_setting_failed_delete);
					break;
				case UPDATE_HOLDER_WIFI:
					ProgressHUD.dismissProgress(this, false, R.string.wifi_setting_failed_update);
					break;
				default:
					ProgressHUD.dismissProgress(this);
					break;
				}
			}
		}
	}

	private class WifiController {
		private WifiManager localWifiManager;
		/**
		 * Set only when open() switches Wi-Fi on; close() checks it, so Wi-Fi that was already on
		 * is never turned off here.
		 */
		private boolean wifiEnabledByMe;

		public WifiController(Context paramContext) {
			wifiEnabledByMe = false;
			localWifiManager = (WifiManager) paramContext.getSystemService(Context.WIFI_SERVICE);
		}

		private void open() {
			if (!localWifiManager.isWifiEnabled()) {
				wifiEnabledByMe = true;
				localWifiManager.setWifiEnabled(true);
			}
		}

		private void close() {
			if (localWifiManager.isWifiEnabled() && wifiEnabledByMe) {
				localWifiManager.setWifiEnabled(false);
			}
		}

		public void startScan() {
			LogUtils.e("**********WifiController->startScan*********");
			this.open();
			// The scan runs asynchronously; its results arrive at WIFIReceiver as
			// SCAN_RESULTS_AVAILABLE_ACTION.
			localWifiManager.startScan();
		}

		public List<WiFiInfo> getScanResults() {
			WiFiInfo currentConnect = getCurrentConnectionInfo();
			List<WiFiInfo> resultWiFis = new ArrayList<WiFiInfo>();
			List<ScanResult> scanResultList = localWifiManager.getScanResults();

			if (scanResultList != null && scanResultList.size() > 0) {
				for (ScanResult sr : scanResultList) {
					WiFiInfo tmpWiFiResult = new WiFiInfo(sr);
					// calculateSignalLevel with 4 levels maps the value to 0 to 3; networks at
					// level 0 and the connected SSID (case-insensitive) are dropped.
					tmpWiFiResult.setSignalLevel(WifiManager.calculateSignalLevel(tmpWiFiResult.getSignalLevel(), 4));
					if (tmpWiFiResult.getSignalLevel() > 0 && !tmpWiFiResult.getSsid().equalsIgnoreCase(currentConnect.getSsid())) {
						// When an equal entry exists, the earlier one is removed if compareTo
						// returns zero or less; the new entry is appended either way.
						if (resultWiFis.contains(tmpWiFiResult)) {
							int dupOrder = resultWiFis.indexOf(tmpWiFiResult);
							int compareResult = resultWiFis.get(dupOrder).compareTo(tmpWiFiResult);
							if (compareResult <= 0) {
								resultWiFis.remove(dupOrder);
							}
						}
						resultWiFis.add(tmpWiFiResult);
					}
				}
			}
			// Sorted so the strongest signal comes first.
			Collections.sort(resultWiFis, new SortByDBm());
			return resultWiFis;
		}

		public WiFiInfo getCurrentConnectionInfo() {
			WiFiInfo currentConnect = null;

			WifiInfo localWifiInfo = localWifiManager.getConnectionInfo();
			// Android reports the placeholder <unknown ssid> when no SSID is available, and then
			// null is returned; real SSIDs come wrapped in quotes, which are stripped.
			if (localWifiInfo != null && !localWifiInfo.getSSID().equals("<unknown ssid>")) {
				int connectSignalLevel = WifiManager.calculateSignalLevel(localWifiInfo.getRssi(), 4);
				String tmpSSID = localWifiInfo.getSSID().replace("\"", "");
				boolean hasPsd = checkIsCurrentWifiHasPassword(tmpSSID);

				currentConnect = new WiFiInfo(localWifiInfo.getBSSID(), connectSignalLevel, tmpSSID, !hasPsd);
			}
			return currentConnect;
		}

		/**
		 * 检查资源是否需要密码
		 */
		private boolean checkIsCurrentWifiHasPassword(String resSsid) {
			try {
				List<WifiConfiguration> configs = localWifiManager.getConfiguredNetworks();

				// Every uncertain case returns true, which means secured: SSIDs of two characters
				// or fewer, no configs, no matching current config, or an exception.
				if (resSsid == null || resSsid.length() <= 2) {
					return true;
				}
				String ssid = resSsid;
				if (resSsid.startsWith("\"") && resSsid.endsWith("\"")) {
					ssid = resSsid.substring(1, resSsid.length() - 1);
				}

				if (configs == null || configs.size() <= 0) {
					return true;
				}

				for (WifiConfiguration config : configs) {
					// 仅检查当前连接的
					if (config == null || config.status != WifiConfiguration.Status.CURRENT) {
						continue;
					}

					String configSsid = null;
					if (!TextUtils.isEmpty(config.SSID)) {
						configSsid = config.SSID;
						if (config.SSID.startsWith("\"") && config.SSID.endsWith("\"")) {
							configSsid = config.SSID.substring(1, config.SSID.length() - 1);
						}
					}
					// With an empty ssid the name check is skipped, and the first current config
					// decides.
					if (!TextUtils.isEmpty(ssid) && !ssid.equalsIgnoreCase(configSsid)) {
						continue;
					}

					// Bit 0 of allowedKeyManagement is KeyMgmt.NONE, so a current config with it
					// set is treated as open.
					if (config.allowedKeyManagement.get(0)) {// 表示不需要密码
						return false;
					} else {// 其他情况均视为验证热点
						break;
					}
				}
			} catch (Exception e) {

			}
			return true;
		}
	}

	/**
	 * Sorts by signal level, strongest first; equal levels compare as 0 and keep their order.
	 */
	class SortByDBm implements Comparator {
		public int compare(Object paramObject1, Object paramObject2) {
			WiFiInfo localWifiResult1 = (WiFiInfo) paramObject1;
			WiFiInfo localWifiResult2 = (WiFiInfo) paramObject2;
			if (localWifiResult1.getSignalLevel() < localWifiResult2.getSignalLevel()) {
				return 1;
			} else if (localWifiResult1.getSignalLevel() == localWifiResult2.getSignalLevel()) {
				return 0;
			} else {
				return -1;
			}
		}
	}
}
