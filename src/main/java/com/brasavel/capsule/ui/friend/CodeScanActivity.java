/*
 * Runs a camera preview that scans codes and opens the add-device screen with the first decoded
 * value that passes StringUtil.isIMEIOrBindCode. Each symbol's text is first cut down by getCode,
 * and the preview is paused, resumed and released along with this activity.
 */
package com.brasavel.capsule.ui.friend;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.CameraPreview;
import com.brasavel.widget.ProgressHUD;

import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class CodeScanActivity extends BaseActivity implements CameraPreview.ScanCodeCallback, View.OnClickListener  {
	

	static {
		// Loads the native iconv library once, when the class is first initialized, before any
		// preview is built.
		System.loadLibrary("iconv");
	}
	private CameraPreview mPreview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Portrait is locked before the content view and the preview are created.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentViewWithRightText(R.layout.act_code_scan, R.string.add_scan_ewm,R.string.manual_add,this,true);
		ViewUtils.inject(this);
		mPreview = new CameraPreview(this,this);
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);
	}
	
	@Override
	protected void onPause() {
		mPreview.pause();
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
		mPreview.resume();
	}
	
	protected void onDestroy() {
		mPreview.release();
		super.onDestroy();
	}
	
	@Override
	public boolean onScanSymbols(SymbolSet syms) {
		// Only the first matching symbol is used: it is sent as the "imei" extra and this screen
		// finishes, so later symbols in the set cannot start a second add screen; false means no
		// symbol matched.
		for(Symbol sym : syms) {
			String code = getCode(sym.getData());
			if(StringUtil.isIMEIOrBindCode(code)){
				Intent intent = new Intent(this,AddNextActivity.class);
				intent.putExtra("imei", code);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return false;
	}

	public String getCode(String code){
		// Lowercasing first means "Code=" or "CODE=" also match, and the result is always
		// lowercase; everything after the first "code=" is kept, e.g. "x?Code=AB12" gives "ab12",
		// and text without the marker comes back whole but lowercased.
		String temp = code.toLowerCase();
		if(temp.contains("code=")){
			temp = temp.substring(temp.indexOf("code=")+"code=".length(), temp.length());
		} 
		return temp;
	}
	
	@Override
	public void onCameraError() {
		// Shows the camera error in the progress overlay and closes the scanner once it is
		// dismissed.
		ProgressHUD.dismissProgress(this, false, R.string.start_canera_error, new ProgressHUD.OnProgressDismissListener() {
			@Override
			public void onProgressDismiss(ProgressHUD hud) {
				finish();
			}
		});
	}

	@Override
	@OnClick({R.id.act_abs_btn_right,R.id.ActScan_FindBtn})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_abs_btn_right://直接添加
			// Manual add opens the next screen with no "imei" extra and closes the scanner, while
			// the not-found screen opens on top so back returns here.
			startActivity(new Intent(this,AddNextActivity.class));
			finish();
			break;
		case R.id.ActScan_FindBtn://找不到二维码
			startActivity(new Intent(this,AddNoFindEwmActivity.class));
			break;
		default:
			break;
		}
	}
}
