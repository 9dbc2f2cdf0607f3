/*
 * Starts password recovery by looking up which contact methods an account has bound. The username
 * is normalised and posted to retrieve-info. The reply's phone and mail decide the next screen:
 * with neither, the support screen (A); otherwise the send-code screen (B), with method 1 chosen
 * when a phone exists and 2 otherwise. A link on the screen opens account retrieval for users who
 * do not know their username.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 找回密码：输入账号，查询绑定的手机/邮箱
 */
public class PassportRetrievePwd extends Dialog {

    /**
     * Static and replaced by each construction, so the failure toast uses the most recent
     * instance's activity.
     */
    private static Activity sContext;
    private EditText mUsername;

    public PassportRetrievePwd(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassportViewHelper.setContent(this, sContext, "passport_retrieve_pwd");

        mUsername = findViewById(NBResFinder.getId(sContext, "id", "username"));
        findViewById(NBResFinder.getId(sContext, "id", "retrieveNextBtn")).setOnClickListener(nextClick());
        // For users who do not remember their username, this link switches to the phone-based
        // account lookup.
        findViewById(NBResFinder.getId(sContext, "id", "retrieveAccountLink")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showRetrieveAccountView();
            }
        });
        PassportViewHelper.bindBack(this, sContext);
    }

    //查询账号绑定信息
    private View.OnClickListener nextClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<String, String>();
                // Trimmed and lowercased the same way as at registration, so " Tom " looks up the
                // account stored as "tom".
                params.put("username", mUsername.getText().toString().trim().toLowerCase());

                NBLoading.getInstance().setLabel("查询中...").show();
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/retrieve-info",
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                NBLoading.getInstance().hide();
                                // A non-200 code or a missing data object both go to onFailed.
                                JSONObject jsonData = PassportViewHelper.data(result);
                                if (jsonData == null) {
                                    onFailed(result);
                                    return;
                                }
                                // optString returns "" for absent keys, so a missing field counts
                                // the same as an unbound phone or mail.
                                String phone = jsonData.optString("phone");
                                String mail = jsonData.optString("mail");
                                if (phone.equals("") && mail.equals("")) {
                                    // 未绑定手机和邮箱，只能找客服
                                    Passport.getInstance().showRetrievePwdAView();
                                } else {
                                    // Phone wins when present: phone "" with a mail bound gives
                                    // method 2, and any bound phone gives 1. Both values are
                                    // passed on so the next screen can offer switching.
                                    Passport.getInstance().showRetrievePwdBView(phone.equals("") ? 2 : 1, phone, mail);
                                }
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                NBLoading.getInstance().hide();
                                PassportViewHelper.toastFailed(sContext, result, "查询");
                            }
                        }
                );
            }
        };
    }
}
