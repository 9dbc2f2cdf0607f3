/*
 * Lets the user pick where a password-reset code is sent: method 1 sends to the bound phone and 2
 * to the bound mail. The target line and the switch button's label are refreshed by updateText
 * whenever the method changes. Switching is offered only when both are bound. The send button
 * posts type and account to retrieve-sendcode, and on a 200 code it opens the verify screen with
 * the method and account that were sent.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 找回密码：发送验证码到手机(1)或邮箱(2)
 */
public class PassportRetrievePwdB extends Dialog {

    /**
     * Static and replaced by each construction, so the failure toast uses the latest instance's
     * activity.
     */
    private static Activity sContext;
    /**
     * Starts with the value chosen by the lookup screen and is changed only by the switch button.
     */
    private int mMethod;
    private String mPhone, mMail;
    private TextView mTargetText;
    private Button mSwitchBtn;

    public PassportRetrievePwdB(Context context, int method, String phone, String mail) {
        super(context);
        sContext = (Activity) context;
        mMethod = method;
        mPhone = phone;
        mMail = mail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassportViewHelper.setContent(this, sContext, "passport_retrieve_pwd_b");

        mTargetText = findViewById(NBResFinder.getId(sContext, "id", "retrieveTargetText"));
        mSwitchBtn = findViewById(NBResFinder.getId(sContext, "id", "switchMethodBtn"));
        findViewById(NBResFinder.getId(sContext, "id", "sendCodeBtn")).setOnClickListener(sendCodeClick());
        PassportViewHelper.bindBack(this, sContext);

        // 手机和邮箱都绑定时可切换
        if (mPhone.equals("") || mMail.equals("")) {
            mSwitchBtn.setVisibility(View.GONE);
        } else {
            mSwitchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between the two methods: 1 becomes 2 and 2 becomes 1.
                    mMethod = mMethod == 1 ? 2 : 1;
                    updateText();
                }
            });
        }
        // Called after both views are found, because updateText writes to mTargetText and
        // mSwitchBtn.
        updateText();
    }

    private String account() {
        // Any method other than 1 is treated as mail.
        return mMethod == 1 ? mPhone : mMail;
    }

    private void updateText() {
        mTargetText.setText((mMethod == 1 ? "验证码将发送至手机：" : "验证码将发送至邮箱：") + account());
        mSwitchBtn.setText(mMethod == 1 ? "改用邮箱找回" : "改用手机找回");
    }

    //发送验证码
    private View.OnClickListener sendCodeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The method and account are captured before the request, so the verify screen
                // gets what was actually sent even if the user switches while it is pending.
                final int method = mMethod;
                final String account = account();
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", String.valueOf(method));
                params.put("account", account);

                NBLoading.getInstance().setLabel("发送中...").show();
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/retrieve-sendcode",
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                NBLoading.getInstance().hide();
                                // Here success needs only code 200, since no data object is read;
                                // a missing code reads as 0 and counts as failure.
                                if (result.optInt("code") != 200) {
                                    onFailed(result);
                                } else {
                                    Passport.getInstance().showRetrievePwdBVerify(method, account);
                                }
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                NBLoading.getInstance().hide();
                                PassportViewHelper.toastFailed(sContext, result, "发送验证码");
                            }
                        }
                );
            }
        };
    }
}
