/*
 * Covers the first start, account login and auto-login on a later start, checking log lines, NB's
 * state, the game page URL and the saved password.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.belsano.helper.NBResFinder;
import com.caldelor.game.ylyh.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Issue A: start, login with account and password, auto-login on the next start, a wrong password. */
public class StartAndLoginTest extends AppTestBase {

    /**
     * Fills both fields and clicks login without waiting; callers wait for the outcome.
     */
    private void typeAndLogin(PassportLogin login, String username, String password) {
        ((EditText) view(login, "username")).setText(username);
        ((EditText) view(login, "password")).setText(password);
        view(login, "loginBtn1").performClick();
    }

    @Test
    public void startInitialisesAndShowsLoginView() {
        launch();
        waitForDialog(PassportLogin.class);
        assertTrue(logged("MainActivity", "初始化成功:pf1001"));
        assertEquals("pf1001", NB.getInstance().getPFid());
        // The start reports the device to the server, seen as a device-start event.
        assertTrue(server.events().stream().anyMatch(e -> e.startsWith("/belsano/device-start")));
    }

    @Test
    public void loginLoadsGamePageAndNextStartLogsInByItself() throws Exception {
        String uid = register("alice01", "secret1");
        MainActivity activity = launch();
        // The name is typed with a capital letter, yet login succeeds and the password is saved
        // under the lower-case name.
        typeAndLogin(waitForDialog(PassportLogin.class), "Alice01", "secret1");
        waitUntil("game page", () -> logged("MainActivity", "登录成功:"));

        RelativeLayout webLayout = activity.findViewById(NBResFinder.getId(activity, "id", "webLayout"));
        String url = shadowOf((WebView) webLayout.getChildAt(0)).getLastLoadedUrl();
        // The game page gets the platform uid and NB's token as query parameters.
        assertEquals("http://127.0.0.1:18500/h5/game.html?uid=" + uid + "&token=" + NB.getInstance().getNBToken(), url);
        assertEquals("secret1", Passport.getInstance().getPwd("alice01"));

        // Restarting with the password saved makes the app show PassportAutoLogin and log in
        // without typing.
        controller.pause().stop().destroy();
        restart();
        launch();
        waitForDialog(PassportAutoLogin.class);
        waitUntil("auto login", () -> NB.getInstance().isLogined());
        assertEquals(uid, NB.getInstance().getPFUid());
    }

    @Test
    public void wrongPasswordShowsMessageAndClearsSavedPassword() throws Exception {
        register("bob0001", "secret1");
        launch();
        PassportLogin login = waitForDialog(PassportLogin.class);
        // A saved password is put in first so that its removal after the refusal can be seen.
        Passport.getInstance().addUser("bob0001", "oldpass", false);
        typeAndLogin(login, "bob0001", "wrong-pw");
        waitUntil("the refusal", () -> Passport.getInstance().getPwd("bob0001").isEmpty());
        assertEquals(login, waitForDialog(PassportLogin.class));
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertTrue(!NB.getInstance().isLogined());
    }
}
