// Stand-in for the game's H5 SDK (LFFSdk): builds the game page's login URL.
package com.lufeifan.game.LFFSDK;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.net.URLEncoder;

public class LFFSdk {
    /** 游戏页地址取自 manifest meta-data "LFF_GAME_URL"，拼上 uid、token 后交给 listener */
    public static void init(Activity activity, String uid, String token, SDKLoginListener listener) {
        try {
            String url = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("LFF_GAME_URL");
            listener.loginGame(url + "?uid=" + URLEncoder.encode(uid, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8"));
        } catch (Exception e) {
            LogUtil.d("LFFSdk", "init failed: " + e);
        }
    }
}
