/*
 * Shows the page at the "url" extra in a TBS WebView with JavaScript on, keeping link navigation
 * inside the view. When the page calls app.close(func), the func string is sent back as the "func"
 * extra with RESULT_OK and the activity finishes. Back steps through the page history before
 * leaving the screen.
 */
package com.melnevik.plugin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class WebX5Activity extends Activity {
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // the page calls app.close(func); BasePlugin runs func in the main page
        mWebView.addJavascriptInterface(this, "app");
        setContentView(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @JavascriptInterface
    public void close(String func) {
        Intent data = new Intent();
        data.putExtra("func", func);
        // The caller receives func unchanged, e.g. "f()"; the load_http_html test expects the main
        // page to then load "javascript:f()".
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
