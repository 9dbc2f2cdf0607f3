package com.caldelor.game.ylyh;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lufeifan.game.LFFSDK.LogUtil;
import com.lufeifan.game.LFFSDK.SDKUpdateListener;

/**
 * 游戏页面通过 lffsdk://方法名?参数 调用SDK，交给SDKUpdateListener处理且不在WebView中加载；其余地址正常加载
 */
public class H5WebViewClient extends WebViewClient {
    private static final String TAG = "H5WebViewClient";
    private final Activity mActivity;
    private final String mUrl;
    private final SDKUpdateListener mListener;

    public H5WebViewClient(Activity activity, String url, SDKUpdateListener listener) {
        mActivity = activity;
        mUrl = url;
        mListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.startsWith("lffsdk://")) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        final String method = uri.getHost();
        LogUtil.d(TAG, "H5调用:" + method + " 页面:" + mUrl);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("updateNick".equals(method)) {
                    mListener.updateNick(param(uri, "serverId"), param(uri, "role_name"));
                } else if ("updateLevel".equals(method)) {
                    mListener.updateLevel(param(uri, "serverId"), param(uri, "role_name"), number(uri, "level"));
                } else if ("loginServer".equals(method)) {
                    // This branch reads the lower-case keys serverid and servername, unlike
                    // serverId in the others, so the page must send them in this spelling.
                    mListener.loginServer(param(uri, "serverid"), param(uri, "servername"));
                } else if ("recharge".equals(method)) {
                    mListener.recharge(param(uri, "serverId"), number(uri, "rechargeValue"), param(uri, "cporderid"),
                            param(uri, "extraPayInfo"));
                }
            }
        });
        return true;
    }

    private static String param(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        return value == null ? "" : value;
    }

    /**
     * A missing key, a non-numeric value such as level=abc, or a value beyond int range all raise
     * NumberFormatException and give 0.
     */
    private static int number(Uri uri, String name) {
        try {
            return Integer.parseInt(param(uri, name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
