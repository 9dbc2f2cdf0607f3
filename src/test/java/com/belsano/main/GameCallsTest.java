package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBResult;
import com.caldelor.game.ylyh.MainActivity;
import com.lufeifan.game.LFFSDK.SharedPrefsUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue D: the game's calls: pay, server and role, events, logout/switch/exit, the H5 bridge, the back key. */
public class GameCallsTest extends AppTestBase {

    /** Logs in as in the base class, then waits for the game page. */
    @Override
    protected String loginAs(String user) throws Exception {
        String uid = super.loginAs(user);
        // The base login waits only for the SDK session. This also waits until MainActivity logs
        // 登录成功 for its own login callback.
        waitUntil("game page", () -> logged("MainActivity", "登录成功:"));
        return uid;
    }

    private static NBPayInfo payInfo(String cpOrderId) {
        NBPayInfo info = new NBPayInfo();
        info.setCpOrderId(cpOrderId);
        info.setGoodsId("g1");
        info.setGoodsName("gem");
        info.setOrderAmount(600);
        info.setGoodsNum(1);
        return info;
    }

    /** Events of that path the stand-in got, with those fields among them. */
    private long events(String path, String... fields) {
        // Matching the path plus a space rules out longer paths with the same prefix. Fields must
        // equal whole tokens, e.g. uid=7 does not match uid=71.
        return server.events().stream().filter(e -> e.startsWith(path + " ")
                && Arrays.asList(e.split(" ")).containsAll(Arrays.asList(fields))).count();
    }

