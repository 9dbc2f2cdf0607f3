/*
 * Collects the verification code for a password reset. It shows where the code was sent and checks
 * only that the field is not empty. It then hands the method, the code and the phone or mail to
 * the edit-password screen, where reset-pwd checks the code.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belsano.helper.NBResFinder;

/**
 * 找回密码：输入收到的验证码
 */
public class PassportRetrievePwdBVerify extends Dialog {

    /**
     * Static and replaced by each construction; it is also passed on to the edit-password screen.
     */
    private static Activity sContext;
    private int mMethod;
    private String mPhoneOrMail;
    private EditText mAuthCode;

    public PassportRetrievePwdBVerify(Context context, int method, String phoneOrMail) {
        super(context);
        sContext = (Activity) context;
        mMethod = method;
        mPhoneOrMail = phoneOrMail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassportViewHelper.setContent(this, sContext, "passport_retrieve_pwd_b_verify");

        ((TextView) findViewById(NBResFinder.getId(sContext, "id", "verifyTargetText"))).setText("验证码已发送至：" + mPhoneOrMail);
        mAuthCode = findViewById(NBResFinder.getId(sContext, "id", "etAuthCode"));
        findViewById(NBResFinder.getId(sContext, "id", "verifyNextBtn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = mAuthCode.getText().toString().trim();
                // Only an empty or all-space entry is rejected here; a wrong code is found only
                // when the reset request fails on the next screen.
                if (code.equals("")) {
                    PassportViewHelper.toast(sContext, "请输入验证码");
                } else {
                    // mMethod and mPhoneOrMail are passed through unchanged, so the reset request
                    // repeats the type and account used for sending the code.
                    Passport.getInstance().showEditPwdView(sContext, mMethod, code, mPhoneOrMail);
                }
            }
        });
        PassportViewHelper.bindBack(this, sContext);
    }
}
