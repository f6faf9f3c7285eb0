/*
 * Builds the screen, injects the WebView, turns on JavaScript and installs a plain WebViewClient
 * before anything loads, so these settings already apply to the first page.
 */
package com.brasavel.capsule.ui;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

/**
 * Shows the page named by the "url" extra under the title bar; the "title" extra, when given,
 * replaces the app name in the title bar. Links open inside the same WebView.
 */
public class WebViewActivity extends BaseActivity {
    /**
     * The keys that callers use when they put the extras in the starting Intent.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    @ViewInject(R.id.webview)
    private WebView mWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acct_webview, R.string.app_name, true);
        // Has to follow setContentView, so the WebView can be found in the inflated layout.
        ViewUtils.inject(this);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Without any client set, a tapped link would be handed to another app.
        mWebview.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no url extra the page stays blank.
        if (url != null) {
            mWebview.loadUrl(url);
        }
    }
}
