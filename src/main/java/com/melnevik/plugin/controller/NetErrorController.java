/*
 * Drives an overlay view that shows either a loading prompt or an error prompt, using the prompt
 * and refresh text views found inside it. setLoading hides the refresh label and disables the view
 * but leaves its visibility alone. Both setErr variants make the overlay visible, show the refresh
 * label and enable the view. setErr(int) maps a WebView error code to a fixed prompt, and
 * setErr(String) shows the caller's text as it is.
 */
package com.melnevik.plugin.controller;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.melnevik.xiancha.R;
import com.tencent.smtt.sdk.WebViewClient;

public class NetErrorController {
    View errView;
    TextView promptTv;
    TextView refreshTv;

    /**
     * The view must contain tv_prompt and tv_refresh, because every setter below uses both lookups
     * without checking them.
     */
    public NetErrorController(@NonNull View errView) {
        this.errView = errView;
        promptTv = errView.findViewById(R.id.tv_prompt);
        refreshTv = errView.findViewById(R.id.tv_refresh);
    }

    /**
     * Disabling the view stops its click listener from firing, so a tap during loading does not
     * start another reload. The caller decides whether the overlay stays visible.
     */
    public void setLoading() {
        promptTv.setText("正在加载中...");
        refreshTv.setVisibility(View.GONE);
        errView.setEnabled(false);
    }

    public void setErr(String err) {
        errView.setVisibility(View.VISIBLE);
        promptTv.setText(err);
        refreshTv.setVisibility(View.VISIBLE);
        errView.setEnabled(true);
    }

    /**
     * Several codes share one prompt by falling through. Code 0 gets a success prompt. Any code
     * not listed gets the same unknown-error text as ERROR_UNKNOWN, including the -1 that
     * BasePlugin passes when errorCode cannot be read.
     */
    public void setErr(int code) {
        errView.setVisibility(View.VISIBLE);
        // code is the errorCode reported by the WebView
        switch (code) {
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
            case WebViewClient.ERROR_FILE_NOT_FOUND:
            case WebViewClient.ERROR_FILE:
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                promptTv.setText("客户端错误,请联系客服");
                break;
            case WebViewClient.ERROR_BAD_URL:
                promptTv.setText("您访问的地址失效");
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                promptTv.setText("SSL握手失败");
                break;
            case WebViewClient.ERROR_REDIRECT_LOOP:
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
            case WebViewClient.ERROR_HOST_LOOKUP:
                promptTv.setText("网络异常,请稍后重试");
                break;
            case WebViewClient.ERROR_IO:
                promptTv.setText("服务器错误,请稍后重试");
                break;
            case WebViewClient.ERROR_CONNECT:
                promptTv.setText("网络连接失败,请检查网络");
                break;
            //加载成功
            case 0:
                promptTv.setText("加载成功");
                break;
            case WebViewClient.ERROR_AUTHENTICATION:
                promptTv.setText("服务端授权失败");
                break;
            case WebViewClient.ERROR_UNKNOWN:
                promptTv.setText("未知错误,请稍后重试");
                break;
            default:
                promptTv.setText("未知错误,请稍后重试");

        }
        // Showing the refresh label and enabling the view lets a tap on the overlay trigger the
        // reload wired up by its owner.
        refreshTv.setVisibility(View.VISIBLE);
        errView.setEnabled(true);

    }
}
