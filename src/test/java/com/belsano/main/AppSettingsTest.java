/*
 * Robolectric tests for app start-up configuration: settings read into ConstNB, ConstSDK and
 * PassportConst fields, device ids cached in the BELSANO_MIIT preferences, AppLog start-up and
 * login reports, permission requests, the splash dialog shown before the game check, and
 * NBImageUtils download and text overlay. Each test runs against the local PlatformServer set up
 * by AppTestBase. Each also relies on AppTestBase resetting static fields after the test.
 */
package com.belsano.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belsano.helper.NBImageUtils;
import com.belsano.helper.NBResFinder;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.caldelor.game.ylyh.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Issue G: start settings, device ids, Toutiao statistics, permissions, splash, NBImageUtils. */
public class AppSettingsTest extends AppTestBase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void startReadsSettingsFileAndCachesDeviceIds() throws Exception {
        // Blanking these fields first proves that onCreate fills them from the settings rather
        // than keeping values left by another test.
        ConstNB.GAME_ID = ConstNB.GAME_KEY = ConstNB.API_HOST = ConstNB.EVENT_HOST = PassportConst.SDK_HOST = "";
        BELSANOApplicationMethods.IS_OPEN_NBLOG = false;
        SharedPreferences miit = app().getSharedPreferences("BELSANO_MIIT", Context.MODE_PRIVATE);
        // Clearing the cached ids makes onCreate fetch and store a fresh oaid.
        miit.edit().clear().commit();
        app().onCreate();
        assertEquals(Arrays.asList("1001", "belsano-demo-key"), Arrays.asList(ConstNB.GAME_ID, ConstNB.GAME_KEY));
        String host = "http://127.0.0.1:18500";
        assertEquals(Arrays.asList(host, host, host), Arrays.asList(ConstNB.API_HOST, ConstNB.EVENT_HOST, PassportConst.SDK_HOST));
        assertTrue(BELSANOApplicationMethods.IS_OPEN_NBLOG);

