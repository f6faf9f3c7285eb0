/*
 * Shows a privacy policy from bundled HTML in a WebView, with EN and TR versions and agree and
 * disagree buttons. initView sets up the WebView, loads the EN page and attaches clients that
 * share one progress bar. The chrome client sets the bar's value and hides it at 100, and the page
 * client hides it on finish and re-shows it for link navigation. onClick switches language by
 * reloading the matching asset and swapping the checked state and backgrounds of the two radio
 * buttons. Agree starts the code scan screen and disagree finishes this one. The page client also
 * passes any URL containing ".apk" to another app through ACTION_VIEW.
 */
package com.brasavel.capsule.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.ui.friend.CodeScanActivity;

public class PrivacyPolicyActivity extends BaseActivity {

        private String url = "";
        private String apkTag = ".apk";
        @ViewInject(R.id.webview)
        private WebView mWebview;
        @ViewInject(R.id.progressbar)
        private ProgressBar mPb;
        @ViewInject(R.id.button_agree)
        private Button mButtonYes;
        @ViewInject(R.id.button_disagree)
        private Button mButtonNo;
        @ViewInject(R.id.button_en)
        private RadioButton mButtonEn;
        @ViewInject(R.id.button_tr)
        private RadioButton mButtonTr;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.privacy_policy_webview, R.string.app_name, true);
                ViewUtils.inject(this);
                initView();
        }

        private void initView() {
                mWebview.setBackgroundColor(0); // 设置背景色
                // This drawable replaces the transparent colour set just above as the background
                // behind the page.
                mWebview.setBackgroundResource(R.drawable.privacy_policy_backgruoud);
                WebSettings webSettings = mWebview.getSettings();
                webSettings.setJavaScriptEnabled(true); // 可用JS
                webSettings.setSupportZoom(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setTextSize(WebSettings.TextSize.NORMAL);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                mPb.setVisibility(View.VISIBLE);
                mPb.setMax(100);
                // The page starts on the EN asset, which matches the EN button being marked below.
                mWebview.loadUrl("file:///android_asset/WikyEN.html");
                mWebview.setWebViewClient(new myWebViewClient());
                mWebview.setWebChromeClient(new myWebChromeClient());
                mButtonEn.setSelected(true);
        }

        @OnClick({R.id.button_agree, R.id.button_disagree,R.id.button_tr,R.id.button_en })
        public void onClick(View v) {
                Intent intent = new Intent();
                switch (v.getId()) {
                case R.id.button_agree:
                	// This activity is not finished here, so Back from the scan screen returns to
                	// the policy.
                	intent.setClass(this, CodeScanActivity.class);
                   startActivity(intent);
                        break;
                case R.id.button_disagree:
                        // The isFinishing check skips a second finish call while the activity is
                        // already closing.
                        if (!isFinishing()) {
                                finish();
                        }
                        break;
                case R.id.button_tr:
                      
                        // Each language click sets both radio buttons and both backgrounds
                        // explicitly, so the pair stays consistent whatever the earlier state. It
                        // then reloads the page, so a repeated click on the current language
                        // reloads the same page.
                        mButtonEn.setChecked(false);
                        mButtonTr.setChecked(true);
                        mButtonEn.setBackgroundResource(R.drawable.police_backgroud_right_withe);  
                        mButtonTr.setBackgroundResource(R.drawable.police_backgroud_blue);     
                        
                        mWebview.loadUrl("file:///android_asset/WikyTR.html");
                        break;
                case R.id.button_en:
                       
                        mButtonEn.setChecked(true);
                        mButtonTr.setChecked(false);
                        mButtonEn.setBackgroundResource(R.drawable.police_backgroud_right_blue);  
                        mButtonTr.setBackgroundResource(R.drawable.police_backgroud_white);  
                        
                        mWebview.loadUrl("file:///android_asset/WikyEN.html");
                        break;
                }
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
        }

        private class myWebViewClient extends WebViewClient {

                @Override
                public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (mPb.getVisibility() == View.VISIBLE) {
                                mPb.setVisibility(View.GONE);
                        }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // The ".apk" text may appear anywhere in the URL. The WebView load that
                        // raised this callback continues; the URL is only handed to another app as
                        // well.
                        if (url.contains(apkTag)) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                        }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Re-shows the bar for link navigation and keeps the default decision, so
                        // the WebView loads the link itself.
                        mPb.setVisibility(View.VISIBLE);
                        mPb.setMax(100);
                        return super.shouldOverrideUrlLoading(view, url);

                }

        }

        private class myWebChromeClient extends WebChromeClient {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                        mPb.setProgress(newProgress);
                        // The bar hides only at exactly 100 and reappears for any lower value, so
                        // it comes back on the next load after onPageFinished has hidden it.
                        mPb.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                        mPb.postInvalidate();
                        super.onProgressChanged(view, newProgress);
                }

        }

}
