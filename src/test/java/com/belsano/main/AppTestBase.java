/*
 * Shared Robolectric harness for the app tests. Before each test it starts a PlatformServer on
 * port 18500 with the key belsano-demo-key. After each test it logs out, waits for the NBHTTP
 * thread pool to drain, clears the SDK singletons and resets the static ConstNB and ConstSDK
 * switches that tests change. Helpers launch MainActivity, poll with waitUntil while running the
 * main looper, find the top dialog and views by resource name, and search ShadowLog output. Other
 * helpers send requests straight to the server, and loginAs chains register, launch and the login
 * dialog.
 */
package com.belsano.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belsano.helper.NBLoading;
import com.belsano.helper.NBResFinder;
import com.caldelor.game.ylyh.MainActivity;
import com.qiyukf.unicorn.api.Unicorn;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import platform.PlatformServer;

/**
 * Runs the app as it is joined (BELSANOApplication + MainActivity) against the platform stand-in on 127.0.0.1:18500.
 * The SDK keeps its state in singletons, so each test starts from a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PlatformServer server;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() {
        server = PlatformServer.start(18500, "belsano-demo-key");
    }

    @After
    public void resetProcess() throws Exception {
        // Logout is only attempted when the test launched an activity, since otherwise no session
        // exists.
        if (controller != null) {
            NB.getInstance().logout();
        }
        // lets this test's requests finish and deliver, so that none lands in the next test
        Field pool = NBHTTP.class.getDeclaredField("mPool");
        pool.setAccessible(true);
        ThreadPoolExecutor requests = (ThreadPoolExecutor) pool.get(NBHTTP.getInstance());
        // Both active threads and queued tasks must be zero. Checking only getActiveCount would
        // miss requests that have not started yet.
        waitUntil("this test's requests", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        // Draining the main looper delivers the callbacks that the finished requests posted, so
        // they run in this test rather than the next.
        shadowOf(Looper.getMainLooper()).idle();
        restart();
        ConstNB.OPEN_POP = false;
        ConstSDK.SPLASH_SCREEN = false;
        ConstSDK.IS_SWITCH_LFF = false;
        ConstSDK.LFF_KEFU_URL = "";
        ConstSDK.IS_OPEN_PERMISSION_TO_ASK = false;
        ConstSDK.TOUTIAO_APPID = 0;
        ConstSDK.PF_KEY_TO_BELSANO = "cm";
        NBTouTiao.isOpenToutiao = false;
        PassportFloatView.ISSHOW = false;
        server.setPhoneLogin(false);
    }

    /** Drops the SDK's singletons as a new process would; saved preferences stay. */
    protected void restart() throws Exception {
        // Only static fields named sInstance or sFloatingLayer are nulled. A class without such a
        // field is left as it is.
        for (Class<?> c : new Class<?>[]{BELSANO.class, NB.class, Passport.class, NBHTTP.class, NBLoading.class,
                PassportFloatView.class, NBShare.class, PassportQiYu.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals("sInstance") || f.getName().equals("sFloatingLayer")) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Unicorn keeps its listeners in a static list; clearing it stops listeners from earlier
        // tests receiving messages in later ones.
        Field listeners = Unicorn.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    protected MainActivity launch() {
        // setup drives the activity through create, start and resume. The controller is kept so
        // tests and resetProcess can move it through later lifecycle steps.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    protected void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time. Each pass first runs pending main-looper
        // tasks, so callbacks posted by background requests can make the condition true.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                List<ShadowLog.LogItem> items = ShadowLog.getLogs();
                // The failure message names the top dialog and the last 15 log lines. For example,
                // with 40 lines logged, subList(25, 40) shows items 25 to 39.
                fail("timed out waiting for " + what + "; on top: " + topDialog() + "; last log lines: "
                        + items.subList(Math.max(0, items.size() - 15), items.size()));
            }
            try {
                // The 10 ms sleep gives background threads real time to progress between looper
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The topmost dialog on screen, the loading indicator left aside. */
    protected static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walking the shown list from its end finds the newest dialog still on screen, skipping
        // any ProgressDialog.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof ProgressDialog)) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Waits until the topmost dialog is of that class. */
    @SuppressWarnings("unchecked")
    protected <T extends Dialog> T waitForDialog(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(topDialog()));
        return (T) topDialog();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T view(Dialog dialog, String id) {
        return (T) dialog.findViewById(NBResFinder.getId(dialog.getContext(), "id", id));
    }

    protected static List<String> logs(String tag) {
        List<String> msgs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            msgs.add(item.msg);
        }
        return msgs;
    }

    protected static boolean logged(String tag, String part) {
        for (String msg : logs(tag)) {
            if (msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** A signed request straight to the stand-in, as the SDK would send it. */
    protected static JSONObject request(String path, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        // keyValues alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        StringBuilder form = new StringBuilder();
        // getCommonReqParams adds the shared fields the SDK sends with each request, so the server
        // treats this one like an SDK request.
        for (Map.Entry<String, String> e : NBHTTP.getCommonReqParams(params).entrySet()) {
            // Each value is URL-encoded as UTF-8, and a trailing ampersand is left after the last
            // pair.
            form.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:18500" + path).openConnection();
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(form.toString().getBytes("UTF-8"));
        }
        // An HTTP error status or a non-JSON body makes this throw, failing the calling test.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** Makes an account on the stand-in and returns its uid. */
    protected static String register(String username, String password) throws Exception {
        return request("/passport/user/register", "username", username, "password", password)
                .getJSONObject("data").getString("uid");
    }

    /** Registers an account, logs in through the login view, waits for the SDK login and returns the uid. */
    protected String loginAs(String username) throws Exception {
        // Every account made through loginAs uses the password secret1.
        String uid = register(username, "secret1");
        launch();
        PassportLogin login = waitForDialog(PassportLogin.class);
        ((EditText) view(login, "username")).setText(username);
        ((EditText) view(login, "password")).setText("secret1");
        view(login, "loginBtn1").performClick();
        waitUntil("login", () -> NB.getInstance().isLogined());
        return uid;
    }
}
