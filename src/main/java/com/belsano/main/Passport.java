/*
 * Singleton that keeps the account SDK's session state in static fields. These hold the host
 * Activity, the one current dialog, the NBResult callback and three SecurePreferences stores: last
 * username plus the saved-user list, passwords keyed by username, and login tokens. sdkInit must
 * run before anything else, because the other methods dereference those fields. The dialog classes
 * call back into the show* methods to switch screens and into loginSuccess to finish. Results go
 * out through NBResult codes: 100 or 101 for init, 200 for login, 301 for pay. The saved-user list
 * is kept most-recent first.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import com.belsano.helper.NBHTTPResult;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBUtils;
import com.securepreferences.SecurePreferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Passport {

    private static final String TAG = "Passport";
    private static Passport sInstance;
    private static Activity sContext;
    /**
     * Only one SDK dialog is on screen at a time. Each show* method dismisses this one before
     * replacing it with a new screen.
     */
    private static Dialog sCurrDialog;
    /**
     * Besides the last username, this store also holds the JSON array of all saved usernames under
     * BELSANO_PASSPORT_ALL_LOGIN_USERS.
     */
    private static SecurePreferences sPref;  //最后登录用户名
    private static SecurePreferences sPwdPref;  // 密码的加密存放
    private static SecurePreferences sLoginToken;  // 令牌存放
    private static NBResult sNBResult;
    /**
     * Guards against a second concurrent login. login sets it to true, loginSuccess resets it to
     * false, and sdkInit initialises it to false.
     */
    private static Boolean sIsLogining;

    private Passport() {
    }

    /**
     * Creates the single instance lazily on the first call; later calls return that same object.
     */
    public static synchronized Passport getInstance() {
        if (sInstance == null) {
            synchronized (Passport.class) {
                if (sInstance == null) {
                    sInstance = new Passport();
                }
            }
        }
        return sInstance;
    }

    public void sdkInit(Activity context, NBResult nbResult) {
        NBUtils.log(TAG, "sdkInit");
        sContext = context;
        sNBResult = nbResult;
        // An empty placeholder dialog, so the first show* call has an object to call isShowing on.
        sCurrDialog = new Dialog(sContext);
        sIsLogining = false;

        sPref = new SecurePreferences(sContext, "newnbsdk.passport.xml");
        sPwdPref = new SecurePreferences(sContext, "newnbsdk.passport.pwd.xml");
        sLoginToken = new SecurePreferences(sContext, "newnbsdk.passport.token.xml");

        Map<String, String> params = new HashMap<String, String>();
        NBHTTP.getInstance().post(PassportConst.SDK_HOST + "/passport/user/udid-users",
                NBHTTP.getCommonReqParams(params), new NBHTTPResult() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONArray jsonData = result.optJSONArray("data");
                        if (jsonData == null) {
                            jsonData = new JSONArray();
                        }
                        // Walks the server list from last to first, and addUser moves each name to
                        // the front. The server's first entry therefore ends up at the head. For
                        // example, ["a","b"] gives [b] and then [a,b].
                        for (int i = jsonData.length() - 1; i >= 0; i--) {
                            JSONObject user = jsonData.optJSONObject(i);
                            String username = user.optString("username");
                            String fp = user.optString("fp", "");

                            NBUtils.log(TAG, "udid_users:" + username);
                            // Only names with no stored password are added, with the server's fp
                            // value stored as their password. Locally saved passwords are never
                            // overwritten, and those users keep their position in the list.
                            if (getPwd(username).equals("")) {
                                NBUtils.log(TAG, "new save:" + username);
                                addUser(username, fp, false);
                            }
                        }
                        // Reports 100 even when the response had no "data" array, in which case
                        // nothing is saved.
                        sNBResult.onResult(100, NBResult.DEFAULT_RESULT);

                    }

                    @Override
                    public void onFailed(JSONObject result) {
                        NBUtils.log(TAG, "获取udid users请求失败:" + result);
                        sNBResult.onResult(101, NBResult.DEFAULT_RESULT);
                    }
                }
        );
    }

    /**
     * Chooses auto-login when a last user and a credential exist, and the manual login form
     * otherwise.
     */
    protected void login() {
        if (sIsLogining) {
            NBUtils.log(TAG, "正在登录中，请勿重复执行登录");
            return;
        } else {
            sIsLogining = true;
        }

        String lastUser = lastUser();
        // The stored password takes priority and the token is the fallback. A user with no
        // password but token "t1" is auto-logged-in with "t1" sent as the password.
        String lastPwd = getPwd(lastUser);
        if (lastPwd.equals("")) {
            lastPwd = getToken(lastUser);
        }

        // With no last user, lastUser returns "", so the manual login form is shown.
        if (lastUser.equals("") || lastPwd.equals("")) {
            showLoginView();
        } else {
            showAutoLoginView(lastUser, lastPwd);
        }
    }

    protected void logout() {
        // Only the last-user key is removed; saved passwords, tokens and the user list stay.
        clearLastUser();
    }

    protected void pay(String sdkOrderId, String cpOrderId, String goodsId) {
        // Shows a "not supported" toast and reports 301 to the caller, with a map containing only
        // cpOrderId.
        Toast.makeText(sContext, "暂不支持此支付方式，请联系客服.", Toast.LENGTH_LONG).show();
        Map<String, String> params = new HashMap<>();
        params.put("cpOrderId", cpOrderId);
        sNBResult.onResult(301, params);
    }

    /**
     * Every show* method follows the same pattern: dismiss the current dialog if it is showing,
     * build the new one, store it in sCurrDialog, then show it.
     */
    protected void showLoginView() {
        NBUtils.log(TAG, "showLoginView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportLogin(sContext);
        sCurrDialog.show();
    }

    protected void showPhoneLoginView() {
        NBUtils.log(TAG, "showPhoneLoginView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportPhoneReg(sContext);
        sCurrDialog.show();
    }

    protected void showAutoLoginView(String lastUsername, String lastPassword) {
        NBUtils.log(TAG, "showAutoLoginView:" + lastUsername);

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportAutoLogin(sContext, lastUsername, lastPassword);
        sCurrDialog.show();
    }

    protected void showRegView() {
        NBUtils.log(TAG, "showRegView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportReg(sContext);
        sCurrDialog.show();
    }

    protected void showEditPwdView(Context context, int code, String authCode, String phoneOrMail) {
        NBUtils.log(TAG, "showEditPwdView:" + code + "/" + phoneOrMail);

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportEditPwd(sContext, code, authCode, phoneOrMail);
        sCurrDialog.show();
    }

    protected void showChangePwdView(String username) {
        NBUtils.log(TAG, "showChangePwdView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportChangePwd(sContext, username);
        sCurrDialog.show();
    }

    protected void showSaveUserPwdView(String username, String psw) {
        NBUtils.log(TAG, "showSaveUserPwdView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportSaveAccountImage(sContext, username, psw);
        sCurrDialog.show();
    }

    protected void showRetrieveAccountView() {
        NBUtils.log(TAG, "showRetrieveAccountView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrieveAccount(sContext);
        sCurrDialog.show();
    }

    protected void showRetrievePwdView() {
        NBUtils.log(TAG, "showRetrievePwdView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwd(sContext);
        sCurrDialog.show();
    }

    protected void showRetrievePwdAView() {
        NBUtils.log(TAG, "showRetrievePwdAView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwdA(sContext);
        sCurrDialog.show();
    }

    protected void showRetrievePwdBView(int verifyMethod, String phone, String mail) {
        NBUtils.log(TAG, "showRetrievePwdBView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwdB(sContext, verifyMethod, phone, mail);
        sCurrDialog.show();
    }

    protected void showPhoneBindView(String username, String token) {
        NBUtils.log(TAG, "showPhoneBindView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportPhoneBind(sContext, username, token);
        sCurrDialog.show();
    }

    protected void showRetrievePwdBVerify(int verifyMethod, String phoneOrMail) {
        NBUtils.log(TAG, "showPhoneBindView");

        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }
        sCurrDialog = new PassportRetrievePwdBVerify(sContext, verifyMethod, phoneOrMail);
        sCurrDialog.show();
    }

    /**
     * Closes the current dialog and reports 200 with uid, token and isReg as "1" or "0". It then
     * clears the login guard so login can run again.
     */
    protected void loginSuccess(String uid, String token, Boolean isReg, String mobileBind) {
        if (sCurrDialog.isShowing()) {
            sCurrDialog.dismiss();
        }

        Map<String, String> result = new HashMap<String, String>();
        result.put("uid", uid);
        result.put("token", token);
        result.put("isReg", isReg ? "1" : "0");
        sNBResult.onResult(200, result);

        sIsLogining = false;
        // The phone-bind screen opens only when the server returns exactly "1", and it receives
        // the uid in its username argument.
        if (mobileBind.equals("1")) {
            showPhoneBindView(uid, token);
        }
    }

    protected void editPwdSuccess(String username, String password) {
        // Both arguments are ignored; the user is simply returned to the login form.
        showLoginView();
    }


    /**
     * Parses the saved JSON array of usernames, which defaults to "[]" when absent. If parsing
     * fails, it shows a toast and returns whatever names were read before the error, possibly
     * none.
     */
    protected LinkedList<String> getUsers() {
        LinkedList<String> users = new LinkedList<String>();
        try {
            String jsonStr = sPref.getString("BELSANO_PASSPORT_ALL_LOGIN_USERS", "[]");
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                users.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            Toast.makeText(sContext, "已登录用户获取异常", Toast.LENGTH_SHORT).show();
        }
        return users;
    }

    protected String lastUser() {
        return sPref.getString("BELSANO_PASSPORT_LAST_USERNAME", "");
    }

    protected String getPwd(String username) {
        return sPwdPref.getString(username, "");
    }

    protected String getToken(String username) {
        // Key example: user "abc" maps to "BELSANO_PASSPORT_LOGIN_TOKENabc".
        return sLoginToken.getString("BELSANO_PASSPORT_LOGIN_TOKEN" + username, "");
    }

    protected boolean addToken(String username, String token) {
        return sLoginToken.edit().putString("BELSANO_PASSPORT_LOGIN_TOKEN" + username, token).commit();
    }

    protected boolean clearToken(String username) {
        return sLoginToken.edit().remove("BELSANO_PASSPORT_LOGIN_TOKEN" + username).commit();
    }

    /**
     * Always saves the password. It updates the last-user key only when changeLast is true, then
     * moves the name to the front of the list without duplicating it. For example, [b,a,c] with
     * addUser("c") becomes [c,b,a]. The return value is only the result of saving the list.
     */
    protected Boolean addUser(String username, String psw, Boolean changeLast) {
        sPwdPref.edit().putString(username, psw).commit();

        if (changeLast) {
            sPref.edit().putString("BELSANO_PASSPORT_LAST_USERNAME", username).commit();
        }
        LinkedList<String> nbUsers = getUsers();
        nbUsers.remove(username);
        nbUsers.addFirst(username);
        return saveUsers(nbUsers);
    }

    protected Boolean clearLastUser() {
        return sPref.edit().remove("BELSANO_PASSPORT_LAST_USERNAME").commit();
    }

    /**
     * Clears the password, clears the last-user key only if it names this user, and drops the user
     * from the list. The user's token is left in place.
     */
    protected Boolean removeUser(String username) {
        clearPwd(username);

        if (lastUser().equals(username)) {
            sPref.edit().remove("BELSANO_PASSPORT_LAST_USERNAME").commit();
        }
        LinkedList<String> nbUsers = getUsers();
        nbUsers.remove(username);

        return saveUsers(nbUsers);
    }

    protected Boolean clearPwd(String username) {
        return sPwdPref.edit().remove(username).commit();
    }

    /**
     * Returns the commit result, or false if building or saving the JSON throws.
     */
    protected Boolean saveUsers(LinkedList<String> users) {
        try {
            JSONArray json = new JSONArray(users);
            String jsonStr = json.toString();
            return sPref.edit().putString("BELSANO_PASSPORT_ALL_LOGIN_USERS", jsonStr).commit();
        } catch (Exception e) {
        }
        return false;
    }
}
