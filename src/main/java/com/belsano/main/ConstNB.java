/*
 * Central settings for the SDK package. Non-final statics hold per-game values that can be
 * reassigned: debug flag, game id and key, orientation, popup and interface switches, and the API
 * and event hosts. Final constants fix HTTP limits, timers, the version string and the relative
 * path of each server endpoint.
 */
package com.belsano.main;

class ConstNB {
    // 是否开启调试模式
    protected static boolean DEBUG = false;
    /**
     * NBBindPhone sends this value as the game_id query parameter.
     */
    protected static String GAME_ID = "";
    protected static String GAME_KEY = "";
    protected static boolean LANDSCAPE_GAME = false;
    protected static boolean OPEN_POP = false;
    protected static boolean IS_USE_INF_BELSANO = false;
    /**
     * The paths below begin with a slash and are joined to a host by plain concatenation, so hosts
     * carry no trailing slash; for example, NBBindPhone builds this host plus /bonusmission/index.
     */
    protected static String API_HOST = "https://sdk.platform.example";
    protected static String EVENT_HOST = "https://stat.platform.example";

    protected static final boolean HTTP_DEBUG = false; // 请求调试模式,调试模式显示log
    protected static final int HTTP_THREAD_POOL_SIZE = 10; // 异步请求线程最大值
    protected static final int HTTP_READ_TIMEOUT = 30000; // 读取超时 ms
    /**
     * Both timeouts are in milliseconds: 30 seconds to read and 15 seconds to connect.
     */
    protected static final int HTTP_CONNECT_TIMEOUT = 15000; // 连接超时 ms
    protected static final String VERSION = "3.9.9"; // 当前版本

    // -----types----------------------------------------------------
    protected static final int GAME_CHECK_MAX_FAILED_NUM = 3;

    // -----others----------------------------------------------------
    protected static final long GAME_ONLINE_INTERVAL = 120000;
    /**
     * Also milliseconds: 120000 is two minutes and 2000 is two seconds.
     */
    protected static final int GAME_ONLINE_DELAY = 2000;

    // -----cons----------------------------------------------------
    protected static final String EVENT_DEVICE_START_URI = "/belsano/device-start";
    protected static final String EVENT_GAME_ONLINE_URI = "/belsano/game-online";
    protected static final String EVENT_USER_LOGIN_URI = "/belsano/user-login";

    /** 统计接口 **/
    protected static final String EVENT_SERVER_ROLE_URI = "/belsano/server-role";
    protected static final String EVENT_USER_LOGOUT_URI = "/belsano/user-logout";

    // -----url------------------------------------------------------

    protected static final String API_USER_LOGIN = "/user/login";
    protected static final String API_PAY_WEIXIN_ORDER = "/pf/weixin/order-info";// 创建微信订单

    /**
     * Unlike the other paths, this one ends with a slash, so anything concatenated after it
     * becomes a further path segment.
     */
    protected static final String API_PAY_ALIPAY_WEB = "/pf/alipay-new/"; // 支付宝H5
    protected static final String API_PAY_ORDER = "/pay/order"; // 创建订单

    // sdk参数
    protected static final String API_SYS = "/platform/game/sys-param"; // SDK模块初始化
    protected static final String API_GAME_CHECK = "/game/check"; // 白名单检测|白名单气泡|前置SDK|
    protected static final String API_REAL_AUTH = "/user/real-auth"; // 认证用接口

    protected static final String API_BIND_PHONE_CHECK = "/bonusmission/check"; // 检测是否绑定手机号
    protected static final String API_BIND_PHONE_GET_CODE = "/bonusmission/get-auth-code"; // 1.绑定手机-获取验证码
    protected static final String API_BIND_PHONE_NO_VIEW = "/bonusmission/bind-mobile"; // 2.绑定手机-绑定用戶设备到手机号
    protected static final String API_BIND_PHONE_WEB = "/bonusmission/index"; // 绑定手机-网页绑定
}
