// Stand-in for the Toutiao SDK (AppLog): after init, each report is one Log line with tag "AppLog".
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    private static InitConfig sConfig;

    /** SDK 自身的调试输出，这里没有；上报照常写入 Log */
    public static void setEnableLog(boolean enable) {
    }

    public static synchronized void init(Context context, InitConfig config) {
        sConfig = config;
        report("init app_id=" + config.appId + " channel=" + config.channel + " app_name=" + config.appName);
    }

    /** 没有 OAID 来源，交给 observer 一个空 id */
    public static void setOaidObserver(IOaidObserver observer) {
        observer.onOaidLoaded(new IOaidObserver.Oaid(null));
    }

    public static void setUserUniqueID(String id) {
        report("user_unique_id id=" + id);
    }

    static synchronized void report(String line) {
        if (sConfig != null) {
            Log.i("AppLog", line);
        }
    }
}
