/*
 * Static helpers for logging behind a global flag and for reading the process name, channel, app
 * name and version. They also hide the soft keyboard, download an image, and encode a bitmap as
 * PNG. The package lookups catch exceptions and return "" instead of throwing.
 */
package com.belsano.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belsano.main.BELSANOApplicationMethods;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通用工具
 */
public class NBUtils {

    /**
     * 只有开启IS_OPEN_NBLOG时才输出
     */
    public static void log(String tag, String msg) {
        if (BELSANOApplicationMethods.IS_OPEN_NBLOG) {
            Log.d(tag, msg);
        }
    }

    public static String getProcessName() {
        // Application.getProcessName needs API 28 or later; a null result becomes "".
        String name = Application.getProcessName();
        return name == null ? "" : name;
    }

    /**
     * 打包时写入Manifest的渠道号，没有则为""
     */
    public static String getCHID(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // The meta-data value is read as an Object and turned into text, so a numeric entry
            // such as 1001 comes back as "1001".
            if (appInfo.metaData != null && appInfo.metaData.get("NB_CHANNEL") != null) {
                return String.valueOf(appInfo.metaData.get("NB_CHANNEL"));
            }
        } catch (Exception e) {
            log("NBUtils", "getCHID:" + e);
        }
        return "";
    }

    public static void hiddenKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // When no view has focus, the token of the decor view is used, which belongs to the same
        // window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 下载网络图片，失败返回null
     */
    public static Bitmap returnBitMap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Waits up to 15 s to connect and up to 30 s for each read. This is blocking network
            // I/O, so it has to be called off the main thread.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            InputStream is = conn.getInputStream();
            // decodeStream itself returns null for data it cannot decode, so a null result covers
            // both network failures and format failures.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception e) {
            log("NBUtils", "returnBitMap:" + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored. The bitmap is recycled only after
        // it has been compressed, because a recycled bitmap can no longer be read.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    public static String getAppName(Context context) {
        try {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getVersion(Context context) {
        try {
            // versionName can be null when the manifest declares none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
