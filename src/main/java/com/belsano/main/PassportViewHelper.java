/*
 * Shared helpers for the registration, password and retrieval dialogs. Each screen calls
 * setContent in onCreate and bindBack after its views exist. data and toastFailed together give
 * every request callback one success test and one failure message.
 */
package com.belsano.main;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.belsano.helper.NBResFinder;

import org.json.JSONObject;

/**
 * 注册、改密、找回等界面共用的小工具
 */
class PassportViewHelper {

    // 与PassportLogin相同的窗口设置：透明背景、无标题、不可取消，再设置布局
    static void setContent(Dialog dialog, Context context, String layout) {
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key does not close these screens; leaving them goes through
        // the back button wired in bindBack.
        dialog.setCancelable(false);
        dialog.setContentView(NBResFinder.getId(context, "layout", layout));
    }

    // 居中提示
    static void toast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // 请求失败：提示服务端msg，999 用固定文字
    static void toastFailed(Context context, JSONObject result, String action) {
        String msg = result.optString("msg");
        // A missing code defaults to 999 and gets the fixed text: action "注册" yields
        // "注册失败，请稍候再试(999)". Any other code shows the server's msg, which is "" when absent.
        if (result.optInt("code", 999) == 999)
            msg = action + "失败，请稍候再试(999)";
        toast(context, msg);
    }

    // 成功回复的 data；code 不是 200 或没有 data 时为 null
    static JSONObject data(JSONObject result) {
        // A reply with no code reads as 0, so it yields null as well.
        return result.optInt("code") == 200 ? result.optJSONObject("data") : null;
    }

    // backkBtn 返回登录界面
    static void bindBack(Dialog dialog, Context context) {
        // Each layout passed to setContent must contain this id, or findViewById returns null
        // here.
        dialog.findViewById(NBResFinder.getId(context, "id", "backkBtn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Passport.getInstance().showLoginView();
            }
        });
    }
}
