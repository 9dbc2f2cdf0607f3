// Stand-in for the Toutiao SDK (GameReportHelper): game events, reported through AppLog.
package com.bytedance.applog;

/**
 * Events here only become Log lines, none before AppLog.init; the real SDK sends them to its
 * server.
 */
public class GameReportHelper {
    public static void onEventRegister(String type, boolean success) {
        AppLog.report("register type=" + type + " success=" + success);
    }

    public static void onEventLogin(String type, boolean success) {
        AppLog.report("login type=" + type + " success=" + success);
    }

    public static void onEventCreateGameRole(String roleId) {
        AppLog.report("create_gamerole role_id=" + roleId);
    }

    public static void onEventUpdateLevel(int level) {
        AppLog.report("update_level level=" + level);
    }

    public static void onEventViewContent(String type, String name, String id) {
        AppLog.report("view_content type=" + type + " name=" + name + " id=" + id);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        AppLog.report("purchase type=" + type + " name=" + name + " id=" + id + " num=" + num + " channel="
                + channel + " currency=" + currency + " success=" + success + " amount=" + amount);
    }
}
