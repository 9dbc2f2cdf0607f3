/*
 * Shows a login dialog that cannot be cancelled and prefills it with the newest saved account and
 * its stored password. Each button leads to a login request, a quick-registration request or
 * another Passport view. Login and quick registration both post to the SDK host through NBHTTP
 * behind a loading indicator. When the response carries a data object, both save the account with
 * Passport.addUser and then pass uid and token to Passport.loginSuccess. A dropdown of saved
 * accounts is built from Passport.getUsers on first expansion and fills both fields when one is
 * picked. The phone-login flag read in the constructor changes the hint, hides quick registration
 * and redirects registration.
 */
package com.belsano.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录
 */
public class PassportLogin extends Dialog {

    /**
     * Held statically and cast to Activity, so the dialog must be built with an Activity context;
     * every listener uses it for resources, toasts and starting intents.
     */
    private static Activity sContext;
    private EditText mUsername;
    private EditText mPassword;

    private ImageButton mMoreUserBtn;
    private ScrollView mMoreUserLayout;
    /**
     * Prefill values captured once in the constructor; the change-password link passes
     * mLastUsername even after the user edits the field or picks another account.
     */
    private String mLastUsername;
    private String mLastPassword;
    private Button mQregBtn;
    private boolean isPhoneLogin = false;

    private static final String TAG = "Passport";

