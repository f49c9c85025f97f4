package com.melnevik.plugin.controller;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.melnevik.xiancha.R;

public class NetErrorController {
    View errView;
    TextView promptTv;
    TextView refreshTv;

    public NetErrorController(@NonNull View errView) {
        this.errView = errView;
        promptTv = errView.findViewById(R.id.tv_prompt);
        refreshTv = errView.findViewById(R.id.tv_refresh);
    }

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

    public void setErr(int code) {
        errView.setVisibility(View.VISIBLE);
        // code is the errorCode reported by the WebView
        switch (code) {
            case -15:
            case -14:
            case -13:
            case -10:
            case -3:
                promptTv.setText("客户端错误,请联系客服");
                break;
            case -12:
                promptTv.setText("您访问的地址失效");
                break;
            case -11:
                promptTv.setText("SSL握手失败");
                break;
            case -9:
            case -5:
            case -2:
                promptTv.setText("网络异常,请稍后重试");
                break;
            case -7:
                promptTv.setText("服务器错误,请稍后重试");
                break;
            case -6:
                promptTv.setText("网络连接失败,请检查网络");
                break;
            //加载成功
            case 0:
                promptTv.setText("加载成功");
                break;
            case -4:
                promptTv.setText("服务端授权失败");
                break;
            case -1:
                promptTv.setText("未知错误,请稍后重试");
                break;
            default:
                promptTv.setText("未知错误,请稍后重试");

        }
        refreshTv.setVisibility(View.VISIBLE);
        errView.setEnabled(true);

    }
}
