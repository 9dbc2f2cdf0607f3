/*
 * Checks a list of runtime permissions and, when asked, requests only the ones not yet granted,
 * from an Activity and under one fixed request code.
 */
package com.belsano.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限申请
 */
public class NBPermission {
    private static final int REQUEST_CODE = 1001;

    /**
     * 向Activity申请尚未授予的权限
     *
     * @param isRequest 为false时只检查不申请
     */
    public static void getPermission(Context context, boolean isRequest, String... permissions) {
        List<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        // Nothing is requested when every permission is granted, when isRequest is false, or when
        // the context is not an Activity. The result comes back to the Activity with code 1001.
        if (isRequest && !denied.isEmpty() && context instanceof Activity) {
            ((Activity) context).requestPermissions(denied.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
