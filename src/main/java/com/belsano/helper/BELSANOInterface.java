package com.belsano.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Map;

/**
 * SDK给外部调用的所有实现方法
 * 目前方法除了init和registerListener<br>
 * 其他都是直接调用
 */

public interface BELSANOInterface {
    /***
     * init
     * <p>
     * 初始化NBSDK<br>
     * 初始化后的返回
     *
     * @param context
     * @param nbResult STATE_SUCCESS初始化成功<br>
     *                 <p>
     *                 STATE_DISCONTINUED初始化失败（不再服务）<br>
     *                 <p>
     *                 STATE_ERROR初始化失败
     */
    void init(Context context, NBResult nbResult);

    /***
     * registerListener
     * <p>
     * 注册所有回调<br>
     * 回传渠道SDK的回调 <br>
     * 方便渠道在onActivityResult调用相关回调
     *
     * @param context  activity
     * @param callback 回调 STATE_SUCCESS注销成功 <br>
     *                 <br>
     *                 STATE_ERROR注销失败<br>
     */
    void registerListener(Context context, NBResult callback);

    /***
     * login
     * <p>
     * 结果通过registerListener注册的回调返回
     */
    void login();

	/*
     * 切换账号 回调同登录回调
	 */

    void switchAccount();

    /***
     * 注销
     *
     */
    void logout();

    /***
     * 支付
     *
     * @param payInfo
     *            接口参数参考NBPayInfo
     */
    void pay(NBPayInfo payInfo);

    /**
     * 上报游戏数据 e.g:当前游戏玩家所在服id/名称/角色名称
     *
     * @param type
     *        参考NBServerRoleSubmitTypes
     * @param data
     *            Map类型
     *            <p>
     *            参考示例：<br>
     *            setMetaDataInMap("sid", "01");<br>
     *            setMetaDataInMap("sname", "宁波");<br>
     *            setMetaDataInMap("rname", "玩家一");
     */
    void submitServerAndRole(NBServerRoleSubmitTypes type, Map<String, String> data);

    /* 屏幕旋转会调用 */
    void onConfigurationChanged(Configuration newConfig);

    /* home键 */
    void onStop();

    /**
     * Called when the host activity pauses; like the other lifecycle methods here, the host
     * forwards it directly.
     */
    void onPause();

    void onStart();

    void onResume();

    void onRestart();

    /**
     * The method name is spelled this way, and implementers and callers must use the same
     * spelling.
     */
    void onDestory();

    void onAttachedToWindow();

    void onWindowFocusChanged(boolean hasFocus);

    /**
     * Forwarding this lets channel callbacks registered through registerListener receive activity
     * results.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onSaveInstanceState(Bundle outState);

    /**
     * Takes the application context, not an activity.
     */
    void NBApplicationInit(Context applicationContext);

    /* 绑定手机号功能 */
    void bindPhone();

    void exit();

    void finish();

    /**
     * Reports whether the game is exiting.
     */
    boolean isExitGame();
}
