/*
 * Acts as the single entry point a game calls into. It runs a staged initialisation across NB and
 * Passport, handles a login that may be deferred until initialisation ends, and covers payments,
 * logout and account switching, sharing and phone binding, and forwarding of Activity lifecycle
 * events. Results reach the game through one static NBResult stored by registerListener: 100/101
 * for init, 200/201 for login, 300/301 for payment, 400 for logout and 500 for exit. Init order is
 * NB.initBefore, then Passport.sdkInit, then NB.initAfter, and the isinit and islogin flags
 * coordinate a login requested before that chain ends. The stored Activity is used for toasts,
 * UI-thread work and SDK calls, so registerListener or init must run before most other methods.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBPermission;
import com.belsano.helper.NBResult;
import com.belsano.helper.BELSANOInterface;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 主接口
 */
public class BELSANO implements BELSANOInterface {

    /**
     * Used as the tag for both Log.d and NBUtils.log output.
     */
    private final static String TAG = "BELSANO";
    /**
     * 单例
     */
    private static BELSANO sInstance;

    /**
     * 回调
     */
    private static NBResult sGameNBResult;
    /**
     * 上一级环境
     */
    private static Activity sContext;
    /**
     * 判断是否初始化完成，是否在等待登录
     */
    private boolean isinit = false;
    /**
     * Set when NB.loginBefore succeeds before initialisation has finished; initFinish checks it
     * after a successful initAfter and starts the Passport login then.
     */
    private boolean islogin = false;

