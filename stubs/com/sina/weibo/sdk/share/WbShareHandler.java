// Stand-in for the Weibo SDK (WbShareHandler): hands a message to the Weibo app by an ACTION_SEND Intent.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

import java.io.File;
import java.io.FileOutputStream;

public class WbShareHandler {
    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    /** 没有要注册的：消息直接经 Intent 交给微博 */
    public void registerApp() {
    }

    /**
     * clientOnly is ignored: without the Weibo app, startActivity below throws
     * ActivityNotFoundException, where the Weibo SDK can fall back to a web share when clientOnly
     * is false.
     */
    public void shareMessage(WeiboMultiMessage msg, boolean clientOnly) {
        StringBuilder text = new StringBuilder();
        if (msg.textObject != null) {
            add(text, msg.textObject.text);
        }
        if (msg.mediaObject != null) {
            add(text, msg.mediaObject.title);
            add(text, msg.mediaObject.description);
            add(text, msg.mediaObject.actionUrl);
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.sina.weibo").setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        Bitmap bmp = msg.imageObject == null ? null : msg.imageObject.bitmap;
        if (bmp != null) {
            File f = new File(activity.getCacheDir(), "weibo_share.jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            } catch (Exception e) {
                // 写不出图片就只分享文字
            }
        }
        activity.startActivity(intent);
    }

    private static void add(StringBuilder sb, String s) {
        if (s != null && !s.isEmpty()) {
            sb.append(sb.length() > 0 ? "\n" : "").append(s);
        }
    }
}