        String oaid = miit.getString("oaid", "");
        assertFalse(oaid.isEmpty());
        // The ids delivered to the callback must equal the oaid, aaid and vaid stored in
        // preferences.
        MdidSdkHelper.InitSdk(app(), false, (ok, ids) -> assertEquals(
                Arrays.asList(ids.getOAID(), ids.getAAID(), ids.getVAID()),
                Arrays.asList(oaid, miit.getString("aaid", ""), miit.getString("vaid", ""))));
        launch();
        waitForDialog(PassportLogin.class);
        // The device-start event must carry the cached oaid as its udid, tying the stored id to
        // what the server receives.
        assertTrue(server.events().stream().anyMatch(e -> e.startsWith("/belsano/device-start") && e.contains(" udid=" + oaid)));
    }

    @Test
    public void manifestIsReadOnlyWithoutSettingsFile() throws Exception {
        // init must leave the value 1 untouched here. Only the reflective getManifestParams call
        // below loads 800850707 from the application metadata.
        ConstSDK.NB_KEFU_QQ = 1;
        BELSANOApplicationMethods.getInstance().init(app());
        assertEquals(1, ConstSDK.NB_KEFU_QQ);

        ConstNB.IS_USE_INF_BELSANO = false;
        BELSANOApplicationMethods.IS_OPEN_NBLOG = false;
        ConstSDK.TOUTIAO_APPNAME = "";
        // getManifestParams is private, so it is reached through reflection and invoked directly
        // on the singleton.
        Method m = BELSANOApplicationMethods.class.getDeclaredMethod("getManifestParams", Context.class);
        m.setAccessible(true);
        m.invoke(BELSANOApplicationMethods.getInstance(), app());
        assertEquals(800850707, ConstSDK.NB_KEFU_QQ);
        assertEquals("demo", ConstSDK.TOUTIAO_APPNAME);
        assertTrue(BELSANOApplicationMethods.IS_OPEN_NBLOG);

        // keys the manifest leaves out keep their defaults
        Bundle meta = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData;
        // With these keys gone, a second read must not reset NB_KEFU_QQ to 0 or NB_SAVE_IMAGE to
        // false.
        meta.remove("NB_KEFU_QQ");
        meta.remove("NB_SAVE_IMAGE");
        m.invoke(BELSANOApplicationMethods.getInstance(), app());
        assertEquals(800850707, ConstSDK.NB_KEFU_QQ);
        assertTrue(ConstSDK.NB_SAVE_IMAGE);
    }

    @Test
    public void toutiaoStartsWithChannelAndReportsEachLogin() throws Exception {
        ConstSDK.TOUTIAO_APPID = 123456;
        ConstSDK.TOUTIAO_APPNAME = "Demo";
        app().onCreate();
        // A non-zero TOUTIAO_APPID set before onCreate is what starts AppLog. It also switches
        // PF_KEY_TO_BELSANO from the reset value cm to toutiao, which then appears as pf_key in
        // the login event.
        assertTrue(logged("AppLog", "init app_id=123456 channel=demo app_name=Demo"));
        assertEquals("toutiao", ConstSDK.PF_KEY_TO_BELSANO);
        loginAs("ttuser01");
        assertTrue(logged("AppLog", "register type=cm success=true"));
        assertTrue(server.events().stream().anyMatch(e -> e.startsWith("/belsano/user-login") && e.contains(" pf_key=toutiao")));

        // Without NB_CHANNEL in the metadata, TTInit must fall back to the channel name toutiao.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData.remove("NB_CHANNEL");
        NBTouTiao.TTInit(app());
        assertTrue(logged("AppLog", "init app_id=123456 channel=toutiao"));
    }

    @Test
    public void toutiaoWithoutAppIdReportsNothing() throws Exception {
        // TOUTIAO_APPID stays 0 from the reset, so even with AppLog initialised, login sends no
        // register report and pf_key stays cm.
        AppLog.init(app(), new InitConfig("1", "demo")); // the library is live, the app has no app id
        loginAs("ttuser02");
        assertFalse(logged("AppLog", "register"));
        assertEquals("cm", ConstSDK.PF_KEY_TO_BELSANO);
    }

    @Test
    public void initAsksForPermissionsNotGranted() {
        ConstSDK.IS_OPEN_PERMISSION_TO_ASK = true;
        // With READ_PHONE_STATE already granted, WRITE_EXTERNAL_STORAGE must be the only
        // permission requested.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = launch();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void splashShowsBeforeGameCheck() {
        ConstSDK.SPLASH_SCREEN = true;
        MainActivity activity = launch();
        Dialog splash = topDialog();
        ImageView art = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(NBResFinder.getId(activity, "drawable", "nb_splash"), shadowOf(art.getDrawable()).getCreatedFromResId());
        TypedValue fullscreen = new TypedValue();
        splash.getContext().getTheme().resolveAttribute(android.R.attr.windowFullscreen, fullscreen, true);
        assertTrue(fullscreen.data != 0);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, splash.getWindow().getAttributes().height);

        // The clock advances in two halves of SPLASH_DELAY_TIME. After the first half the splash
        // is still up and no pfid has been fetched. After the second it closes, the login dialog
        // follows, and the pfid is pf1001.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConstSDK.SPLASH_DELAY_TIME / 2));
        assertTrue(splash.isShowing());
        assertEquals("", NB.getInstance().getPFid());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConstSDK.SPLASH_DELAY_TIME / 2));
        assertFalse(splash.isShowing());
        waitForDialog(PassportLogin.class);
        assertEquals("pf1001", NB.getInstance().getPFid());
    }

    @Test
    public void downloadedImageGetsTextAndIsSaved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Nulling the private singleton field gives a fresh NBImageUtils that carries no state
        // from earlier tests.
        Field f = NBImageUtils.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        NBImageUtils utils = NBImageUtils.getInstance();
        utils.downloadImg(launch(), "http://127.0.0.1:18500/static/banner.jpg");
        // Before the download finishes there is no source image, so adding text fails. Once the
        // file exists, the same call succeeds.
        assertFalse(utils.addText2Bitmap("1888"));
        waitUntil("download", () -> new File(utils.getLocalOrgImagePath("banner")).exists());
        assertTrue(utils.addText2Bitmap("1888"));
        Bitmap saved = BitmapFactory.decodeFile(utils.getLocalDstImagePath("1888"));
        // The written file is decoded back, so the check covers a readable 540 by 960 bitmap and
        // not only the file's existence.
        assertEquals(540, saved.getWidth());
        assertEquals(960, saved.getHeight());
    }
}
