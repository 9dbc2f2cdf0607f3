/*
 * Dialog that shows the last username and logs in automatically with the stored password or token.
 * show() starts the login request and a 1500 ms timer together. checkLoginResult acts only once
 * both the timer has fired and the response has arrived; mLoginResult and mStartCheckLogin are the
 * hand-off between the two paths. On success it reports through Passport.loginSuccess. On failure
 * it clears stored credentials by error code, shows a toast and returns to the login form. The
 * switch button stops the pending check and sends the user to the manual form.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 说明：快捷登录
 */

public class PassportAutoLogin extends Dialog {
    private static final String TAG = "Passport";
    /**
     * Static, so it always holds the Activity of the most recently constructed auto-login dialog.
     */
    private static Activity sContext;

    private String mLastUsername;
    private String mLastPassword;
    private Timer mTimer;
    /**
     * Set to true by checkLoginResult when the timer fires before the response arrives. The HTTP
     * callback then runs the check itself.
     */
    private Boolean mStartCheckLogin = false;
    private JSONObject mLoginResult;

    public PassportAutoLogin(Context context, String lastUsername, String lastPassword) {
        super(context);

        // The context must be an Activity, since the timer path needs runOnUiThread; any other
        // Context fails this cast.
        sContext = (Activity) context;
        mLastUsername = lastUsername;
        mLastPassword = lastPassword;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key cannot dismiss the dialog while the login is pending.
        this.setCancelable(false);

        // 设置布局
        setContentView(NBResFinder.getId(sContext, "layout", "passport_autologin"));

        // 显示用户名
        TextView uView = findViewById(NBResFinder.getId(sContext, "id", "username"));
        uView.setText(mLastUsername);

        // 切换其他用户
        View switchBtn = findViewById(NBResFinder.getId(sContext, "id", "switchUsername"));
        switchBtn.setOnClickListener(switchUsername());
    }

    public void show() {
        NBUtils.log(TAG, "PassportAutoLogin.show");
        super.show();

        // 检测弹窗显示时间,并执行快捷登录
        final Timer timer = mTimer = new Timer(true);
        // This is a one-shot daemon timer that ends its thread once it fires. It keeps the dialog
        // up for at least 1500 ms and posts to the UI thread because the result handling shows
        // toasts and dialogs.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                sContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkLoginResult();
                    }
                });
            }
        }, 1500);    // 显示时长

        // 登录
        Map<String, String> params = new HashMap<String, String>();
        // mLastPassword may actually be a saved token, because Passport.login falls back to the
        // token when no password is stored.
        params.put("username", mLastUsername);
        params.put("password", mLastPassword);

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/login",
                NBHTTP.getCommonReqParams(params),
                new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // Success and failure store the response the same way, because
                        // checkLoginResult reads the code from whichever JSON arrived.
                        mLoginResult = result;
                        if (mStartCheckLogin) {
                            checkLoginResult();
                        }
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        mLoginResult = result;
                        if (mStartCheckLogin) {
                            checkLoginResult();
                        }
                    }
                }
        );
    }

    /**
     * Whichever path arrives first only records its part, and the second path does the work. If
     * the response comes at 800 ms, it is stored and the timer's call at 1500 ms handles it. If
     * the response comes at 2200 ms, the timer sets the flag at 1500 ms and the callback handles
     * it at 2200 ms.
     */
    private void checkLoginResult() {
        if (mLoginResult == null) {
            mStartCheckLogin = true;
            return;
        }

        // A response with no code defaults to 999 and is handled the same as an explicit 999.
        int code = mLoginResult.optInt("code", 999);
        String msg = mLoginResult.optString("msg");
        if (code == 200) {
            JSONObject jsonData = mLoginResult.optJSONObject("data");
            String uid = jsonData.optString("uid");
            String token = jsonData.optString("token");
            String mobileBind = jsonData.optString("mobile_bind");
            Passport.getInstance().loginSuccess(uid, token, false, mobileBind);
        } else {
            // Code 999 clears the last-user key and the token but keeps the password. Code 406
            // clears the password and token but keeps the last user. Any other code only shows the
            // server's message.
            if (code == 999) {
                Passport.getInstance().clearLastUser();
                Passport.getInstance().clearToken(mLastUsername);
                msg = "自动登录失败(999)";
            } else if (code == 406) {
                Passport.getInstance().clearPwd(mLastUsername);
                Passport.getInstance().clearToken(mLastUsername);
            }

            Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            Passport.getInstance().showLoginView();
        }
    }

    private View.OnClickListener switchUsername() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the flag stops a late response from running the check, and cancelling
                // the timer stops the timer path.
                mStartCheckLogin = false;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }

                PassportQiYu.getInstance().QiYuLogout();

                // addUser with changeLast true, followed by clearLastUser, moves the last user to
                // the head of the saved list and removes the last-user key. It also clears that
                // user's token, so the next login opens the manual form.
                String lastUser = Passport.getInstance().lastUser();
                String lastPwd = Passport.getInstance().getPwd(lastUser);
                Passport.getInstance().addUser(lastUser, lastPwd, true);
                Passport.getInstance().clearLastUser();
                Passport.getInstance().clearToken(lastUser);
                Passport.getInstance().showLoginView();
            }
        };
    }
}
