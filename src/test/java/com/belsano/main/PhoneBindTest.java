/*
 * Checks three phone-binding paths: the bind dialog that an account without a phone sees after
 * login, the bind web page opened by BELSANO.bindPhone, and the game-facing calls that log their
 * outcome in MainActivity. Each test types into the dialog or calls the SDK and waits for the
 * effect. It then asks the server through phoneOf which phone the account holds, where an empty
 * string means none. SMS codes are read back with server.lastCode, so each read must follow the
 * request that issued the code.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue C: the phone-bind view after login, the bind web page, and the game's bind calls. */
public class PhoneBindTest extends AppTestBase {

    /**
     * Sets both fields every time; an empty code is passed when only the number matters.
     */
    private void type(Dialog bind, String phone, String code) {
        ((EditText) view(bind, "etPhoneNumber")).setText(phone);
        ((EditText) view(bind, "etAuthCode")).setText(code);
    }

    /**
     * Reads the bound phone from the server's retrieve-info endpoint, so checks see the server's
     * record and not the app's.
     */
    private static String phoneOf(String username) throws Exception {
        return request("/passport/user/retrieve-info", "username", username).getJSONObject("data").getString("phone");
    }

    @Test
    public void unboundLoginOpensBindViewAndBindsPhone() throws Exception {
        loginAs("carol01");
        PassportPhoneBind bind = waitForDialog(PassportPhoneBind.class);
        // Asking for a code starts a countdown that disables the button.
        type(bind, "13800000001", "");
        Button getCode = view(bind, "btGetCode");
        getCode.performClick();
        waitUntil("countdown", () -> getCode.getText().toString().endsWith("秒后可重新获取"));
        assertFalse(getCode.isEnabled());

        // A wrong code brings the server's refusal as a toast and leaves the dialog open.
        type(bind, "13800000001", "bad");
        view(bind, "BindBtn").performClick();
        waitUntil("refusal", () -> "wrong code".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bind.isShowing());

        // The code the server sent binds the number and closes the dialog.
        type(bind, "13800000001", server.lastCode("13800000001"));
        view(bind, "BindBtn").performClick();
        waitUntil("bound", () -> !bind.isShowing());
        assertEquals("13800000001", phoneOf("carol01"));
    }

