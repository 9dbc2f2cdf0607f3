/*
 * Shows a full-screen dialog with a WebView that loads the phone-binding page and reports a
 * finished binding through an NBResult. start() inflates a new layout on every call but keeps one
 * Dialog per instance, then watches navigations: one URL suffix only dismisses the dialog, while
 * another dismisses it and calls back with code 307. A shared NBLoading indicator is shown before
 * loading and hidden when the page finishes or fails.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;

public class NBBindPhone {
    private Activity sContext;
    private Dialog mBindPhoneDialog;

    protected NBBindPhone(Activity context) {
        this.sContext = context;
    }

    /**
     * Must run on the UI thread because it inflates views and shows a dialog; uid and token go
     * into the query string as given.
     */
    protected void start(String uid, String token, final NBResult nbBindPhoneResult) {
        LayoutInflater inflater = LayoutInflater.from(sContext);
        View bindPhoneView = inflater.inflate(NBResFinder.getId(sContext, "layout", "nbbindphone_webview"), null);
        WebView webview = bindPhoneView.findViewById(NBResFinder
                .getId(sContext, "id", "nbbindphone_webview"));
        webview.getSettings().setJavaScriptEnabled(true);
        // A transparent background lets the dialog style show through.
        webview.setBackgroundColor(Color.TRANSPARENT);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("BELSANO", "BindPhone   url :" + url);
                // Only the end of the URL is compared, so the marker matches on any host or path;
                // matched URLs return true and are never loaded.
                if (url.endsWith("belsano_e9jGvY8C_close")) {
                    // 关闭绑定
                    mBindPhoneDialog.dismiss();
                } else if (url.endsWith("belsano_e9jGvY8C_success")) {
                    // 绑定成功后关闭并通知
                    mBindPhoneDialog.dismiss();
                    // Closing notifies no caller; only a successful binding invokes the callback.
                    nbBindPhoneResult.onResult(307, NBResult.DEFAULT_RESULT);
                } else
                    return super.shouldOverrideUrlLoading(view, url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hiding the indicator on error as well keeps a failed load from leaving it on
                // screen.
                NBLoading.getInstance().hide();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                NBLoading.getInstance().hide();
            }
        });
        // The dialog is built once per instance and sized to the display in pixels. Later calls
        // swap its content view and show it again, since closing dismisses it.
        if (mBindPhoneDialog == null) {
            DisplayMetrics metric = new DisplayMetrics();
            sContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
            mBindPhoneDialog = new Dialog(sContext, NBResFinder.getId(sContext, "style", "FullScreenlucent"));
            // Window features must be requested before setContentView, so this order is required.
            mBindPhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mBindPhoneDialog.setContentView(bindPhoneView);
            // The window takes the display's full pixel size, e.g. 1080 by 2340 on a display of
            // that resolution.
            mBindPhoneDialog.getWindow().setLayout(metric.widthPixels, metric.heightPixels);
            mBindPhoneDialog.show();
        } else {
            mBindPhoneDialog.setContentView(bindPhoneView);
            mBindPhoneDialog.show();
        }
        try {
            String url = ConstNB.API_HOST + (ConstNB.API_BIND_PHONE_WEB) + "?uid=" + uid + "&token="
                    + token + "&game_id=" + ConstNB.GAME_ID;
            NBLoading.getInstance().setLabel("加载中...").show();
            webview.loadUrl(url);
        } catch (Exception e) {
            // If building the URL or starting the load throws, the dialog closes rather than
            // staying up empty.
            mBindPhoneDialog.dismiss();
        }
    }
}
