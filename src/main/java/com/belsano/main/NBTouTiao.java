/*
 * Wraps the AppLog analytics SDK in static methods. TTInit picks the channel, app id and app name,
 * starts AppLog and sets isOpenToutiao. Each other method forwards one call to AppLog or
 * GameReportHelper only when that flag is true. Each forwarding method catches any exception and
 * logs a short message, so a reporting error never reaches the caller. TTInit must run first;
 * until it runs with a nonzero app id, every other method does nothing. TTInit also reads and may
 * overwrite shared values in ConstSDK.
 */
package com.belsano.main;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.IOaidObserver;
import com.bytedance.applog.InitConfig;
import com.belsano.helper.NBUtils;

/**
 * 说明：头条SDK
 */

public class NBTouTiao {
    public static final String TAG = "NBTouTiao";
    /**
     * Set to true only by TTInit, whenever the app id is nonzero, even if AppLog.init threw and
     * was caught. While it is false, every report method is a no-op.
     */
    public static boolean isOpenToutiao = false;

    /**
     * 初始化头条
     */
    public static void TTInit(Context context) {
        Log.d(TAG, "调用了TTInit");
        // The channel starts empty. If the try block throws before the fallback below, the channel
        // keeps whatever value it held at that point. An empty result from getCHID becomes
        // "toutiao".
        String channel = "";
        try {
            channel = NBUtils.getCHID(context);
            if (channel.equals("")) {
                channel = "toutiao";
            }

            //优先采用收集的，再采用AndroidManifest里的
            if (!ConstNB.IS_USE_INF_BELSANO) {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                ConstSDK.TOUTIAO_APPID = appInfo.metaData.getInt("BELSANO_EXTRA_TOUTIAO_APPID", ConstSDK.TOUTIAO_APPID);
                ConstSDK.TOUTIAO_APPNAME = appInfo.metaData.getString("BELSANO_EXTRA_TOUTIAO_APPNAME", ConstSDK.TOUTIAO_APPNAME);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A zero app id means no app id is configured. Setup is skipped entirely and isOpenToutiao
        // stays false.
        if (ConstSDK.TOUTIAO_APPID != 0) {
            // A null or empty name is replaced, so setAppName always receives a non-empty value.
            if (ConstSDK.TOUTIAO_APPNAME == null || ConstSDK.TOUTIAO_APPNAME.equals("")) {
                ConstSDK.TOUTIAO_APPNAME = "noSetAppName";
            }
            // The app id is passed as its decimal string; for example, 123456 becomes "123456".
            final InitConfig config = new InitConfig(String.valueOf(ConstSDK.TOUTIAO_APPID), channel);
            config.setUriConfig(0);
            config.setEnablePlay(true);
            config.setAppName(ConstSDK.TOUTIAO_APPNAME);
            AppLog.setEnableLog(false);
            try {
                AppLog.init(context, config);
            } catch (Exception e) {
                Log.d(TAG, "TTInit 异常！");
            }
            // Only the value "cm" is rewritten to "toutiao"; any other PF_KEY_TO_BELSANO value is
            // left as it is.
            if (ConstSDK.PF_KEY_TO_BELSANO.equals("cm")) {
                ConstSDK.PF_KEY_TO_BELSANO = "toutiao";
            }
            isOpenToutiao = true;
            NBUtils.log(TAG, "已启用头条统计,参数如下：" + "channel:" + channel + "\n touTiaoAppId:" + ConstSDK.TOUTIAO_APPID);
        }
    }

    /**
     * 头条获取OAID
     */
    public static void TTGetOaid() {
        try {
            if (isOpenToutiao) {
                // Registers an observer whose callback is empty, so the loaded OAID is not stored
                // anywhere by this class.
                AppLog.setOaidObserver(new IOaidObserver() {
                    @Override
                    public void onOaidLoaded(IOaidObserver.Oaid oaid) {
                    }
                });
            }
        } catch (Exception e) {
            Log.d(TAG, "TT获取OAID 异常！");
        }
    }

    /**
     * 头条设置用户唯一标识
     *
     * @param username 用户名
     */
    public static void TTsetUserUniqueID(String username) {
        try {
            if (isOpenToutiao) {
                // The name is forwarded exactly as given, with no trimming or empty check.
                AppLog.setUserUniqueID(username);
            }
        } catch (Exception e) {
            Log.d(TAG, "TT设置用户唯一标识 异常！");
        }

    }

    /**
     * 头条登录打点：sdk登录登录成功时调用
     *
     * @param loginType 登录类型
     * @param isSuccess 是否成功
     */
    public static void TTLogin(String loginType, boolean isSuccess) {
        try {
            if (isOpenToutiao) {
                // The login type and success flag are passed straight through; a failed login is
                // reported as well as a successful one.
                GameReportHelper.onEventLogin(loginType, isSuccess);
            }
        } catch (Exception e) {
            Log.d(TAG, "TT登录打点 异常！");
        }

    }

    /**
     * 头条注册打点：sdk账号注册时调用
     *
     * @param registerType 注册类型
     * @param isSuccess    是否成功
     */
    public static void TTRegister(String registerType, boolean isSuccess) {
        try {
            if (isOpenToutiao) {
                GameReportHelper.onEventRegister(registerType, isSuccess);
            }
        } catch (Exception e) {
            Log.d(TAG, "TT注册打点 异常！");
        }

    }

    /**
     * 头条创建角色打点：角色进入游戏时调用
     *
     * @param gameRoleId 角色id
     */
    public static void TTCreateGameRole(String gameRoleId) {
        try {
            if (isOpenToutiao) {
                GameReportHelper.onEventCreateGameRole(gameRoleId);
            }
        } catch (Exception e) {
            Log.d(TAG, "TT创建角色打点 异常！");
        }

    }

    /**
     * 头条角色升级打点：角色升级时调用
     *
     * @param gameRoleLevel 角色等级
     */
    public static void TTUpdateLevel(int gameRoleLevel) {
        try {
            if (isOpenToutiao) {
                // The level is forwarded as a plain int, with no range check.
                GameReportHelper.onEventUpdateLevel(gameRoleLevel);
            }
        } catch (Exception e) {
            Log.d(TAG, "TT角色升级打点 异常！");
        }

    }

    /**
     * 头条购买点击打点
     *
     * @param contentType    商品类型
     * @param contentName    商品名
     * @param contentId      商品ID
     */
    public static void TTViewContent(String contentType, String contentName, String contentId) {
        try {
            if (isOpenToutiao) {
                GameReportHelper.onEventViewContent(contentType, contentName, contentId);
            }
        } catch (Exception e) {
            Log.d(TAG, "TT购买点击打点 异常！");
        }

    }

    /**
     * 头条购买实体打点
     *
     * @param contentType    商品类型
     * @param contentName    商品名
     * @param contentId      商品ID
     * @param paymentChannel 支付渠道
     * @param currency       货币单位
     * @param isSuccess      是否购买成功
     * @param currencyAmount 货币购买总额
     */
    public static void TTPurchase(String contentType, String contentName, String contentId, int contentNumber, String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        try {
            if (isOpenToutiao) {
                // Arguments are forwarded in declaration order. contentNumber sits between
                // contentId and paymentChannel, and currencyAmount is an int total.
                GameReportHelper.onEventPurchase(contentType, contentName, contentId, contentNumber, paymentChannel, currency, isSuccess, currencyAmount);
            }
        } catch (Exception e) {
            Log.d(TAG, "TT购买打点 异常！");
        }

    }
}
