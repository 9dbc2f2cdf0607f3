/*
 * Performs the final step of password recovery. It receives the method code (1 phone, 2 mail), the
 * verification code and the phone or mail from the earlier screens, and asks only for the new
 * password. It posts all four values to reset-pwd. On a 200 reply that carries data, it shows a
 * toast and passes the returned username and the new password to Passport.editPwdSuccess. Any
 * other reply ends in the shared failure toast.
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
 * 找回密码：凭验证码设置新密码
 */
public class PassportEditPwd extends Dialog {

    /**
     * Static, so each new dialog of this class replaces the activity used by every instance's
     * toasts, keyboard hiding and resource lookups.
     */
    private static Activity sContext;
    private int mMethod;
    private String mAuthCode, mPhoneOrMail;
    private EditText mNewPassword;

    public PassportEditPwd(Context context, int code, String authCode, String phoneOrMail) {
        super(context);
        sContext = (Activity) context;
        mMethod = code;
        mAuthCode = authCode;
        mPhoneOrMail = phoneOrMail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassportViewHelper.setContent(this, sContext, "passport_edit_pwd");

        mNewPassword = findViewById(NBResFinder.getId(sContext, "id", "newPassword"));
        findViewById(NBResFinder.getId(sContext, "id", "editPwdBtn")).setOnClickListener(editPwdClick());
        PassportViewHelper.bindBack(this, sContext);
    }

    //重置密码
    private View.OnClickListener editPwdClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBUtils.hiddenKeyboard(sContext);
                // The password is sent exactly as typed, without trimming, so leading or trailing
                // spaces become part of it.
                final String password = mNewPassword.getText().toString();
                Map<String, String> params = new HashMap<String, String>();
                // The type travels as text, for example method 1 becomes "1".
                params.put("type", String.valueOf(mMethod));
                params.put("account", mPhoneOrMail);
                params.put("authcode", mAuthCode);
                params.put("password", password);

                // Shown before the request and hidden in both callbacks, so the spinner clears on
                // either outcome.
                NBLoading.getInstance().setLabel("提交中...").show();
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/reset-pwd",
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                NBLoading.getInstance().hide();
                                // data() returns null for a non-200 code or a missing data object,
                                // and both cases are routed into onFailed so there is one error
                                // path.
                                JSONObject jsonData = PassportViewHelper.data(result);
                                if (jsonData == null) {
                                    onFailed(result);
                                } else {
                                    PassportViewHelper.toast(sContext, "密码重置成功");
                                    // The account field holds a phone or mail, so the login name
                                    // comes from the reply's username field; optString yields ""
                                    // if the reply omits it.
                                    Passport.getInstance().editPwdSuccess(jsonData.optString("username"), password);
                                }
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                NBLoading.getInstance().hide();
                                PassportViewHelper.toastFailed(sContext, result, "重置密码");
                            }
                        }
                );
            }
        };
    }
}
