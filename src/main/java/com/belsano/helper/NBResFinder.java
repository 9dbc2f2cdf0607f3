/*
 * Resolves a resource id by type and name; the platform returns 0 when it is missing.
 */
package com.belsano.helper;

import android.content.Context;

/**
 * 按名称查找应用包内的资源id
 */
public class NBResFinder {

    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