    @Test
    public void phoneOfAnotherAccountAsksToReplace() throws Exception {
        String other = register("dave001", "secret1");
        // dave001 takes the number first through the bonusmission endpoints, so erin001's bind
        // hits a number held by another account.
        request("/bonusmission/get-auth-code", "mobile", "13800000002", "uid", other);
        request("/bonusmission/bind-mobile", "mobile", "13800000002", "uid", other, "code", server.lastCode("13800000002"));
        loginAs("erin001");
        PassportPhoneBind bind = waitForDialog(PassportPhoneBind.class);
        type(bind, "13800000002", "");
        // The code from dave001's bind is kept, so the wait below can tell when a new code has
        // been issued.
        String old = server.lastCode("13800000002");
        view(bind, "btGetCode").performClick();
        waitUntil("code sent", () -> !old.equals(server.lastCode("13800000002")));
        type(bind, "13800000002", server.lastCode("13800000002"));

        view(bind, "BindBtn").performClick();
        // Binding a number held elsewhere opens a question instead of binding.
        waitUntil("replace question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer cancels: the dialog stays open and dave001 keeps the number.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(bind.isShowing());
        assertEquals("13800000002", phoneOf("dave001"));

        view(bind, "BindBtn").performClick();
        // A second try opens a new question, seen as a different latest dialog instance.
        waitUntil("replace question again", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        // The positive answer moves the number, so erin001 gets it and dave001 is left with an
        // empty phone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("rebound", () -> !bind.isShowing());
        assertEquals("13800000002", phoneOf("erin001"));
        assertEquals("", phoneOf("dave001"));
    }

    @Test
    public void closeButtonClosesBindViewUnbound() throws Exception {
        loginAs("frank01");
        PassportPhoneBind bind = waitForDialog(PassportPhoneBind.class);
        // Closing leaves the account with no phone on the server.
        view(bind, "closeBtn").performClick();
        assertFalse(bind.isShowing());
        assertEquals("", phoneOf("frank01"));
    }

    @Test
    public void bindPhoneWebViewReportsSuccessOrJustCloses() throws Exception {
        String uid = register("gina001", "secret1");
        launch();
        PassportLogin loginView = waitForDialog(PassportLogin.class);
        BELSANO.getInstance().bindPhone();   // not logged in: nothing
        waitUntil("idle", () -> true);
        // Before login the call leaves the login view on top.
        assertEquals(loginView, topDialog());
        ((EditText) view(loginView, "username")).setText("gina001");
        ((EditText) view(loginView, "password")).setText("secret1");
        view(loginView, "loginBtn1").performClick();
        waitForDialog(PassportPhoneBind.class);

        BELSANO.getInstance().bindPhone();
        // The bind page opens in a plain Dialog, not a subclass, which tells it apart from the
        // SDK's own dialogs.
        waitUntil("web view", () -> topDialog().getClass() == Dialog.class);
        Dialog page = topDialog();
        WebView web = view(page, "nbbindphone_webview");
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL carries the uid, the current NB token and game_id 1001.
        assertEquals("http://127.0.0.1:18500/bonusmission/index?uid=" + uid + "&token=" + NB.getInstance().getNBToken()
                + "&game_id=1001", url);
        // Fetches the page from the local server to check that it serves a form.
        assertTrue(new String(new URL(url).openStream().readAllBytes(), "UTF-8").contains("<form"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Ordinary page URLs return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18500/bonusmission/index"));
        // A URL ending in _success is taken over: the dialog closes and a bind-success line is
        // logged.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18500/bonusmission/belsano_e9jGvY8C_success"));
        assertFalse(page.isShowing());
        assertTrue(logged("MainActivity", "手机绑定成功"));

        BELSANO.getInstance().bindPhone();
        waitUntil("web view again", () -> topDialog() != page && topDialog().getClass() == Dialog.class);
        Dialog again = topDialog();
        WebView web2 = view(again, "nbbindphone_webview");
        // A URL ending in _close only closes the page, so the success count stays at one.
        shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, "http://127.0.0.1:18500/bonusmission/belsano_e9jGvY8C_close");
        waitUntil("closed", () -> !again.isShowing());
        assertEquals(1, logs("MainActivity").stream().filter(m -> m.contains("手机绑定成功")).count());

        // the same binder started again after a close shows its page again
        NBBindPhone binder = new NBBindPhone(controller.get());
        binder.start(uid, NB.getInstance().getNBToken(), (code, p) -> { });
        Dialog own = topDialog();
        WebView web3 = view(own, "nbbindphone_webview");
        shadowOf(web3).getWebViewClient().shouldOverrideUrlLoading(web3, "http://127.0.0.1:18500/bonusmission/belsano_e9jGvY8C_close");
        // Starting again after a close shows the same dialog again instead of nothing.
        binder.start(uid, NB.getInstance().getNBToken(), (code, p) -> { });
        assertTrue(own.isShowing());
    }

    @Test
    public void bindCallsReachGameOnSuccessAndFailure() throws Exception {
        String uid = loginAs("hank001");
        BELSANO sdk = BELSANO.getInstance();
        sdk.getAuthCode("123", uid);
        // Each call logs its code and message in MainActivity, and the waits match the exact line,
        // for example 401/bad number for the short number 123.
        waitUntil("404", () -> logged("MainActivity", "手机获取验证码失败(SDK无界面版)code/msg:401/bad number"));
        sdk.getAuthCode("13800000003", uid);
        waitUntil("405", () -> logged("MainActivity", "手机获取验证码成功(SDK无界面版)code/msg:200/ok"));
        sdk.bindMobile("13800000003", uid, "bad");
        waitUntil("403", () -> logged("MainActivity", "手机绑定失败(SDK无界面版):code/msg:406/wrong code"));
        sdk.bindMobile("13800000003", uid, server.lastCode("13800000003"));
        waitUntil("402", () -> logged("MainActivity", "手机绑定成功(SDK无界面版)code/msg:200/ok"));
        // The check reports is_bind_mobile 1 for the account bound just above; a stale token gives
        // 406 with empty data.
        sdk.bindMobileCheck(uid, NB.getInstance().getNBToken());
        waitUntil("406", () -> logged("MainActivity", "账号是否绑定检查成功code/msg/data/is_bind_mobile:200/ok/{\"is_bind_mobile\":1}/1"));
        sdk.bindMobileCheck(uid, "stale");
        waitUntil("407", () -> logged("MainActivity", "账号是否绑定检查失败code/msg/data/is_bind_mobile:406/token not valid//"));
    }
}
