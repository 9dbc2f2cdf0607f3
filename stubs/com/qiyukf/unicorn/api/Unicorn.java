// Stand-in for the QiYu SDK (Unicorn): keeps app key, user and unread count; receiveMessage() stands
// for an incoming service message.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Unicorn {
    private static String sAppKey;
    private static YSFUserInfo sUser;
    private static int sUnread;
    private static final List<UnreadCountChangeListener> sListeners = new CopyOnWriteArrayList<>();

    /**
     * Options and loader go unused; the QiYu SDK configures itself with them.
     */
    public static boolean init(Context context, String appKey, YSFOptions options, UnicornImageLoader loader) {
        sAppKey = appKey;
        Log.i("Unicorn", "init " + appKey);
        return isServiceAvailable();
    }

    public static boolean isServiceAvailable() {
        return sAppKey != null && !sAppKey.isEmpty();
    }

    public static void setUserInfo(YSFUserInfo userInfo) {
        sUser = userInfo;
    }

    public static void logout() {
        sUser = null;
    }

    public static void clearCache() {
        sUser = null;
        setUnread(0);
    }

    /** 记录一次咨询，并把消息标为已读 */
    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        // No screen opens here, unlike the QiYu SDK, which starts its chat Activity.
        ProductDetail d = source.productDetail;
        Log.i("Unicorn", "consult user=" + (sUser == null ? null : sUser.userId)
                + (d == null ? "" : " title=" + d.title + " desc=" + d.desc + " note=" + d.note));
        setUnread(0);
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        if (add) {
            sListeners.add(listener);
        } else {
            sListeners.remove(listener);
        }
    }

    /** 客服来了一条消息：未读数 +1，在调用线程通知 */
    public static void receiveMessage() {
        setUnread(sUnread + 1);
    }

    private static void setUnread(int count) {
        sUnread = count;
        for (UnreadCountChangeListener l : sListeners) {
            l.onUnreadCountChange(count);
        }
    }
}
