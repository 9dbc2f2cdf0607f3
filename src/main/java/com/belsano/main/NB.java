/*
 * Singleton that drives the SDK's server side. Init shows an optional splash, then runs a game
 * check with retries and a module-parameter fetch, and initAfter shows the float view. loginAfter
 * exchanges passport credentials for a platform uid and token and starts a repeating online
 * heartbeat. Pay, phone binding and statistics events are signed POSTs through NBHTTP, whose
 * replies arrive on the main thread and are mapped to NBResult codes, for example 100/101 for
 * init, 200/201 for login and 302/303 for orders. The uid and token from login are reused by pay
 * and attached to every event.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 平台核心：游戏检测、模块参数、平台登录、支付下单、绑定手机、统计事件与悬浮球
 */
public class NB {
    private static final String TAG = "NB";
    private static NB sInstance;

    protected Activity mActivity;
    /**
     * Main-thread handler used for the splash delay and for the heartbeat, so both run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mInited = false;
    private boolean mLogined = false;
    private boolean mPaying = false;
    /**
     * Counts failed game-check attempts within the current init; initBefore resets it, so each
     * init gets a fresh retry budget.
     */
    private int mCheckFailedNum = 0;
    /**
     * Platform id from the game check; initAfter treats "" as not initialized.
     */
    private String mPFid = "";
    private String mPFUid = "";
    private String mNBToken = "";

    // sys-param 模块参数
    protected String mParentUrl = "";
    private String mPopUrl = "";
    private String mKefuAppkey = "";
    /**
     * Index into the menu of the item flagged kefu, or -1 when there is none. If several items are
     * flagged, the last one wins.
     */
    private int mKefuIndex = -1;
    private boolean mPhoneLogin = false;
    private boolean mPhoneReg = false;
    private List<PassportLeftPopupItemResp> mListData = new ArrayList<PassportLeftPopupItemResp>();
    /**
     * Parallel to mListData: mUrl[i] is the link of menu item i.
     */
    private String[] mUrl = new String[0];
    private int mSelectedIndex = 0;
    private PassportLeftPopup mLeftPopup;
    private PassportFloatView mFloatView;

    // 区服角色
    private String mServerId = "";
    private String mServerName = "";
    private String mRoleId = "";
    private String mRoleName = "";
    private String mRoleLevel = "";
    private String mRoleCreateTime = "";

    /**
     * Heartbeat that sends an online event and then reposts itself every GAME_ONLINE_INTERVAL ms.
     * It repeats until logout or exit removes it from the handler.
     */
    private final Runnable mOnlineTask = new Runnable() {
        @Override
        public void run() {
            sendEvent(ConstNB.EVENT_GAME_ONLINE_URI, new HashMap<String, String>());
            mHandler.postDelayed(this, ConstNB.GAME_ONLINE_INTERVAL);
        }
    };

    private NB() {
    }

    public static synchronized NB getInstance() {
        if (sInstance == null) {
            sInstance = new NB();
        }
        return sInstance;
    }

    // ------------------------------------------------------初始化

