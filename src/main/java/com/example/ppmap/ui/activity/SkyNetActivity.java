/*
 * Displays a web page whose address comes from the "skynetUrl" intent extra, inside a WebView
 * created in code and added to the layout's container. The view is set up with JavaScript on and
 * overview-fitted layout, keeps link navigation inside itself, and is torn down in onDestroy.
 */
package com.example.ppmap.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.example.ppmap.R;
import com.live.common.act.BaseActivity;

public class SkyNetActivity extends BaseActivity {

    private RelativeLayout webContainer;
    private WebView webView;

    private String skyNetUrl;

    private void initWebView() {
        // Built with the application context and attached to the container only after loading
        // starts.
        webView = new WebView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        //自适应屏幕
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Wide viewport with overview mode scales a page built for a wider screen down to fit.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        //文字缩放
        webView.getSettings().setTextZoom(100);
        //webView 支持JavaScript代码
        webView.getSettings().setJavaScriptEnabled(true);
        //web视图客户端
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
            // 不跳转到系统浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in the same view and returning true keeps navigation out of the
                // system browser.
                view.loadUrl(url);
                return true;
            }
        });
        // Relies on skyNetUrl being read from the intent before initWebView runs, as onCreate
        // does.
        webView.loadUrl(skyNetUrl);
        webContainer.addView(webView);
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity rather than stepping back through the WebView's history.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skynet);
        Intent intent = getIntent();
        skyNetUrl = intent.getStringExtra("skynetUrl");
        webContainer = (RelativeLayout) findViewById(R.id.activity_skynet);
        //加载webView
        initWebView();
    }

    @Override
    protected void onDestroy() {
        // Clears the page, history and cache, detaches the view from its container, then destroys
        // it; nulling the field makes a second pass skip this block.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.clearCache(true);
            ((ViewGroup)webView.getParent()).removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

}