    @Test
    public void payNeedsLoginCreatesOrderAndReportsRefusal() throws Exception {
        launch();
        waitForDialog(PassportLogin.class);
        BELSANO.getInstance().pay(payInfo("cp-d0"));
        // Paying before login is refused with a toast, and no order reaches MainActivity. The
        // activity is then destroyed and the singletons cleared, so the logged-in part starts
        // fresh.
        assertTrue(ShadowToast.showedToast("请先登录帐号"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(logged("MainActivity", "支付"));
        controller.pause().stop().destroy();
        restart();

        loginAs("dpay01");
        BELSANO.getInstance().pay(payInfo("cp-d1"));
        // A second pay while the first is running is rejected with 支付正在进行. The first order still
        // goes ahead, fails because the pay method is unsupported, and leaves isPaying false.
        BELSANO.getInstance().pay(payInfo("cp-d1"));
        assertTrue(ShadowToast.showedToast("支付正在进行"));
        waitUntil("order handed to Passport.pay", () -> logged("MainActivity", "支付失败:订单号:cp-d1"));
        assertTrue(ShadowToast.showedToast("暂不支持此支付方式，请联系客服."));
        assertFalse(NB.getInstance().isPaying());

        // 另一处登录换掉NB令牌：服务器拒绝下单 → 303
        String token = request("/passport/user/login", "username", "dpay01", "password", "secret1")
                .getJSONObject("data").getString("token");
        // The openid is the SDK's current PF uid, so the server binds that user to the new token
        // instead of the one the SDK holds.
        request("/user/login", "openid", NB.getInstance().getPFUid(), "token", token);
        BELSANO.getInstance().pay(payInfo("cp-d2"));
        waitUntil("refusal", () -> logged("MainActivity", "支付失败:订单号:cp-d2"));
        assertTrue(ShadowToast.showedToast("订单创建失败，请稍候再试."));
    }

    @Test
    public void eventsFollowInitLoginOnlineAndLogout() throws Exception {
        String u = "uid=" + loginAs("devt01");
        String udid = "udid=" + NBHTTP.getCommonReqParams(new HashMap<>()).get("udid");
        // device-start and user-login must each arrive exactly once, with matching udid and uid
        // fields.
        waitUntil("device-start, user-login", () -> events("/belsano/device-start", udid, "uid=") == 1
                && events("/belsano/user-login", u, udid) == 1);
        // game-online first fires after GAME_ONLINE_DELAY. At 100 ms short of it nothing is sent,
        // and the last 100 ms triggers it. Each further GAME_ONLINE_INTERVAL adds one more event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConstNB.GAME_ONLINE_DELAY - 100));
        assertEquals(0, events("/belsano/game-online", u));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitUntil("first game-online", () -> events("/belsano/game-online", u) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConstNB.GAME_ONLINE_INTERVAL));
        waitUntil("second game-online", () -> events("/belsano/game-online", u) == 2);

        BELSANO.getInstance().logout();
        waitUntil("user-logout", () -> events("/belsano/user-logout", u) == 1);
        // Two more intervals pass after logout, and the sleep gives late requests time to arrive.
        // The count must still be 2, which proves the timer stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConstNB.GAME_ONLINE_INTERVAL * 2));
        Thread.sleep(200);
        assertEquals(2, events("/belsano/game-online", u));
    }

    @Test
    public void logoutSwitchAccountExitAndRepeatedInit() throws Exception {
        String uid = loginAs("dout01");
        String token = NB.getInstance().getNBToken();
        MainActivity activity = controller.get();
        List<String> got = new ArrayList<>();
        // Each result is recorded as the code plus its params in a TreeMap, so the key order in
        // the string is fixed.
        BELSANO.getInstance().registerListener(activity, (code, p) -> got.add(code + " " + new TreeMap<>(p)));

        BELSANO.getInstance().logout();
        // Logout reports code 400 with the token and uid of the ended session.
        assertEquals("400 {pfToken=" + token + ", pfUid=" + uid + "}", got.get(0));
        assertFalse(NB.getInstance().isLogined());

        BELSANO.getInstance().switchAccount();
        assertTrue(got.get(1).startsWith("400 "));
        waitForDialog(PassportLogin.class);

        // 重复初始化：直接回100与pfid，不换掉已注册的回调
        List<String> again = new ArrayList<>();
        // A second init answers 100 with the pfid at once. exit then reports 500 only to the first
        // listener, and the new one receives nothing more.
        BELSANO.getInstance().init(activity, (code, p) -> again.add(code + " " + new TreeMap<>(p)));
        assertEquals("[100 {pfid=pf1001}]", again.toString());
        BELSANO.getInstance().exit();
        assertEquals("500 {}", got.get(2));
        assertEquals(1, again.size());
    }

    @Test
    public void h5BridgeSubmitsRolesAndPays() throws Exception {
        String uid = loginAs("dh5001");
        MainActivity activity = controller.get();
        RelativeLayout webLayout = activity.findViewById(NBResFinder.getId(activity, "id", "webLayout"));
        WebView web = (WebView) webLayout.getChildAt(0);
        WebViewClient client = shadowOf(web).getWebViewClient();
        NB nb = NB.getInstance();

        // An http URL returns false and loads normally. An lffsdk URL returns true, and the
        // listener handles it synchronously here.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18500/page/notice.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "lffsdk://updateNick?serverId=s7&role_name=hero"));
        // The first updateNick also creates the role: role id ROLE plus the uid, level 1, a
        // creation time, and the name saved under role_name in the lffsdk_info preferences.
        assertEquals("s7|ROLE" + uid + "|hero|1", nb.getServerId() + "|" + nb.getRoleId() + "|" + nb.getRoleName()
                + "|" + nb.getRoleLevel());
        assertFalse(nb.getRoleCreateTime().isEmpty());
        assertEquals("hero", SharedPrefsUtil.getValue(activity, "lffsdk_info", "role_name", ""));
        client.shouldOverrideUrlLoading(web, "lffsdk://updateLevel?serverId=s7&role_name=hero2&level=12");
        assertEquals("hero2|12", nb.getRoleName() + "|" + nb.getRoleLevel());
        // loginServer takes lower-case serverid and servername and keeps the role name set by
        // updateLevel.
        client.shouldOverrideUrlLoading(web, "lffsdk://loginServer?serverid=s8&servername=North");
        assertEquals("s8|North|hero2", nb.getServerId() + "|" + nb.getServerName() + "|" + nb.getRoleName());
        Map<String, String> exts = new HashMap<>();
        exts.put("serverId", "s9");
        BELSANO.getInstance().submitServerAndRole(exts);
        String u = "uid=" + uid;
        // One server-role event is expected for each of the four types, four in total for this
        // uid.
        waitUntil("server-role events", () -> events("/belsano/server-role", u) == 4);
        for (String type : new String[]{"CREATE_ROLE", "ROLE_LEVELUP", "SELECT_SERVER", "ENTER_GAME"}) {
            assertEquals(type, 1, events("/belsano/server-role", u, "type=" + type));
        }

        // The recharge URL becomes a pay order: rechargeValue 6 gives orderAmount 600 and goinNum
        // 60, cporderid becomes cpOrderId and extraPayInfo becomes cpExtra.
        client.shouldOverrideUrlLoading(web, "lffsdk://recharge?serverId=s8&rechargeValue=6&cporderid=cp-h5&extraPayInfo=e1");
        assertTrue(logged("BELSANO", "cpOrderId=cp-h5, goodsId=充值, goodsName=充值, goodsDesc=充值, orderAmount=600,"
                + " unitName=金币, goodsNum=1, goinNum=60, cpExtra=e1"));
        waitUntil("the order", () -> logged("MainActivity", "支付失败"));
    }

    @Test
    public void backKeyAsksBeforeExit() {
        MainActivity activity = launch();
        waitForDialog(PassportLogin.class);
        // Returning true consumes the back key, and a confirmation dialog is shown instead of the
        // activity finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出游戏吗？", shadowOf(dialog).getMessage().toString());
        assertEquals("是 的", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The button labelled 是 的 is the negative one. Clicking the positive button only closes
        // the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
