/*
 * Shows the bundled FAQ page from the app assets in a WebView, with a progress bar that tracks
 * loading. initView configures the WebView, starts loading the asset and then attaches a page
 * client and a chrome client. Both clients drive the same progress bar: the chrome client sets its
 * value and hides it at 100, and the page client hides it on finish and re-shows it for link
 * navigation. The page client also passes any URL containing ".apk" to another app through an
 * ACTION_VIEW intent.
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
import android.widget.ProgressBar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

public class FAQActivity extends BaseActivity {

    private String url = "";
    private String apkTag = ".apk";
    @ViewInject(R.id.faq_webview)
    private WebView mWebview;
    @ViewInject(R.id.faq_progressbar)
    private ProgressBar mPb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_webview, R.string.app_name, true);
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        // A colour of zero is fully transparent, so the layout behind the WebView shows through.
        mWebview.setBackgroundColor(0); // 设置背景色
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true); // 可用JS
        webSettings.setSupportZoom(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // The bar is shown and given a 0 to 100 range before the first load, matching the
        // percentages that onProgressChanged feeds it.
        mPb.setVisibility(View.VISIBLE);
        mPb.setMax(100);
        mWebview.loadUrl("file:///android_asset/WikyFAQ.html");
        mWebview.setWebViewClient(new myWebViewClient());
        mWebview.setWebChromeClient(new myWebChromeClient());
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
            // The ".apk" text may appear anywhere in the URL. The WebView load that raised this
            // callback is not stopped; the URL is only handed on as well.
            if (url.contains(apkTag)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Re-shows the bar for link navigation and returns the default decision, so the
            // WebView still loads the link itself.
            mPb.setVisibility(View.VISIBLE);
            mPb.setMax(100);
            return super.shouldOverrideUrlLoading(view, url);

        }

    }

    private class myWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mPb.setProgress(newProgress);
            // The bar hides only at exactly 100, so a later navigation makes it visible again
            // after onPageFinished has hidden it.
            mPb.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            mPb.postInvalidate();
            super.onProgressChanged(view, newProgress);
        }
    }

}
