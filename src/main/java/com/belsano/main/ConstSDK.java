/*
 * Package-private switches and values for optional SDK features: splash screen, exit dialog,
 * activation ids, permission prompt, identity verification and support contact. EXIT_GAME and
 * SPLASH_DELAY_TIME are final, and the rest can be reassigned.
 */
package com.belsano.main;

class ConstSDK {
    protected static String PF_KEY_TO_BELSANO = "cm";

    // 是否开屏splash
    protected static boolean SPLASH_SCREEN = false;

    // 是否开启退出弹框
    protected static final boolean EXIT_GAME = false;
    // 延迟加载时间，默认2000毫秒
    protected static final int SPLASH_DELAY_TIME = 2000;

    // 头条激活用
    protected static int TOUTIAO_APPID = 0;
    protected static String TOUTIAO_APPNAME = "";

    // 是否开启9.0权限向用户展示功能，默认关闭
    protected static boolean IS_OPEN_PERMISSION_TO_ASK = false;

    // SDK初始化是否关闭linkface
    protected static boolean IS_SWITCH_LFF = false;
    protected static String LFF_KEFU_URL = "";// 认证界面的客服地址，默认官方

    // 官方客服QQ，默认平台QQ
    protected static int NB_KEFU_QQ = 800850707;
    // 官方是否程序保存图片到本地，默认true
    protected static boolean NB_SAVE_IMAGE = true;
}
