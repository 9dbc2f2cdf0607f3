/*
 * Shown when an account has neither a phone nor a mail bound. It displays the support QQ number
 * from ConstSDK and a button that opens PassportQiYu's support entry. Its back button returns to
 * the login view.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belsano.helper.NBResFinder;

/**
 * 找回密码：未绑定手机/邮箱，联系客服
 */
public class PassportRetrievePwdA extends Dialog {

    /**
     * Static and replaced by each construction; here it is used only for resource lookups.
     */
    private static Activity sContext;

    public PassportRetrievePwdA(Context context) {
        super(context);
        sContext = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassportViewHelper.setContent(this, sContext, "passport_retrieve_pwd_a");

        ((TextView) findViewById(NBResFinder.getId(sContext, "id", "kefuQQText"))).setText("客服QQ：" + ConstSDK.NB_KEFU_QQ);
        findViewById(NBResFinder.getId(sContext, "id", "kefuBtn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PassportQiYu.getInstance().QiYuOnClick();
            }
        });
        PassportViewHelper.bindBack(this, sContext);
    }
}