    /**
     * Reads the newest saved account. getFirst on an empty LinkedList throws
     * NoSuchElementException, which the catch turns into empty strings for both fields, so a
     * first-time user sees blank inputs instead of a crash.
     */
    public PassportLogin(Context context) {
        super(context);
        sContext = (Activity) context;
        isPhoneLogin = NB.getInstance().isPhoneLogin();
        try {
            mLastUsername = Passport.getInstance().getUsers().getFirst();
            mLastPassword = Passport.getInstance().getPwd(mLastUsername);
        } catch (Exception e) {
            mLastPassword = "";
            mLastUsername = "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background lets the layout's own drawable shape the dialog; the
        // no-title feature is requested before setContentView, as the platform requires.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches do not close the dialog, so the user has to act through
        // one of its buttons.
        this.setCancelable(false);

        // Resource ids are resolved by name at runtime through NBResFinder, so every layout, id,
        // style, color and drawable name in this class must exist in the app's resources.
        this.setContentView(NBResFinder.getId(sContext, "layout", "passport_login"));
        ((TextView) findViewById(NBResFinder.getId(sContext, "id", "version"))).setText("v" + ConstNB.VERSION);

        String parentUrl = NB.getInstance().mParentUrl;
        // The minors-protection button appears only when a parent URL is configured; a null or
        // empty URL hides it and leaves it without a listener.
        if (parentUrl == null || parentUrl.equals("")) {
            Button minorsBtn = findViewById(NBResFinder.getId(sContext, "id", "minorsBtn"));
            minorsBtn.setVisibility( View.GONE );
        }else{
            findViewById(NBResFinder.getId(sContext, "id", "minorsBtn")).setOnClickListener(minorsBtnClick());
        }

        findViewById(NBResFinder.getId(sContext, "id", "phoneRegBtn")).setOnClickListener(phoneRegBtnClick());
        findViewById(NBResFinder.getId(sContext, "id", "loginBtn1")).setOnClickListener(loginBtnClick());
        mQregBtn = findViewById(NBResFinder.getId(sContext, "id", "qregBtn1"));
        mQregBtn.setOnClickListener(qregBtnClick());
        findViewById(NBResFinder.getId(sContext, "id", "userRegBtn1")).setOnClickListener(regClick());
        findViewById(NBResFinder.getId(sContext, "id", "moreUserBtn")).setOnClickListener(moreUserBtnClick());
        findViewById(NBResFinder.getId(sContext, "id", "pwdToggleBtn")).setOnClickListener(pwdToggleBtnClick());
        findViewById(NBResFinder.getId(sContext, "id", "retrieveUserTextV")).setOnClickListener(retrieveUserClick());
        findViewById(NBResFinder.getId(sContext, "id", "retrievePassTextV")).setOnClickListener(retrievePassClick());

        //获取界面组件
        mUsername = findViewById(NBResFinder.getId(sContext, "id", "username"));
        mPassword = findViewById(NBResFinder.getId(sContext, "id", "password"));

        mMoreUserBtn = findViewById(NBResFinder.getId(sContext, "id", "moreUserBtn"));
        mMoreUserLayout = findViewById(NBResFinder.getId(sContext, "id", "moreUserLayout"));
        mUsername.setText(mLastUsername);
        mPassword.setText(mLastPassword);

        // Start with an empty, hidden dropdown so the first press of the more-user button builds
        // the list from the current saved users.
        mMoreUserLayout.removeAllViews();
        mMoreUserLayout.setVisibility(View.INVISIBLE);

        // With no saved accounts there is nothing to pick, so the dropdown toggle is hidden.
        if (Passport.getInstance().getUsers().size() < 1) {
            mMoreUserBtn.setVisibility(View.INVISIBLE);
        }
        // In phone mode the username field also accepts a phone number, and quick registration is
        // removed.
        if(isPhoneLogin){
            mUsername.setHint("请输入账号或手机号");
            mQregBtn.setVisibility(View.GONE);
        }
    }

    /**
     * @description: 跳转至注册界面
     **/
    private View.OnClickListener regClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In phone mode registration goes through the phone view with the phone-reg flag
                // set to true; phoneRegBtnClick opens the same view with the flag false.
                if (isPhoneLogin) {
                    NB.getInstance().setPhoneReg(true);
                    Passport.getInstance().showPhoneLoginView();
                } else {
                    Passport.getInstance().showRegView();
                }
            }
        };
    }

    /**
     * @description: 跳转至修改密码界面
     **/
    private View.OnClickListener retrieveUserClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the username loaded in the constructor, not the current text of the
                // username field.
                Passport.getInstance().showChangePwdView(mLastUsername);
            }
        };
    }

    /**
     * @description: 跳转至找回密码界面
     **/
    private View.OnClickListener retrievePassClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showRetrievePwdView();
            }
        };
    }

    //跳转至手机号登录界面
    private View.OnClickListener phoneRegBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NB.getInstance().setPhoneReg(false);
                Passport.getInstance().showPhoneLoginView();
            }
        };
    }


    //登陆按钮
    private View.OnClickListener loginBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed and lowercased, e.g. " Alice " becomes "alice", while
                // the password is sent exactly as typed.
                NBUtils.hiddenKeyboard(sContext);
                //用户输入的用户名字符转换为小写字符
                final String username = mUsername.getText().toString().trim().toLowerCase();
                final String password = mPassword.getText().toString();

                // Only username and password are set here; NBHTTP.getCommonReqParams adds the
                // shared request fields before posting.
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);

                NBLoading.getInstance().setLabel("登录中...").show();

                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/login",
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                NBLoading.getInstance().hide();
                                JSONObject jsonData = result.optJSONObject("data");
                                // A success callback without a data object is handled as a failure
                                // through onFailed, so the server's msg or the generic 999 text is
                                // shown.
                                if (jsonData == null) {
                                    onFailed(result);
                                } else {
                                    // The typed credentials are saved before loginSuccess; the
                                    // third argument false marks a normal login, while qreg passes
                                    // true.
                                    Passport.getInstance().addUser(username, password, true);
                                    String uid = jsonData.optString("uid");
                                    String token = jsonData.optString("token");
                                    String mobileBind = jsonData.optString("mobile_bind");
                                    Passport.getInstance().loginSuccess(uid, token, false, mobileBind);
                                }
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                NBLoading.getInstance().hide();
                                // A missing code defaults to 999, which replaces the server
                                // message with a generic retry text; e.g. {"msg":"x"} shows the
                                // 999 text, not "x".
                                int code=result.optInt("code",999);
                                String msg = result.optString("msg");
                                if (code==999 )
                                    msg="登录失败，请稍候再试(999)";
                                // Code 406 clears the stored password for this username, so a
                                // later prefill will not reuse it.
                                if (code==406)
                                    Passport.getInstance().clearPwd(username);
                                Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                );
            }
        };
    }

    //跳转未成年人保护
    private View.OnClickListener minorsBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the parent URL with a VIEW intent; if no app can handle it,
                    // startActivity throws and the catch quietly ignores the tap.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(NB.getInstance().mParentUrl);
                    intent.setData(content_url);
                    sContext.startActivity(intent);
                } catch (Exception e) {

                }
            }
        };
    }

    //快速注册按钮
    private View.OnClickListener qregBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With saved accounts a confirmation dialog appears first: yesCallback only closes
                // it, while noCallback runs qreg and then closes it.
                if (Passport.getInstance().getUsers().size() > 0) {
                    final PassportDialog passportDialog = new PassportDialog(sContext, "", "您已经有账号了，一键注册新的账号需要重新创建角色，您确认要注册新账号吗？", "不用了", "是的", false);
                    passportDialog.show();
                    passportDialog.setListener(new PassportDialog.onLister() {
                        @Override
                        public void yesCallback() {
                            passportDialog.dismiss();
                        }

                        @Override
                        public void noCallback() {
                            qreg();
                            passportDialog.dismiss();
                        }
                    });
                } else {
                    qreg();
                }
            }
        };
    }

    /**
     * Asks the server to create an account using only the common request parameters. The generated
     * username and password come back in data, are saved and are used to log in with the
     * quick-registration flag true. When ConstSDK.NB_SAVE_IMAGE is set, the view for saving the
     * credentials is shown afterwards.
     */
    private void qreg() {
        NBLoading.getInstance().setLabel("快速注册中...").show();
        Map<String, String> params = new HashMap<>();

        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/register-quick",
                NBHTTP.getCommonReqParams(params),
                new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        NBLoading.getInstance().hide();
                        JSONObject jsonData = result.optJSONObject("data");
                        if (jsonData == null) {
                            onFailed(result);
                        } else {
                            final String username = jsonData.optString("username");
                            final String password = jsonData.optString("password");
                            final String uid = jsonData.optString("uid");
                            final String token = jsonData.optString("token");
                            Passport.getInstance().addUser(username, password, true);
                            NBUtils.log(TAG, "快速注册成功：" + uid);
                            String mobileBind = jsonData.optString("mobile_bind");
                            Passport.getInstance().loginSuccess(uid, token, true, mobileBind);

                            if (ConstSDK.NB_SAVE_IMAGE) {
                                Passport.getInstance().showSaveUserPwdView(username, password);
                            }

                        }
                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        NBLoading.getInstance().hide();
                        String msg = result.optString("msg");
                        // Unlike login, a missing code reads as 0 here, so the generic text
                        // replaces the server message only for an explicit 999.
                        if (result.optInt("code") == 999)
                            msg = "快速注册失败，请稍候再试(999)";
                        Toast toast = Toast.makeText(sContext, msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
        );
    }

    //更多账号按钮
    private View.OnClickListener moreUserBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 已展开则收起
                if (mMoreUserLayout.getVisibility() == View.VISIBLE) {
                    Animation ani = AnimationUtils.loadAnimation(sContext,
                            NBResFinder.getId(sContext, "drawable", "rotate_r180"));
                    mMoreUserLayout.setVisibility(View.INVISIBLE);
                    mMoreUserBtn.startAnimation(ani);
                } else {
                    // The list is built only on the first expansion per dialog; later expansions
                    // reuse these buttons, so accounts saved afterwards are not added to it.
                    if (mMoreUserLayout.getChildCount() <= 0) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        LinearLayout linear = new LinearLayout(sContext);
                        linear.setLayoutParams(layoutParams);
                        linear.setOrientation(LinearLayout.VERTICAL);

                        // 准备点击事件
                        Button.OnClickListener uBtnClick = new Button.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(View v) {
                                Button btn = (Button) v;
                                String username = btn.getText().toString();
                                mUsername.setText(username);
                                mPassword.setText(Passport.getInstance().getPwd(username));
                                mMoreUserBtn.callOnClick();
                            }
                        };

                        LinkedList<String> users = Passport.getInstance().getUsers();

                        // One full-width, start-aligned button per saved account, in the order
                        // getUsers returns.
                        for (int i = 0; i < users.size(); i++) {
                            Button uBtn = new Button(sContext, null,
                                    NBResFinder.getId(sContext, "style", "ButtonDefault"));
                            uBtn.setLayoutParams(layoutParams);
                            uBtn.setGravity(Gravity.START);
                            uBtn.setText(users.get(i));
                            uBtn.setTextColor(sContext.getResources().getColor(
                                    NBResFinder.getId(sContext, "color", "nb_black")));
                            uBtn.setBackgroundResource(NBResFinder.getId(sContext, "drawable",
                                    "bg_more_user_item_btn"));
                            uBtn.setOnClickListener(uBtnClick);
                            linear.addView(uBtn);
                        }

                        mMoreUserLayout.addView(linear);
                    }

                    Animation ani = AnimationUtils.loadAnimation(sContext,
                            NBResFinder.getId(sContext, "drawable", "rotate_180"));
                    mMoreUserLayout.setVisibility(View.VISIBLE);
                    mMoreUserBtn.startAnimation(ani);
                }

            }
        };
    }

    //密码显示隐藏按钮
    private View.OnClickListener pwdToggleBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton btn = findViewById(NBResFinder.getId(sContext, "id", "pwdToggleBtn"));

                // Exact comparison: only the plain text-password type switches to visible; any
                // other input type, including the visible one, falls back to hidden, and the icon
                // is swapped to match.
                if (mPassword.getInputType() == ( InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD ) ) {
                    mPassword.setInputType( InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD );
                    btn.setImageDrawable(sContext.getResources().getDrawable(NBResFinder.getId(sContext, "drawable", "btn_hide")));
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD );
                    btn.setImageDrawable(sContext.getResources().getDrawable(NBResFinder.getId(sContext, "drawable", "btn_show")));
                }
            }
        };
    }
}