    protected void initBefore(Activity activity, final NBResult nbResult) {
        mActivity = activity;
        NBLoading.getInstance().setActivity(activity);
        mCheckFailedNum = 0;
        // The splash is a full-screen dialog showing the nb_splash drawable. The game check starts
        // only after the splash closes, SPLASH_DELAY_TIME ms later.
        if (ConstSDK.SPLASH_SCREEN) {
            final Dialog splash = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setImageResource(NBResFinder.getId(activity, "drawable", "nb_splash"));
            splash.setContentView(image);
            splash.setCancelable(false);
            splash.show();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splash.dismiss();
                    gameCheck(nbResult);
                }
            }, ConstSDK.SPLASH_DELAY_TIME);
        } else {
            gameCheck(nbResult);
        }
    }

    /**
     * 游戏检测，网络失败时重试，累计GAME_CHECK_MAX_FAILED_NUM次失败后返回103
     */
    private void gameCheck(final NBResult nbResult) {
        post(ConstNB.API_HOST + ConstNB.API_GAME_CHECK, new HashMap<String, String>(), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // A JSON reply with a code other than 200 is not retried; it is reported as 103
                // straight away, together with its code and msg.
                if (result.optInt("code") == 200 && data != null) {
                    mPFid = data.optString("pfid");
                    // Module parameters are fetched only once a pfid is known.
                    sysParam(nbResult);
                } else {
                    nbResult.onResult(103, replyParams(result));
                }
            }

            @Override
            public void onFailed(JSONObject result) {
                // This path means no JSON object came back, for example after a network error. The
                // retry is sent at once with no delay. With a limit of 3, the first two failures
                // retry and the third reports 103.
                mCheckFailedNum++;
                NBUtils.log(TAG, "游戏检测失败" + mCheckFailedNum + "次:" + result);
                if (mCheckFailedNum < ConstNB.GAME_CHECK_MAX_FAILED_NUM) {
                    gameCheck(nbResult);
                } else {
                    nbResult.onResult(103, replyParams(result));
                }
            }
        });
    }

    private void sysParam(final NBResult nbResult) {
        post(ConstNB.API_HOST + ConstNB.API_SYS, new HashMap<String, String>(), new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                if (result.optInt("code") != 200 || data == null) {
                    // Calling onFailed directly reports 103 with the reply's own code and msg.
                    onFailed(result);
                    return;
                }
                mPopUrl = data.optString("pop_url");
                mKefuAppkey = data.optString("kefu_appkey");
                mParentUrl = data.optString("parent_url");
                mPhoneLogin = data.optInt("phone_login") == 1;
                JSONArray menu = data.optJSONArray("menu");
                // A missing menu array gives size 0, which leaves an empty item list and a
                // zero-length url array.
                int size = menu == null ? 0 : menu.length();
                // New collections are built on every fetch, so a repeated init replaces the old
                // menu instead of adding to it.
                mListData = new ArrayList<PassportLeftPopupItemResp>();
                mUrl = new String[size];
                mKefuIndex = -1;
                for (int i = 0; i < size; i++) {
                    JSONObject item = menu.optJSONObject(i);
                    mListData.add(new PassportLeftPopupItemResp(item.optString("name"), item.optString("icon")));
                    mUrl[i] = item.optString("url");
                    if (item.optInt("kefu") == 1) {
                        mKefuIndex = i;
                    }
                }
                // The device-start event is sent without waiting for its reply, and 102 is
                // reported right after it.
                sendEvent(ConstNB.EVENT_DEVICE_START_URI, new HashMap<String, String>());
                nbResult.onResult(102, NBResult.DEFAULT_RESULT);
            }

            @Override
            public void onFailed(JSONObject result) {
                nbResult.onResult(103, replyParams(result));
            }
        });
    }

    protected void initAfter(NBResult nbResult) {
        // Checks only that an Activity was set and that the game check stored a pfid. A failed
        // module-parameter fetch after a successful check does not stop it.
        if (mActivity == null || mPFid.equals("")) {
            nbResult.onResult(101, NBResult.DEFAULT_RESULT);
            return;
        }
        mInited = true;
        // The float view is created only when OPEN_POP is on, which is why the lifecycle methods
        // below check it for null.
        if (ConstNB.OPEN_POP) {
            mFloatView = PassportFloatView.getInstance(mActivity);
            mFloatView.show();
        }
        nbResult.onResult(100, NBResult.DEFAULT_RESULT);
    }

    protected boolean isInited() {
        return mInited;
    }

    protected String getPFid() {
        return mPFid;
    }

    // ------------------------------------------------------登录

    protected void loginBefore(NBResult nbResult) {
        // Checks only that an Activity exists: 201 when init never set one, 202 otherwise.
        nbResult.onResult(mActivity == null ? 201 : 202, NBResult.DEFAULT_RESULT);
    }

    /**
     * @param params 通行证返回的openid与token
     */
    protected void loginAfter(Map<String, String> params, final NBResult nbResult) {
        Map<String, String> req = new HashMap<String, String>();
        // params should hold openid and token. A missing key is sent, and signed, as the text
        // "null", because NBHTTP uses String.valueOf and string appends.
        req.put("openid", params.get("openid"));
        req.put("token", params.get("token"));
        post(ConstNB.API_HOST + ConstNB.API_USER_LOGIN, req, new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                if (result.optInt("code") != 200 || data == null) {
                    onFailed(result);
                    return;
                }
                mPFUid = data.optString("uid");
                mNBToken = data.optString("token");
                mLogined = true;
                sendEvent(ConstNB.EVENT_USER_LOGIN_URI, new HashMap<String, String>());
                // Removing the task first keeps a single heartbeat chain when login happens more
                // than once. The first tick comes GAME_ONLINE_DELAY ms later.
                mHandler.removeCallbacks(mOnlineTask);
                mHandler.postDelayed(mOnlineTask, ConstNB.GAME_ONLINE_DELAY);
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", mPFUid);
                map.put("token", mNBToken);
                nbResult.onResult(200, map);
            }

            @Override
            public void onFailed(JSONObject result) {
                NBUtils.log(TAG, "平台登录失败:" + result);
                // A network failure and a non-200 reply both end here, as 201 with the default
                // map.
                nbResult.onResult(201, NBResult.DEFAULT_RESULT);
            }
        });
    }

    protected boolean isLogined() {
        return mLogined;
    }

    protected String getPFUid() {
        return mPFUid;
    }

    protected String getNBToken() {
        return mNBToken;
    }

    protected void logout() {
        // The logout event is sent before the uid is cleared, because sendEvent copies mPFUid into
        // the request at call time.
        if (mLogined) {
            sendEvent(ConstNB.EVENT_USER_LOGOUT_URI, new HashMap<String, String>());
        }
        mHandler.removeCallbacks(mOnlineTask);
        mLogined = false;
        mPFUid = "";
        mNBToken = "";
    }

    protected void exit() {
        // Stops the heartbeat and closes the float view, but leaves the login fields as they are.
        mHandler.removeCallbacks(mOnlineTask);
        if (mFloatView != null) {
            mFloatView.close();
        }
    }

    protected boolean isPhoneLogin() {
        return mPhoneLogin;
    }

    protected void setPhoneReg(boolean phoneReg) {
        mPhoneReg = phoneReg;
    }

    protected boolean isPhoneReg() {
        return mPhoneReg;
    }

    // ------------------------------------------------------区服角色与支付

    protected void submitServerAndRole(NBServerRoleSubmitTypes type, Map<String, String> exts) {
        // value() turns missing keys into "", so every field is overwritten on each submit rather
        // than merged with the earlier one.
        mServerId = value(exts, "serverId");
        mServerName = value(exts, "serverName");
        mRoleId = value(exts, "roleId");
        mRoleName = value(exts, "roleName");
        mRoleLevel = value(exts, "roleLevel");
        mRoleCreateTime = value(exts, "roleCreateTime");
        Map<String, String> params = new HashMap<String, String>();
        // type.name() gives the constant's name, for example "CREATE_ROLE".
        params.put("type", type.name());
        params.put("server_id", mServerId);
        params.put("server_name", mServerName);
        params.put("role_id", mRoleId);
        params.put("role_name", mRoleName);
        params.put("role_level", mRoleLevel);
        params.put("role_create_time", mRoleCreateTime);
        sendEvent(ConstNB.EVENT_SERVER_ROLE_URI, params);
    }

    protected String getServerId() {
        return mServerId;
    }

    protected String getServerName() {
        return mServerName;
    }

    protected String getRoleId() {
        return mRoleId;
    }

    protected String getRoleName() {
        return mRoleName;
    }

    protected String getRoleLevel() {
        return mRoleLevel;
    }

    protected String getRoleCreateTime() {
        return mRoleCreateTime;
    }

    protected boolean isPaying() {
        return mPaying;
    }

    /**
     * 创建订单：302带sdkOrderId/sdkGoodsId/sdkOrderAmount，失败303
     */
    protected void pay(NBPayInfo payInfo, final NBResult nbResult) {
        // Set before the request and cleared on either outcome, so isPaying is true only while an
        // order request is in flight.
        mPaying = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", mPFUid);
        params.put("token", mNBToken);
        params.put("cp_order_id", payInfo.getCpOrderId());
        params.put("goods_id", payInfo.getGoodsId());
        params.put("goods_name", payInfo.getGoodsName());
        params.put("goods_desc", payInfo.getGoodsDesc());
        params.put("order_amount", String.valueOf(payInfo.getOrderAmount()));
        params.put("unit_name", payInfo.getUnitName());
        params.put("goods_num", String.valueOf(payInfo.getGoodsNum()));
        params.put("goin_num", String.valueOf(payInfo.getGoinNum()));
        params.put("cp_extra", payInfo.getCpExtra());
        post(ConstNB.API_HOST + ConstNB.API_PAY_ORDER, params, new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject data = result.optJSONObject("data");
                // A code other than 200, or missing data, goes to onFailed, which reports 303 with
                // an empty map rather than the server's msg.
                if (result.optInt("code") != 200 || data == null) {
                    onFailed(result);
                    return;
                }
                mPaying = false;
                Map<String, String> map = new HashMap<String, String>();
                map.put("sdkOrderId", data.optString("sdkOrderId"));
                map.put("sdkGoodsId", data.optString("sdkGoodsId"));
                map.put("sdkOrderAmount", data.optString("sdkOrderAmount"));
                nbResult.onResult(302, map);
            }

            @Override
            public void onFailed(JSONObject result) {
                mPaying = false;
                nbResult.onResult(303, new HashMap<String, String>());
            }
        });
    }

    // ------------------------------------------------------无界面绑定手机

    protected void getAuthCode(String mobile, String uid, NBResult nbResult) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("uid", uid);
        // Code 405 on success and 404 otherwise.
        post(ConstNB.API_HOST + ConstNB.API_BIND_PHONE_GET_CODE, params, bindResult(405, 404, nbResult));
    }

    protected void bindMobile(String mobile, String uid, String code, NBResult nbResult) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("uid", uid);
        params.put("code", code);
        // Code 402 on success and 403 otherwise.
        post(ConstNB.API_HOST + ConstNB.API_BIND_PHONE_NO_VIEW, params, bindResult(402, 403, nbResult));
    }

    protected void bindMobileCheck(String uid, String token, NBResult nbResult) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        // Code 406 on success and 407 otherwise.
        post(ConstNB.API_HOST + ConstNB.API_BIND_PHONE_CHECK, params, bindResult(406, 407, nbResult));
    }

    /**
     * 回调code/msg，以及data与其中的is_bind_mobile
     */
    private NBHTTPResult bindResult(final int okCode, final int failCode, final NBResult nbResult) {
        return new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                Map<String, String> map = replyParams(result);
                JSONObject data = result.optJSONObject("data");
                // data is passed on as its JSON text, or "" when it is absent.
                map.put("data", data == null ? "" : data.toString());
                map.put("is_bind_mobile", data == null ? "" : data.optString("is_bind_mobile"));
                // Any code other than 200 maps to failCode. onFailed reuses this path, so a
                // network error arrives as failCode with code 999 and the exception message as
                // msg.
                nbResult.onResult(result.optInt("code") == 200 ? okCode : failCode, map);
            }

            @Override
            public void onFailed(JSONObject result) {
                onSuccess(result);
            }
        };
    }

    // ------------------------------------------------------悬浮球与侧边菜单

    protected String getPopUrl() {
        return mPopUrl;
    }

    protected List<PassportLeftPopupItemResp> getListData() {
        return mListData;
    }

    protected String[] getUrl() {
        return mUrl;
    }

    protected String getKefuAppkey() {
        return mKefuAppkey;
    }

    protected int getKefuIndex() {
        return mKefuIndex;
    }

    protected void setSelectedIndex(int i) {
        mSelectedIndex = i;
    }

    protected int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Built lazily, once, with whatever Activity is current at that moment; a later Activity
     * change does not rebuild it.
     */
    protected PassportLeftPopup getLeftPopupWindows() {
        if (mLeftPopup == null) {
            mLeftPopup = new PassportLeftPopup(mActivity, null, null, null);
        }
        return mLeftPopup;
    }

    // ------------------------------------------------------生命周期

    protected void onStart() {
    }

    protected void onRestart() {
    }

    /**
     * The float view follows the Activity's visibility: it is shown on resume and hidden on pause.
     */
    protected void onResume() {
        if (mFloatView != null) {
            mFloatView.display();
        }
    }

    protected void onPause() {
        if (mFloatView != null) {
            mFloatView.hide();
        }
    }

    protected void onStop() {
    }

    protected void onDestory() {
        if (mFloatView != null) {
            mFloatView.close();
        }
    }

    protected void finish() {
    }

    protected void onNewIntent(Intent intent) {
    }

    protected void onAttachedToWindow() {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onConfigurationChanged(Configuration newConfig) {
    }

    protected void onWindowFocusChanged(boolean hasFocus) {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    // ------------------------------------------------------工具

    private void post(String url, Map<String, String> params, NBHTTPResult result) {
        // Every request in this class goes through here, so each one gets the common parameters
        // and the signature. The params map is changed in place.
        NBHTTP.getInstance().post(url, NBHTTP.getCommonReqParams(params), result);
    }

    /**
     * 统计事件，不关心返回
     */
    private void sendEvent(final String uri, Map<String, String> params) {
        // The uid is attached at call time, so events sent before login carry an empty uid.
        params.put("uid", mPFUid);
        post(ConstNB.EVENT_HOST + uri, params, new NBHTTPResult() {
            @Override
            public void onSuccess(JSONObject result) {
                NBUtils.log(TAG, "事件" + uri + ":" + result.optInt("code"));
            }

            @Override
            public void onFailed(JSONObject result) {
                NBUtils.log(TAG, "事件" + uri + "发送失败:" + result);
            }
        });
    }

    private static Map<String, String> replyParams(JSONObject result) {
        Map<String, String> map = new HashMap<String, String>();
        // code falls back to 999 when it is absent or not numeric, the same value NBHTTP puts into
        // its failure replies.
        map.put("code", String.valueOf(result.optInt("code", 999)));
        map.put("msg", result.optString("msg"));
        return map;
    }

    private static String value(Map<String, String> map, String key) {
        // A missing key or a null value becomes "".
        String v = map.get(key);
        return v == null ? "" : v;
    }
}