    /**
     * @return 单例
     */
    public static synchronized BELSANO getInstance() {
        // The static synchronized method already holds the class lock, so the inner block
        // re-enters the same lock; either way at most one instance is ever created.
        if (sInstance == null) {
            synchronized (BELSANO.class) {
                if (sInstance == null) {
                    sInstance = new BELSANO();
                }
            }
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private BELSANO() {
    }

    /**
     * @param context    环境
     * @param gameResult 游戏回调
     */
    @Override
    public void registerListener(Context context, NBResult gameResult) {
        // The cast throws ClassCastException for a non-Activity Context; an Activity is required
        // later for runOnUiThread and toasts.
        sContext = (Activity) context;
        // Replaces any earlier callback; the anonymous listeners read this static field when they
        // fire, so every result goes to the most recently registered callback.
        sGameNBResult = gameResult;
    }

    @Override
    public void init(Context context, final NBResult gameNBResult) {
        Log.d(TAG, "NBSDK开始进行初始化");
        // On a repeated init, code 100 with pfid goes straight to the callback passed here and
        // that callback is not registered, so the stored callback stays unchanged.
        if (NB.getInstance().isInited()) {
            NBUtils.log(TAG, "!!!重复初始化!!!");
            Map<String, String> gameExts = new HashMap<String, String>();
            gameExts.put("pfid", NB.getInstance().getPFid());
            gameNBResult.onResult(100, gameExts);
        } else {
            // Whether permissions are requested at all depends on a constant in ConstSDK.
            if (ConstSDK.IS_OPEN_PERMISSION_TO_ASK) {
                NBPermission.getPermission(context, true,
                        "android.permission.READ_PHONE_STATE",
                        "android.permission.WRITE_EXTERNAL_STORAGE");
            }
            // Must run before initBefore because its listener and every later stage read sContext
            // and sGameNBResult.
            registerListener(context, gameNBResult);
            NB.getInstance().initBefore(sContext, new NBResult() {

                @Override
                public void onResult(int code, Map<String, String> pf_params) {
                    // Only 102 continues to the Passport stage; any other code ends init with 101
                    // and the NB params passed through unchanged.
                    switch (code) {
                        case 102:// 成功
                            initPFSDK();
                            break;

                        default:// 失败
                            sGameNBResult.onResult(101, pf_params);
                            break;
                    }
                }
            });

        }

    }

    @Override
    public void NBApplicationInit(Context context) {
        // Processes whose name contains ":core" skip this application-level setup entirely.
        if (!NBUtils.getProcessName().contains(":core")) {
            PassportMiit.getInstance().MiitInit(context, true);
            BELSANOApplicationMethods.getInstance().init(context);
            // 头条初始化
            NBTouTiao.TTInit(context);
        }
    }

    /**
     * Second init stage; the listener given to Passport here also handles code 200, which carries
     * uid and token and starts the NB login completion, and codes 300/301, which are forwarded to
     * the game unchanged.
     */
    private void initPFSDK() {
        Passport.getInstance().sdkInit(sContext, new NBResult() {

            @Override
            public void onResult(int code, Map<String, String> pf_params) {
                switch (code) {
                    case 101:// 初始化失败
                        sGameNBResult.onResult(101, pf_params);
                        break;
                    case 100:// 初始化成功
                        initFinish();
                        initKefu();
                        break;
                    case 200: //直接登录
                        // Passport's "uid" is renamed to "openid" while "token" keeps its key,
                        // forming the map that loginAfter receives.
                        String openid = pf_params.get("uid");
                        Map<String, String> ptlogn_params = new HashMap<>();
                        ptlogn_params.put("openid", openid);
                        ptlogn_params.put("token", pf_params.get("token"));
                        loginFinish(ptlogn_params);
                        // 头条登录
                        NBTouTiao.TTRegister("cm", true);
                        break;

                    case 300:
                        sGameNBResult.onResult(300, pf_params);
                        break;
                    case 301:
                        sGameNBResult.onResult(301, pf_params);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * PF sdk init 完成
     */
    private void initFinish() {
        // 继续调用NB的初始化
        NB.getInstance().initAfter(new NBResult() {

            @Override
            public void onResult(int code, Map<String, String> NB_params) {
                // Final init stage; only code 100 marks the instance initialised, and every other
                // code is reported to the game as 101.
                switch (code) {
                    case 100:// NBinit成功
                        Map<String, String> initgame_params = new HashMap<>();
                        initgame_params.put("pfid", NB.getInstance().getPFid());
                        sGameNBResult.onResult(100, initgame_params);
                        Log.d(TAG, "NBSDK初始化成功,版本号为：" + ConstNB.VERSION + "(" + NB.getInstance().getPFid() + ")");
                        // Set after the game has been told 100; if the game calls login from
                        // inside that callback and loginBefore answers at once, islogin is already
                        // true here and the queued Passport login starts on the next line.
                        isinit = true;
                        if (islogin) {
                            loginPF();
                        }
                        break;
                    // Both failure branches send DEFAULT_RESULT rather than the NB params.
                    case 101:// NBinit失败
                        Log.d(TAG, "NBSDK初始化失败，版本号为：" + ConstNB.VERSION + "(" + NB.getInstance().getPFid() + ")");
                        sGameNBResult.onResult(101, NBResult.DEFAULT_RESULT);
                        break;
                    default:
                        Log.d(TAG, "NBSDK初始化失败，版本号为：" + ConstNB.VERSION + "(" + NB.getInstance().getPFid() + ")");
                        sGameNBResult.onResult(101, NBResult.DEFAULT_RESULT);
                        break;
                }
            }
        });
    }

    @Override
    public void login() {
        Log.d(TAG, "NBSDK登录已调用");
        // When NB already reports a login, the game gets 200 with the current uid and token and
        // neither SDK is contacted again.
        if (NB.getInstance().isLogined()) {
            Toast.makeText(sContext, "帐号已登录", Toast.LENGTH_SHORT).show();
            Map<String, String> map_gamelogin = new HashMap<>();
            map_gamelogin.put("pfUid", NB.getInstance().getPFUid());
            map_gamelogin.put("pfToken", NB.getInstance().getNBToken());
            sGameNBResult.onResult(200, map_gamelogin);
        } else {
            NB.getInstance().loginBefore(new NBResult() {
                @Override
                public void onResult(int code, Map<String, String> params) {
                    switch (code) {
                        case 202:// NBloginbefore成功
                            // Example: the game calls init and then login straight away; if
                            // loginBefore answers 202 before initAfter has returned 100, islogin
                            // becomes true and initFinish starts the Passport login later.
                            if (isinit) {
                                loginPF();
                            } else {
                                Log.d(TAG, "NBSDK初始化未完成，等待初始化成功后再登录，等待中。。。");
                                islogin = true;
                            }

                            break;

                        // Any code other than 202 is reported to the game as 201.
                        default:
                            sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                            break;
                    }

                }
            });

        }

    }

    /**
     * 登录PFsdk
     */
    private void loginPF() {
        Log.d(TAG, "NBSDK登录进行中...");
        // Takes no callback; the only login result handling shown is the code 200 branch of the
        // listener given to Passport.sdkInit.
        Passport.getInstance().login();
    }

    /**
     * 登录结束回调
     *
     * @param params
     */
    private void loginFinish(final Map<String, String> params) {
        // The inner params shadows the outer map, so on success the game receives the uid and
        // token from NB's result, not the Passport values passed in.
        NB.getInstance().loginAfter(params, new NBResult() {
            @Override
            public void onResult(int code, Map<String, String> params) {
                switch (code) {
                    case 200:// NBlogin成功
                        Map<String, String> map_gamelogin = new HashMap<>();
                        map_gamelogin.put("pfUid", params.get("uid"));
                        map_gamelogin.put("pfToken", params.get("token"));
                        sGameNBResult.onResult(200, map_gamelogin);
                        Log.d(TAG, "NBSDK登录成功");
                        // The same uid is also added to PassportQiYu.
                        PassportQiYu.getInstance().QiYuAddUser(params.get("uid"));
                        break;

                    default:
                        Log.d(TAG, "NBSDK登录失败");
                        sGameNBResult.onResult(201, NBResult.DEFAULT_RESULT);
                        break;
                }

            }
        });
    }

    @Override
    public void submitServerAndRole(NBServerRoleSubmitTypes serverRoleSubmitType, Map<String, String> exts) {
        // exts must be non-null, since its toString is called before anything is forwarded.
        NBUtils.log(TAG, "submitServerAndRole:" + serverRoleSubmitType + "," + exts.toString());
        NB.getInstance().submitServerAndRole(serverRoleSubmitType, exts);
        NB.getInstance().getServerId();
        NB.getInstance().getServerName();
        NB.getInstance().getRoleId();
        NB.getInstance().getRoleName();
        NB.getInstance().getRoleLevel();
        NB.getInstance().getRoleCreateTime();

        switch (serverRoleSubmitType) {
            default:
                break;
        }
    }

    /**
     * Overload without a type that always submits ENTER_GAME.
     */
    public void submitServerAndRole(Map<String, String> exts) {
        NBUtils.log(TAG, "submitServerAndRole:" + exts.toString());
        NB.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, exts);
        NB.getInstance().getServerId();
        NB.getInstance().getServerName();
        NB.getInstance().getRoleId();
        NB.getInstance().getRoleName();
        NB.getInstance().getRoleLevel();
        NB.getInstance().getRoleCreateTime();
    }

    @Override
    public void pay(NBPayInfo payInfo) {

        // payInfo must be non-null because its toString runs before the guards.
        Log.d(TAG, "支付:" + payInfo.toString());
        // Two guards, checked in order: the account must be logged in, and NB must not report a
        // payment in progress; each shows a toast and returns without calling the game callback.
        if (!NB.getInstance().isLogined()) {
            Toast.makeText(sContext, "请先登录帐号", Toast.LENGTH_SHORT).show();
            NBUtils.log(TAG, "!!!支付:请先登录帐号!!!");
            return;
        }
        if (NB.getInstance().isPaying()) {
            Toast.makeText(sContext, "支付正在进行", Toast.LENGTH_SHORT).show();
            NBUtils.log(TAG, "!!!支付:支付正在进行!!!");
            return;
        }
        NB.getInstance().pay(payInfo, new NBResult() {

            @Override
            public void onResult(int code, Map<String, String> nb_params) {
                // Both are used only for code 302.
                String sdkOrderId = nb_params.get("sdkOrderId");
                String sdkGoodsId = nb_params.get("sdkGoodsId");
                // The game's own cpOrderId is echoed back with every outcome so it can match the
                // result to its order.
                Map<String, String> paygame_params = new HashMap<>();
                paygame_params.put("cpOrderId", payInfo.getCpOrderId());
                switch (code) {
                    // The NB order id, the game's order id and the NB goods id are handed to
                    // Passport, and the game is not notified for this code.
                    case 302:// 订单创建成功
                        Passport.getInstance().pay(sdkOrderId, payInfo.getCpOrderId(), sdkGoodsId);
                        break;
                    case 303:// 订单创建失败
                        Toast.makeText(sContext, "订单创建失败，请稍候再试.", Toast.LENGTH_SHORT).show();
                        // A failed order creation is reported as 301 after a toast.
                        sGameNBResult.onResult(301, paygame_params);
                        break;
                    case 304:// 支付成功
                        NBUtils.log(TAG, "支付成功:" + paygame_params.get("cpOrderId"));
                        // Success is reported as 300 with the cpOrderId map.
                        sGameNBResult.onResult(300, paygame_params);
                        NBTouTiao.TTPurchase("cm", payInfo.getGoodsName(), payInfo.getGoodsId(), 1, "cm", "RMB", true, 1);
                        break;
                    // Codes 305, 306 and any unknown code all map to 301, so the game sees payment
                    // failure and cancellation the same way.
                    case 305:// 支付失败
                        sGameNBResult.onResult(301, paygame_params);
                        break;
                    case 306:// 取消订单
                        sGameNBResult.onResult(301, paygame_params);
                        break;
                    default:
                        sGameNBResult.onResult(301, paygame_params);
                        break;
                }
            }
        });
    }

    @Override
    public void logout() {
        NBUtils.log(TAG, "注销帐号");
        // uid and token are read before NB.logout so the 400 callback carries the account that was
        // just logged out.
        Map<String, String> gameExts = new HashMap<String, String>();
        gameExts.put("pfUid", NB.getInstance().getPFUid());
        gameExts.put("pfToken", NB.getInstance().getNBToken());
        NB.getInstance().logout();
        Passport.getInstance().logout();
        sGameNBResult.onResult(400, gameExts);
        // QiYu注销
        PassportQiYu.getInstance().QiYuLogout();
    }

    @Override
    public void switchAccount() {
        NBUtils.log(TAG, "切换帐号");
        // login runs right after logout returns; which branch it takes depends on what
        // NB.isLogined reports at that moment.
        logout();
        login();
    }

    @Override
    public void exit() {
        NBUtils.log(TAG, "退出游戏");
        NB.getInstance().exit();
        // Exit is reported as 500 with DEFAULT_RESULT after NB.exit.
        sGameNBResult.onResult(500, NBResult.DEFAULT_RESULT);
    }


    public void shareInit(String imgUrl) {
        NBShare.getInstance().shareInit(imgUrl);
    }

    /**
     * 设置分享平台KEY
     *
     * @param WX_ID
     * @param WX_PYQ_ID
     * @param QQ_ID
     * @param QZONE_ID
     * @param WB_ID
     */
    public void setNBShare(String WX_ID, String WX_PYQ_ID, String QQ_ID, String QZONE_ID, String WB_ID) {
        NBShare.getInstance().setNBShare(WX_ID, WX_PYQ_ID, QQ_ID, QZONE_ID, WB_ID);

    }

    public void setWeixinShare(String ID) {
        NBShare.getInstance().setWeixinShare(ID);
    }

    public void setPyqShare(String ID) {
        NBShare.getInstance().setPyqShare(ID);
    }

    public void setQQShare(String ID) {
        NBShare.getInstance().setQQShare(ID);
    }

    public void setQzoneShare(String ID) {
        NBShare.getInstance().setQzoneShare(ID);
    }

    public void setWeiboShare(String ID) {
        NBShare.getInstance().setWeiboShare(ID);
    }

    /**
     * 分享
     */
    public void share(int type, String shareImgPath, String shareImgUrl, String title, String text, String shareUrl
    ) {
        // The share outcome is delivered to the game callback, with the stored Activity as
        // context.
        NBShare.getInstance().share(type, shareImgPath, shareImgUrl, title, text, shareUrl, sGameNBResult, sContext);
    }

    @Override
    public boolean isExitGame() {
        // Always false.
        return false;
    }

    @Override
    public void bindPhone() {
        // When not logged in nothing happens and the game gets no callback.
        if (NB.getInstance().isLogined()) {
            // NBBindPhone is built and started on the Activity's UI thread with the current uid
            // and token; its results go to the game callback.
            sContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    NBBindPhone mBindPhone = new NBBindPhone(sContext);
                    mBindPhone.start(NB.getInstance().getPFUid(), NB.getInstance().getNBToken(), sGameNBResult);

                }
            });
        }
    }

    public void getAuthCode(String mobile, String uid) {
        // The result reaches the game through the stored callback, not a return value.
        NB.getInstance().getAuthCode(mobile, uid, sGameNBResult);
    }

    public void bindMobile(String mobile, String uid, String code) {
        // Like getAuthCode, the outcome goes to the stored game callback.
        NB.getInstance().bindMobile(mobile, uid, code, sGameNBResult);
    }

    public void bindMobileCheck(String uid, String token) {
        // Like getAuthCode, the outcome goes to the stored game callback.
        NB.getInstance().bindMobileCheck(uid, token, sGameNBResult);
    }

    // ------------------------------------------------------Activity没有返回值的生命周期处理

    @Override
    public void onStart() {
        NBUtils.log(TAG, "生命周期：onStart");
        NB.getInstance().onStart();
    }

    @Override
    public void onRestart() {
        NBUtils.log(TAG, "生命周期：onRestart");
        NB.getInstance().onRestart();
    }

    @Override
    public void onPause() {
        NBUtils.log(TAG, "生命周期：onPause");
        NB.getInstance().onPause();
    }

    @Override
    public void onResume() {
        NBUtils.log(TAG, "生命周期：onResume");
        NB.getInstance().onResume();
    }

    @Override
    public void onStop() {
        NBUtils.log(TAG, "生命周期：onStop");
        NB.getInstance().onStop();
    }

    @Override
    public void onDestory() {
        NBUtils.log(TAG, "生命周期：onDestory");
        // On destroy the PassportQiYu cache is also cleared after NB handles the event.
        NB.getInstance().onDestory();
        PassportQiYu.getInstance().QiYuClearCache();
    }

    @Override
    public void finish() {
        NBUtils.log(TAG, "生命周期：finish");
        NB.getInstance().finish();
    }

    // ------------------------------------------------------Activity有返回值的生命周期处理

    @Override
    public void onNewIntent(Intent intent) {
        // The try only guards the log line: a null intent makes toString throw, the exception is
        // ignored, and the intent is still forwarded below.
        try {
            NBUtils.log(TAG, "生命周期：onNewIntent, " + intent.toString());
        } catch (Exception e) {

        }
        NB.getInstance().onNewIntent(intent);
        // The same intent is also given to PassportQiYu with the stored Activity.
        PassportQiYu.getInstance().parseIntent(sContext, intent);
    }

    @Override
    public void onAttachedToWindow() {
        NBUtils.log(TAG, "生命周期：onAttachedToWindow");
        NB.getInstance().onAttachedToWindow();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // data can be null for an activity result; the catch keeps the call to NB running.
            NBUtils.log(TAG, "生命周期：onActivityResult, " + requestCode + "/" + resultCode + "/" + data.toString());
        } catch (Exception e) {

        }
        NB.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // A null newConfig throws inside the log call only; forwarding to NB still happens.
            NBUtils.log(TAG, "生命周期：onConfigurationChanged, " + newConfig.toString());
        } catch (Exception e) {

        }

        NB.getInstance().onConfigurationChanged(newConfig);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            NBUtils.log(TAG, "生命周期：onWindowFocusChanged, " + hasFocus);
        } catch (Exception e) {

        }
        NB.getInstance().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // A null outState makes only the log line fail; NB still receives it.
            NBUtils.log(TAG, "生命周期：onSaveInstanceState, " + outState.toString());
        } catch (Exception e) {

        }
        NB.getInstance().onSaveInstanceState(outState);
    }

    /**
     * 悬浮球上的消息回调
     */
    private void initKefu() {
        // Registers with NB's kefu app key; a count above zero shows the red dot on both
        // PassportFloatView and the left popup window, while zero or less hides only the
        // PassportFloatView dot.
        PassportQiYu.getInstance().initKefu(sContext, NB.getInstance().getKefuAppkey(), true, true, new PassportQiYu.onLister() {
            @Override
            public void qiYuCallback(int count) {
                if (count > 0) {
                    PassportFloatView.showRedDot();
                    NB.getInstance().getLeftPopupWindows().showKefuRed();
                } else {
                    PassportFloatView.hideRedDot();
                }
            }
        });
    }

}
