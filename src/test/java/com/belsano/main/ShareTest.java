/*
 * Tests the share sheet that BELSANO.share opens and what each platform's button passes on. Each
 * test goes through start(), which clears the static share ids and routes the game callback into
 * results. It then sets platform ids, opens the sheet, presses a row and checks the intent the
 * activity started, read through Robolectric's shadow. results holds each callback code followed
 * by its params, for example 420{plat=qq} after a press and 421 after cancel. QQ and Weibo count
 * as installed only after install() registers their package.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue E: the share sheet and each platform's button. */
public class ShareTest extends AppTestBase {
    /**
     * Picture URL passed to every share call.
     */
    private static final String PNG = "http://127.0.0.1:18500/static/pop.png";
    private static final String TARGET = "http://127.0.0.1:18500/h5/game.html";
    /**
     * Filled by the listener set in start(); after a press only the last entry is checked.
     */
    private final List<String> results = new ArrayList<>();
    private Activity activity;

    /** Starts the app, takes over the game callback, and forgets the share ids set by earlier tests. */
    private BELSANO start() throws Exception {
        // The map is static, as get(null) shows, so it outlives a test unless it is cleared here.
        Field f = NBShare.class.getDeclaredField("sShareConfigs");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        activity = launch();
        waitForDialog(PassportLogin.class);
        // An empty params map adds nothing, so cancel gives 421 alone while a press gives, for
        // example, 420{plat=weibo}.
        BELSANO.getInstance().registerListener(activity, (code, p) -> results.add(code + (p.isEmpty() ? "" : p.toString())));
        return BELSANO.getInstance();
    }

    /** Opens the sheet and presses the button of that platform's row. */
    private void press(int type, String imgPath, String plat) {
        BELSANO.getInstance().share(type, imgPath, PNG, "标题", "正文", TARGET);
        Dialog sheet = topDialog();
        ((ViewGroup) view(sheet, "layout_" + plat)).getChildAt(0).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("420{plat=" + plat + "}", results.get(results.size() - 1));
    }

    /** The request the WeChat opensdk hands to the WeChat app: appid and scene (0 chat, 1 Moments). */
    private Intent toWeChat(String appId, int scene) {
        // Takes the next started intent, so each call uses one up.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm/.plugin.base.stub.WXEntryActivity", sent.getComponent().flattenToShortString());
        assertEquals("weixin://sendreq?appid=" + appId, sent.getStringExtra("_mmessage_content"));
        assertEquals(scene, sent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        return sent;
    }

    private static int width(byte[] img) {
        // Decodes the bytes only to read the width, which tells a full image from a thumbnail.
        return BitmapFactory.decodeByteArray(img, 0, img.length).getWidth();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registering the package with the shadow package manager makes the app appear installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void sheetShowsOnlyConfiguredPlatformsAndCancelGives421() throws Exception {
        BELSANO sdk = start();
        // Only the third id (QQ) is set here, plus Weibo, so only those two rows show.
        sdk.setNBShare("", "", "qq123", "", "");
        sdk.setWeiboShare("wb123");
        sdk.share(1, "", PNG, "t", "s", "");
        Dialog sheet = topDialog();
        assertEquals(Gravity.BOTTOM, sheet.getWindow().getAttributes().gravity);
        for (String plat : new String[]{"weixin", "pyq", "qzone"}) {
            assertEquals(plat, View.GONE, view(sheet, "layout_" + plat).getVisibility());
        }
        assertEquals(View.VISIBLE, view(sheet, "layout_qq").getVisibility());
        assertEquals(View.VISIBLE, view(sheet, "layout_weibo").getVisibility());
        view(sheet, "btn_cancel").performClick();
        assertFalse(sheet.isShowing());
        assertEquals("[421]", results.toString());

        // once that screen is gone, the next one's share opens its sheet on itself
        controller.pause().stop().destroy();
        Activity next = launch();
        sdk.registerListener(next, (code, p) -> results.add(code + ""));
        sdk.share(1, "", PNG, "t", "s", "");
        assertEquals(next, ((android.content.ContextWrapper) topDialog().getContext()).getBaseContext());
    }

    @Test
    public void weixinLinkShareGoesToWeChatWithThumbnail() throws Exception {
        BELSANO sdk = start();
        sdk.setWeixinShare("wx123");
        // The link share carries title, text and target URL, and its thumbnail arrives 60 pixels
        // wide.
        sdk.shareInit(PNG);
        press(1, "", "weixin");
        Intent sent = toWeChat("wx123", 0);
        assertEquals("标题", sent.getStringExtra("_wxobject_title"));
        assertEquals("正文", sent.getStringExtra("_wxobject_description"));
        assertEquals(TARGET, sent.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals(60, width(sent.getByteArrayExtra("_wxobject_thumbdata")));
    }

    @Test
    public void pyqImageShareGoesToWeChatTimeline() throws Exception {
        BELSANO sdk = start();
        // The second id is the Moments one, so scene 1 goes with appid wxpyq.
        sdk.setNBShare("wx123", "wxpyq", "", "", "");
        File img = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            // A 120x80 picture is written, so the full image keeps width 120 while the thumbnail
            // is 60.
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        press(0, img.getPath(), "pyq");
        Intent sent = toWeChat("wxpyq", 1);
        assertEquals(120, width(sent.getByteArrayExtra("_wximageobject_imageData")));
        assertEquals(60, width(sent.getByteArrayExtra("_wxobject_thumbdata")));
    }

    @Test
    public void qqAndQzoneHandTheShareToQQ() throws Exception {
        BELSANO sdk = start();
        sdk.setQQShare("qq123");
        sdk.setQzoneShare("qz123");
        install("com.tencent.mobileqq");
        press(1, "", "qq");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        // A link share to QQ uses cflag 2 and req_type 1 and puts title, text and URL on separate
        // lines.
        assertEquals(2, sent.getIntExtra("cflag", 0));
        assertEquals(1, sent.getIntExtra("req_type", 0));
        assertEquals("qq123", sent.getStringExtra("appId"));
        assertEquals("标题\n正文\n" + TARGET, sent.getStringExtra(Intent.EXTRA_TEXT));
        // An image share to Qzone uses cflag 1 and req_type 5 and passes the local path as given.
        press(0, "/sdcard/shot.png", "qzone");
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, sent.getIntExtra("cflag", 0));
        assertEquals(5, sent.getIntExtra("req_type", 0));
        assertEquals("/sdcard/shot.png", sent.getStringExtra("imageLocalUrl"));
    }

    @Test
    public void weiboSharesByIntentWhenInstalledElseToast() throws Exception {
        BELSANO sdk = start();
        sdk.setWeiboShare("wb123");
        // Without Weibo installed, the press still reports 420 but only shows a toast and starts
        // nothing.
        press(1, "", "weibo");
        assertEquals("分享失败，没有安装微博客户端", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        install("com.sina.weibo");
        press(1, "", "weibo");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("标题\n正文\n" + TARGET, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
