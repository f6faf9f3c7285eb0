package com.brasavel.capsule.ui.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.widget.MessageDialog;

public class AboutCapsuleActivity extends BaseActivity {
	/**
	 * Set to 0 when DBAdapter reports no current holder.
	 */
	private long holderId;
	/**
	 * Keys for the title and URL extras put on the WebViewActivity intent.
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";

	@ViewInject(R.id.version_name)
	private TextView tvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about_capsule, R.string.about, true);
		ViewUtils.inject(this);

		// getCurrentHolder is called twice: once to test for null and once to read the id.
		if (DBAdapter.getCurrentHolder(this) != null) {
			holderId = DBAdapter.getCurrentHolder(this).getHolderId();
		} else {
			holderId = 0;
		}
		String versionName = null;
		PackageManager pm = getPackageManager();
		PackageInfo pi = null;
		// Looks up this app's own package with flags 0 to read its versionName.
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the lookup failed, pi stays null and tvVersion keeps its layout text. For example,
		// app name "X" with versionName "1.2" shows "X v1.2".
		if (pi != null) {
			versionName = getString(R.string.app_name) + " v" + pi.versionName;
			tvVersion.setText(versionName);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Type codes: 1 is the website, 2 an external page, 3 the FAQ asset and 4 the license asset.
	 * Any other type leaves url null, and WebViewActivity is still started with a null URL extra.
	 */
	private void loadUrl(String title, int type) {
		String url = null;
		switch (type) {
		case 1:
			url = "http://www.website.example/";
			break;
		case 2:
			url = "https://www.facebook.com/examplepage/";
			break;
		case 3:
			url = "file:///android_asset/kidsFAQ.html";
			break;
		case 4:
			url = "file:///android_asset/LisenseKid.html";
			break;
		default:
			break;
		}
		Intent intent = new Intent();
		intent.setClass(AboutCapsuleActivity.this, WebViewActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_TITLE, title);
		startActivity(intent);
	}

	/**
	 * xUtils routes all seven row ids here.
	 */
	@OnClick({ R.id.stvWeibo, R.id.stvWechat, R.id.stvFacebook,
			R.id.stvFaq, R.id.stvLicense, R.id.stvWebsite, R.id.stvRate })
	public void onClick(View v) {
		switch (v.getId()) {
		// The braces scope this case's local intent, so the stvRate case can declare its own.
		case R.id.stvWeibo: {
			Intent intent = new Intent();
			intent.setClass(AboutCapsuleActivity.this, WebViewActivity.class);
			String url = getString(R.string.about_gfwb_html);
			intent.putExtra(EXTRA_URL, url);
			intent.putExtra(EXTRA_TITLE, getString(R.string.about_gfwb));
			startActivity(intent);
		}
			break;
		case R.id.stvWechat:
			weixinShow();
			break;
		case R.id.stvFacebook:
			// The Facebook, FAQ and License rows are titled with the app name, while the Website
			// row uses about_gfwz.
			loadUrl(getString(R.string.app_name), 2);
			break;
		case R.id.stvFaq:
			loadUrl(getString(R.string.app_name), 3);
			break;
		case R.id.stvLicense:
			loadUrl(getString(R.string.app_name), 4);
			break;
		case R.id.stvWebsite:
			loadUrl(getString(R.string.about_gfwz), 1);
			break;
		case R.id.stvRate: {
			Uri uri = Uri.parse("market://details?id=com.wherecom.kidsconnect");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The dialog view is inflated with no parent. The dialog is final so the anonymous cancel
	 * listener can capture it.
	 */
	private void weixinShow() {
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.dialog_weixin_qrcode, null);
		Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
		final MessageDialog conditionDialog = new MessageDialog(this,
				R.style.dw_dialog, contentView);
		conditionDialog.show();
		// The listener is attached after show(). The button belongs to contentView, so a tap
		// dismisses this same dialog.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				conditionDialog.dismiss();
			}
		});
	}
}
