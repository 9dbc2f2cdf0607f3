// Stand-in for the QQ SDK (Tencent): hands a share to the QQ app by an ACTION_SEND Intent.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    private static final String QQ = "com.tencent.mobileqq";
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** 参数原样作为 extras，正文由 title/summary/targetUrl 拼成 */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-1, "QQ未安装", null));
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String k : new String[]{"title", "summary", "targetUrl"}) {
            String v = params.getString(k);
            if (v != null && !v.trim().isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(v);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ).setType("text/plain").putExtras(params);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString()).putExtra("appId", appId);
        activity.startActivity(intent);
        // Reports completion right after launching QQ, with the Intent as response; the QQ SDK
        // reports only once QQ returns the result.
        listener.onComplete(intent);
    }
}
