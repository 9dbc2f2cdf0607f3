/*
 * Dialog for changing a password. It sets its layout through PassportViewHelper and prefills the
 * username it is given. The button posts the username and the old and new passwords, together with
 * the common signed parameters, to the change-pwd endpoint. A loading indicator covers the
 * request. On code 200 the new password is stored through Passport.addUser and the login view is
 * shown; otherwise a failure toast appears.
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
 * 修改密码
 */
public class PassportChangePwd extends Dialog {

    /**
     * Static, so it holds the Activity of the most recently built dialog. The constructor needs an
     * Activity context, or the cast throws.
     */
    private static Activity sContext;
    private String mLastUsername;
    private EditText mUsername, mOldPassword, mNewPassword;

    public PassportChangePwd(Context context, String username) {
        super(context);
        sContext = (Activity) context;
        mLastUsername = username;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content has to be set before the findViewById lookups below, which would otherwise
        // find nothing.
        PassportViewHelper.setContent(this, sContext, "passport_change_pwd");

        mUsername = findViewById(NBResFinder.getId(sContext, "id", "username"));
        mOldPassword = findViewById(NBResFinder.getId(sContext, "id", "oldPassword"));
        mNewPassword = findViewById(NBResFinder.getId(sContext, "id", "newPassword"));
        mUsername.setText(mLastUsername);
        findViewById(NBResFinder.getId(sContext, "id", "changePwdBtn")).setOnClickListener(changePwdClick());
        PassportViewHelper.bindBack(this, sContext);
    }

    //确认修改
    private View.OnClickListener changePwdClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBUtils.hiddenKeyboard(sContext);
                // The username is trimmed and lowercased, so " Alice " is sent and saved as
                // "alice". Passwords are sent exactly as typed.
                final String username = mUsername.getText().toString().trim().toLowerCase();
                final String newPassword = mNewPassword.getText().toString();

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("password", mOldPassword.getText().toString());
                params.put("newpassword", newPassword);

                // NBLoading must already hold an Activity; otherwise show does nothing.
                NBLoading.getInstance().setLabel("修改中...").show();
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/change-pwd",
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                NBLoading.getInstance().hide();
                                // A non-200 reply and a network failure both lead to the same
                                // hide-and-toast path.
                                if (result.optInt("code") != 200) {
                                    onFailed(result);
                                } else {
                                    PassportViewHelper.toast(sContext, "密码修改成功");
                                    // The saved entry uses the normalized username and the new
                                    // password.
                                    Passport.getInstance().addUser(username, newPassword, false);
                                    Passport.getInstance().showLoginView();
                                }
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                NBLoading.getInstance().hide();
                                PassportViewHelper.toastFailed(sContext, result, "修改密码");
                            }
                        }
                );
            }
        };
    }
}
