/*
 * Drives the account dialogs that the login view opens by typing into views found by id and
 * clicking buttons. It then checks screen text, toasts, the accounts Passport saves and the
 * server's own answers. Most steps wait for an effect before the next one, such as a dialog
 * appearing, a login log line or a toast, because the dialogs act on server replies that come
 * later. Login counts come from MainActivity log lines, which pile up during a test, so later
 * waits ask for a higher count. Tests that restart the app rely on saved accounts surviving the
 * restart.
 */
package com.belsano.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Issue B: the views the login view opens. */
public class PassportViewsTest extends AppTestBase {

    private static Passport p() {
        return Passport.getInstance();
    }

    // types the (id, text) pairs, then clicks the button
    private static void submit(Dialog d, String button, String... idText) {
        // idText alternates view id and text, so i steps by two. For example
        // ("username","a","password","b") fills two fields, and an odd count would read past the
        // end.
        for (int i = 0; i < idText.length; i += 2) {
            ((TextView) view(d, idText[i])).setText(idText[i + 1]);
        }
        // The click comes only after every field is set, so the dialog reads the filled values.
        view(d, button).performClick();
    }

    private static String text(Dialog d, String id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    /**
     * Needs a PassportLogin on screen: it clicks that view's button and then waits for the dialog
     * of the wanted type.
     */
    private Dialog open(String button, Class<? extends Dialog> type) {
        submit(waitForDialog(PassportLogin.class), button);
        return waitForDialog(type);
    }

    private void waitLogins(long n) {
        // The count only grows during a test, so waitLogins(2) after one login waits for a second
        // login, not for any login.
        waitUntil("login " + n, () -> logs("MainActivity").stream().filter(m -> m.contains("登录成功:")).count() == n);
    }

    private void waitToast(String msg) {
        // Only the latest toast is compared, so a later toast with other text would hide this one.
        waitUntil(msg, () -> msg.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static JSONObject login(String username, String password) throws Exception {
        // Posts straight to the server's login endpoint without the UI, to see which password the
        // server now accepts.
        return request("/passport/user/login", "username", username, "password", password);
    }

    private void smsCode(Dialog d, String phone, String button) {
        submit(d, "btGetCode", "etPhoneNumber", phone);
        // The countdown text and the disabled button show that the code request was served, and
        // only then is server.lastCode(phone) the right code to read.
        waitUntil("countdown", () -> text(d, "btGetCode").endsWith("秒后可重新获取") && !view(d, "btGetCode").isEnabled());
        submit(d, button, "etAuthCode", server.lastCode(phone));
    }

    @Test
    public void quickRegister() {
        launch();
        Dialog save = open("qregBtn1", PassportSaveAccountImage.class);
        waitLogins(1);
        String name = p().lastUser();
        assertEquals("账号：" + name, text(save, "saveUsername"));
        assertEquals("密码：" + p().getPwd(name), text(save, "savePassword"));
        // The credential image is written to external storage under the account name, for example
        // name.jpg; a length above zero means it was written.
        File image = new File(Environment.getExternalStorageDirectory(), name + ".jpg");
        waitUntil("image", () -> image.length() > 0);

        p().showLoginView();
        // With an account already saved, quick register asks first, and its yes button is labelled
        // 不用了.
        Dialog ask = open("qregBtn1", PassportDialog.class);
        assertEquals("不用了", text(ask, "dialogYesBtn"));
        submit(ask, "dialogYesBtn"); // only closes it
        // The no button carries on with a second quick register, which gives a second login and
        // two saved users.
        submit(open("qregBtn1", PassportDialog.class), "dialogNoBtn"); // 是的
        waitLogins(2);
        assertEquals(2, p().getUsers().size());
    }

    @Test
    public void register() throws Exception {
        register("takenb01", "secret1");
        launch();
        Dialog reg = open("userRegBtn1", PassportReg.class);
        // A name already taken on the server brings its toast and keeps the dialog open, so the
        // next submit retypes only the name.
        submit(reg, "regBtn", "username", "takenb01", "password", "secret2");
        waitToast("username taken");
        submit(reg, "regBtn", "username", "NewUserB1");
        waitLogins(1);
        // The name was typed as NewUserB1 and is saved lower-cased.
        assertEquals("newuserb1", p().lastUser());
    }

    @Test
    public void phoneLoginAndRegister() throws Exception {
        String phone = "13800000101";
        // With phone login on, the quick-register button is hidden and the register button opens
        // the phone dialog.
        server.setPhoneLogin(true);
        launch();
        assertEquals(View.GONE, view(waitForDialog(PassportLogin.class), "qregBtn1").getVisibility());
        assertEquals("手机号注册", text(open("userRegBtn1", PassportPhoneReg.class), "phoneLoginTextV"));
        smsCode(topDialog(), phone, "PhoneloginBtn");
        waitLogins(1);
        assertTrue(p().lastUser().startsWith("nb")); // a new account

        p().showLoginView();
        // Back closes the phone dialog and returns to the login view, which the next open() needs.
        submit(open("phoneRegBtn", PassportPhoneReg.class), "backkBtn");
        Dialog reg = open("phoneRegBtn", PassportPhoneReg.class);
        // Code 1 is refused, and the dialog stays for the retry below.
        submit(reg, "PhoneloginBtn", "etPhoneNumber", phone, "etAuthCode", "1");
        waitToast("wrong code");
        smsCode(reg, phone, "PhoneloginBtn");
        waitLogins(2);
        assertEquals(phone, p().lastUser()); // the known number's account, with its token kept
        // The token saved for the phone account works as its password on the login endpoint and
        // gives code 200.
        assertEquals(200, login(phone, p().getToken(phone)).getInt("code"));
    }

    @Test
    public void changePassword() throws Exception {
        register("chgpwb01", "secret1");
        launch();
        submit(open("retrieveUserTextV", PassportChangePwd.class), "changePwdBtn",
                "username", "chgpwb01", "oldPassword", "secret1", "newPassword", "newpass1");
        Dialog login = waitForDialog(PassportLogin.class);
        // After the change, the login view comes back with the new password already filled in.
        assertEquals("newpass1", text(login, "password"));
        submit(login, "loginBtn1");
        waitLogins(1);
        // The old password is now refused with code 406.
        assertEquals(406, login("chgpwb01", "secret1").getInt("code"));
    }

    @Test
    public void retrieveAccountAndPassword() throws Exception {
        register("nobindb1", "secret1");
        String phone = "13800000103"; // an account made by phone has it bound
        // Creates the bound account straight through the SMS endpoints; its username comes from
        // the reply's data object.
        request("/passport/mobile/sendcode", "codetype", "login", "mobile", phone);
        String name = request("/passport/mobile/smslogin", "mobile", phone, "smscode", server.lastCode(phone))
                .getJSONObject("data").getString("username");
        launch();
        // An account with no bound phone leads to PassportRetrievePwdA, which is closed at once.
        submit(open("retrievePassTextV", PassportRetrievePwd.class), "retrieveNextBtn", "username", "nobindb1");
        submit(waitForDialog(PassportRetrievePwdA.class), "backkBtn");
        submit(open("retrievePassTextV", PassportRetrievePwd.class), "retrieveAccountLink");
        Dialog acc = waitForDialog(PassportRetrieveAccount.class);
        smsCode(acc, phone, "retrieveAccountBtn");
        // The list shows the single account bound to that phone, so its text equals that name.
        waitUntil("accounts", () -> text(acc, "retrieveUsersText").equals(name));
        submit(acc, "backkBtn");

        // A bound account leads to PassportRetrievePwdB, then code entry, then a new password,
        // then a login with it.
        submit(open("retrievePassTextV", PassportRetrievePwd.class), "retrieveNextBtn", "username", name);
        submit(waitForDialog(PassportRetrievePwdB.class), "sendCodeBtn");
        submit(waitForDialog(PassportRetrievePwdBVerify.class), "verifyNextBtn", "etAuthCode", server.lastCode(phone));
        submit(waitForDialog(PassportEditPwd.class), "editPwdBtn", "newPassword", "resetpw2");
        submit(waitForDialog(PassportLogin.class), "loginBtn1", "username", name, "password", "resetpw2");
        waitLogins(1);
    }

    @Test
    public void loginViewControls() {
        launch();
        submit(waitForDialog(PassportLogin.class), "minorsBtn");
        // The minors button starts an activity whose data is NB's mParentUrl.
        assertEquals(NB.getInstance().mParentUrl, shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // Two saved accounts fill the more-users list, and the first row's second child picks
        // moreab01, which fills both fields.
        p().addUser("moreab01", "pwa111", false);
        p().addUser("morebb01", "pwb111", false);
        p().showLoginView();
        Dialog login = waitForDialog(PassportLogin.class);
        submit(login, "moreUserBtn");
        ((ViewGroup) ((ViewGroup) view(login, "moreUserLayout")).getChildAt(0)).getChildAt(1).performClick();
        assertEquals("moreab01/pwa111", text(login, "username") + "/" + text(login, "password"));

        TextView pwd = view(login, "password");
        // Each press flips the password field's input type, where 0x91 is 0x01 | 0x90 and 0x81 is
        // 0x01 | 0x80; two presses bring back the hidden form.
        submit(login, "pwdToggleBtn");
        assertEquals(0x91, pwd.getInputType()); // text | visible password
        submit(login, "pwdToggleBtn");
        assertEquals(0x81, pwd.getInputType()); // text | password

        // An empty parent URL hides the minors button on the next login view.
        NB.getInstance().mParentUrl = "";
        p().showLoginView();
        assertEquals(View.GONE, view(waitForDialog(PassportLogin.class), "minorsBtn").getVisibility());
    }

    private static final String U = "autob001";

    /**
     * Saves U with the given password and the true flag, plus the token tok, so the next start or
     * showAutoLoginView has credentials to use.
     */
    private void save(String password) {
        p().addUser(U, password, true);
        p().addToken(U, "tok");
    }

    @Test
    public void autoLoginFallsBack() throws Exception {
        register(U, "secret1");
        launch();
        waitForDialog(PassportLogin.class);
        save("wrongpw1");
        // Tears the activity down and starts it again, so the saved wrong password drives
        // auto-login.
        controller.pause().stop().destroy();
        restart();
        launch();
        waitForDialog(PassportAutoLogin.class);
        waitForDialog(PassportLogin.class);
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        // Joining the three values lets one check expect the name kept while the password and
        // token come back empty.
        assertEquals(U, p().lastUser() + p().getPwd(U) + p().getToken(U));

        save("secret1");
        String host = PassportConst.SDK_HOST;
        // Port 1 on the local host is expected to refuse the connection, so auto-login fails with
        // 999; finally puts the static host back for later code.
        PassportConst.SDK_HOST = "http://127.0.0.1:1";
        try {
            p().showAutoLoginView(U, "secret1");
            waitToast("自动登录失败(999)");
        } finally {
            PassportConst.SDK_HOST = host;
        }
        assertTrue(topDialog() instanceof PassportLogin);
        // After this failure the name and token are cleared but the password stays: "" + "" + "/"
        // + "secret1".
        assertEquals("/secret1", p().lastUser() + p().getToken(U) + "/" + p().getPwd(U));

        save("secret1");
        p().showAutoLoginView(U, "secret1");
        submit(waitForDialog(PassportAutoLogin.class), "switchUsername");
        long end = System.currentTimeMillis() + 2500; // past the auto-login's time
        waitUntil("", () -> System.currentTimeMillis() > end);
        assertTrue(topDialog() instanceof PassportLogin);
        // Still no user or token after the wait, so the cancelled auto-login did not log in later.
        assertEquals("", p().lastUser() + p().getToken(U));
        assertFalse(NB.getInstance().isLogined());
    }
}
