// Stand-in for the game's H5 SDK (SharedPrefsUtil): string values in a named SharedPreferences file.
package com.lufeifan.game.LFFSDK;

import android.content.Context;

public class SharedPrefsUtil {
    public static void putValue(Context context, String fileName, String key, String value) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getValue(Context context, String fileName, String key, String defValue) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
