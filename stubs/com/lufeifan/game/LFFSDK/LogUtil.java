// Stand-in for the game's H5 SDK (LogUtil): writes to android.util.Log.
package com.lufeifan.game.LFFSDK;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
