/*
 * Registers a new account from a username and password form. The click handler normalises the name
 * and posts both fields to register. On a 200 reply that carries data, it records the credentials
 * and logs in with the uid, token and mobile_bind from the reply. When ConstSDK.NB_SAVE_IMAGE is
 * set, it then offers the save-as-image screen. Failures, including a 200 reply without data,
 * share one toast path.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 账号注册
 */
public class PassportReg extends Dialog {

    /**
     * Static and replaced by each construction, so every instance uses the activity of the most
     * recently created dialog.
     */
    private static Activity sContext;
    private EditText mUsername;
    private EditText mPassword;

    public PassportReg(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassportViewHelper.setContent(this, sContext, "passport_reg");

        mUsername = findViewById(NBResFinder.getId(sContext, "id", "username"));
        mPassword = findViewById(NBResFinder.getId(sContext, "id", "password"));
        findViewById(NBResFinder.getId(sContext, "id", "regBtn")).setOnClickListener(regBtnClick());
        PassportViewHelper.bindBack(this, sContext);
    }

    //注册按钮
    private View.OnClickListener regBtnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not cover the loading indicator or the
                // toast.
                NBUtils.hiddenKeyboard(sContext);
                //用户名转换为小写
                final String username = mUsername.getText().toString().trim().toLowerCase();
                // The password is not trimmed, so spaces typed around it are part of the secret
                // that is sent and saved.
                final String password = mPassword.getText().toString();

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", password);

                NBLoading.getInstance().setLabel("注册中...").show();
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/register",
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                NBLoading.getInstance().hide();
                                // A null here means a non-200 code or no data object, and either
                                // one is reported through onFailed.
                                JSONObject jsonData = PassportViewHelper.data(result);
                                if (jsonData == null) {
                                    onFailed(result);
                                } else {
                                    // The stored name is the normalised value that was sent, not
                                    // the raw text in the field.
                                    Passport.getInstance().addUser(username, password, true);
                                    // optString gives "" for any missing field, so uid, token and
                                    // mobileBind are never null when handed to loginSuccess.
                                    String uid = jsonData.optString("uid");
                                    String token = jsonData.optString("token");
                                    String mobileBind = jsonData.optString("mobile_bind");
                                    Passport.getInstance().loginSuccess(uid, token, true, mobileBind);
                                    // Only when this flag is on does the plain username and
                                    // password go to the save-image screen shown after login.
                                    if (ConstSDK.NB_SAVE_IMAGE) {
                                        Passport.getInstance().showSaveUserPwdView(username, password);
                                    }
                                }
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                NBLoading.getInstance().hide();
                                PassportViewHelper.toastFailed(sContext, result, "注册");
                            }
                        }
                );
            }
        };
    }
}
