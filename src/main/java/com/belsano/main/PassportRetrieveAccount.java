/*
 * Recovers the account names tied to a phone number in two requests. The first button posts the
 * phone to sendcode with codetype "retrieve". On success it locks itself for the number of seconds
 * the reply gives in delay, counting down on its label. The second button posts the phone and the
 * SMS code to retrieve-account. The returned users list is shown one name per line in the result
 * text. The phone field is read again on each click, so both requests use whatever is in it at
 * that moment.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 找回账号：手机号 + 短信验证码，列出绑定的账号
 */
public class PassportRetrieveAccount extends Dialog {

    /**
     * Static and replaced by each construction, so toasts and drawable lookups use the newest
     * instance's activity.
     */
    private static Activity sContext;
    private Button mGetCode;
    private EditText mPhoneNumber, mAuthCode;
    private TextView mUsersText;

    public PassportRetrieveAccount(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassportViewHelper.setContent(this, sContext, "passport_retrieve_account");

        mPhoneNumber = findViewById(NBResFinder.getId(sContext, "id", "etPhoneNumber"));
        mAuthCode = findViewById(NBResFinder.getId(sContext, "id", "etAuthCode"));
        mUsersText = findViewById(NBResFinder.getId(sContext, "id", "retrieveUsersText"));
        // Kept as a field because the send-code callback and the countdown timer both change its
        // text, enabled state and background.
        mGetCode = findViewById(NBResFinder.getId(sContext, "id", "btGetCode"));
        mGetCode.setOnClickListener(getCodeClick());
        findViewById(NBResFinder.getId(sContext, "id", "retrieveAccountBtn")).setOnClickListener(retrieveClick());
        PassportViewHelper.bindBack(this, sContext);
    }

    //获取验证码，成功后倒计时
    private View.OnClickListener getCodeClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending the code shows no loading indicator, unlike the query below; the button
                // stays enabled until the reply arrives.
                Map<String, String> params = new HashMap<String, String>();
                params.put("codetype", "retrieve");
                // The phone is only trimmed; format checks are left to the server, whose rejection
                // ends in the failure toast.
                params.put("mobile", mPhoneNumber.getText().toString().trim());
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/mobile/sendcode",
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                JSONObject jsonData = PassportViewHelper.data(result);
                                if (jsonData == null) {
                                    onFailed(result);
                                    return;
                                }
                                // On success the server's own msg is shown, not a fixed text.
                                PassportViewHelper.toast(sContext, result.optString("msg"));
                                // Disabling the button stops repeat sends until the countdown
                                // ends; shape2 marks the locked look and shape1 restores the
                                // normal one in onFinish.
                                mGetCode.setEnabled(false);
                                mGetCode.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "btn_getcode_shape2"));
                                // delay is in seconds and the timer takes milliseconds: delay 60
                                // gives 60000 ms ticking every 1000 ms. millisUntilFinished / 1000
                                // floors, so the label counts down from about 60 toward 1. A
                                // missing delay reads as 0, so the timer finishes at once and the
                                // button is re-enabled right away.
                                new CountDownTimer(jsonData.optInt("delay") * 1000, 1000) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        mGetCode.setText(millisUntilFinished / 1000 + "秒后可重新获取");
                                    }

                                    @Override
                                    public void onFinish() {
                                        mGetCode.setText("获取验证码");
                                        mGetCode.setEnabled(true);
                                        mGetCode.setBackgroundResource(NBResFinder.getId(sContext, "drawable", "btn_getcode_shape1"));
                                    }
                                }.start();
                                // Focus moves to the code field so the user can type the SMS code
                                // without tapping it.
                                mAuthCode.requestFocus();
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                PassportViewHelper.toastFailed(sContext, result, "获取验证码");
                            }
                        }
                );
            }
        };
    }

    //查询绑定的账号
    private View.OnClickListener retrieveClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", mPhoneNumber.getText().toString().trim());
                // The SMS code is trimmed so a pasted code with spaces still matches.
                params.put("smscode", mAuthCode.getText().toString().trim());

                NBLoading.getInstance().setLabel("查询中...").show();
                NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/retrieve-account",
                        NBHTTP.getCommonReqParams(params),
                        new NBHTTPResult() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                NBLoading.getInstance().hide();
                                JSONObject jsonData = PassportViewHelper.data(result);
                                if (jsonData == null) {
                                    onFailed(result);
                                    return;
                                }
                                // optJSONArray returns null when users is absent or not an array;
                                // the loop condition checks for null, so that case falls through
                                // to the empty message.
                                JSONArray users = jsonData.optJSONArray("users");
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; users != null && i < users.length(); i++) {
                                    // A newline goes before every entry except the first:
                                    // ["a","b"] becomes "a\nb" with no trailing newline.
                                    sb.append(i > 0 ? "\n" : "").append(users.optString(i));
                                }
                                // An empty StringBuilder covers both a missing list and a list of
                                // empty names, and both show the not-bound message.
                                mUsersText.setText(sb.length() > 0 ? sb.toString() : "该手机号未绑定账号");
                            }

                            @Override
                            public void onFailed(JSONObject result) {
                                NBLoading.getInstance().hide();
                                PassportViewHelper.toastFailed(sContext, result, "找回账号");
                            }
                        }
                );
            }
        };
    }
}
