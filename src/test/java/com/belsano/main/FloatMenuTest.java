/*
 * Robolectric tests for the floating ball that PassportFloatView adds as its own window, the
 * PassportLeftPopup menu it opens, and the Unicorn customer-service entry. The ball is found by
 * searching the window manager's views for one holding the pop id after 600 ms of main-looper
 * time. Touches are synthetic MotionEvents, and menu rows are built straight from the ListView
 * adapter. The tests cover visibility across the lifecycle, edge snapping after a drag, the page
 * each row loads, the external link used when IS_SWITCH_LFF is set, and the unread dots.
 */
package com.belsano.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.belsano.helper.NBResFinder;
import com.caldelor.game.ylyh.MainActivity;
import com.qiyukf.unicorn.api.Unicorn;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Issue F: float ball, side menu, QiYu customer service. */
public class FloatMenuTest extends AppTestBase {

    /** The ball's view once its window is added (after the 500 ms retry), else null. */
    private View ball(Activity a) {
        // 600 ms covers the 500 ms retry with a margin, so a pending ball has been added before
        // the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Only views added through the window manager are searched, so a ball whose window was
        // removed is not found.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
            if (v.findViewById(NBResFinder.getId(a, "id", "pop")) != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(View root, String id) {
        return root.findViewById(NBResFinder.getId(root.getContext(), "id", id));
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // The down and up events share coordinates (10,10) and have no move between them; the up
        // comes 50 ms after the down.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static View row(ListView lv, int i) {
        // A null convertView makes the adapter build a new row, so its background and dot reflect
        // the adapter's current state.
        return lv.getAdapter().getView(i, null, lv);
    }

    @Test
    public void ballShowsAfterInitAndFollowsActivityLifecycle() {
        ConstNB.OPEN_POP = true;
        Activity activity = launch();
        waitForDialog(PassportLogin.class);
        View ball = ball(activity);
        assertTrue(ball != null && ball.isShown());
        // Glide 载入 pop_url 的图片，取代布局里的默认图
        waitUntil("pop image", () -> ((android.widget.ImageView) find(ball, "pop")).getDrawable()
                instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable);

        // Pausing hides the ball with INVISIBLE and resuming shows it again. Destroying the
        // activity removes its window and clears ISSHOW.
        controller.pause();
        assertEquals(View.INVISIBLE, ball.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, ball.getVisibility());
        controller.pause().stop().destroy();
        assertNull(ball(activity));
        assertFalse(PassportFloatView.ISSHOW);

        // the next Activity gets a ball on its own window; a close before it is attached cancels it
        Activity second = launch();
        PassportFloatView floatView = PassportFloatView.getInstance(second);
        // Calling show and then close at once, before the window is attached, must leave no ball.
        // The second show attaches it using the new activity's window token.
        floatView.show();
        floatView.close();
        assertNull(ball(second));
        floatView.show();
        assertEquals(second.getWindow().getDecorView().getWindowToken(),
                ((android.view.WindowManager.LayoutParams) ball(second).getLayoutParams()).token);
    }

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Only x varies and y stays at 10, so every drag here is horizontal.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
    }

    /** Drags the ball dx to the right and releases it. */
    private static void dragAndRelease(View ball, float dx) {
        touch(ball, MotionEvent.ACTION_DOWN, 0);
        touch(ball, MotionEvent.ACTION_MOVE, dx);
        touch(ball, MotionEvent.ACTION_UP, dx);
    }

    @Test
    public void releasedBallSnapsToTheNearerEdgeOnce() throws Exception {
        ConstNB.OPEN_POP = true;
        Activity activity = launch();
        waitForDialog(PassportLogin.class);
        View ball = ball(activity);
        android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) ball.getLayoutParams();
        // A 5 px drag ends near the left edge, so the release animates lp.x back to 0.
        dragAndRelease(ball, 5);
        waitUntil("ball at the left edge", () -> lp.x == 0);

        // a second release during the snap leaves one animation, which stops at the edge
        dragAndRelease(ball, 100);
        // Releasing again while the 100 px drag is still snapping must leave a single animation,
        // one that stops at 0.
        dragAndRelease(ball, 0);
        waitUntil("ball back at the edge", () -> lp.x == 0);
        touch(ball, MotionEvent.ACTION_DOWN, 0);
        touch(ball, MotionEvent.ACTION_MOVE, 50);
        // After 100 ms plus an idle, lp.x must still be the 50 the move set, which shows no
        // leftover snap animation is running.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, lp.x);

        // closing during a snap: its pending layout updates find no view and are dropped
        touch(ball, MotionEvent.ACTION_UP, 50);
        // exit is called while the 50 px release is still snapping, so the ball is removed
        // mid-animation.
        NB.getInstance().exit();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ball(activity));
    }

    @Test
    public void tapOnBallOpensMenuAndRowLoadsItsUrl() throws Exception {
        ConstNB.OPEN_POP = true;
        Activity activity = launch();
        waitForDialog(PassportLogin.class);
        View ball = ball(activity);
        tap(ball);
        PassportLeftPopup menu = NB.getInstance().getLeftPopupWindows();
        assertTrue(menu.isShowing());
        ListView lv = (ListView) find(menu.getContentView(), "mm_ListV");
        WebView wv = (WebView) find(menu.getContentView(), "mm_WebV");
        // Three rows are expected. Row 1 is the gift entry and row 2 the customer-service entry
        // used later. notice.html is loaded when the menu opens.
        assertEquals(3, lv.getCount());
        assertEquals("礼包", ((android.widget.TextView) find(row(lv, 1), "mm_TextV")).getText().toString());
        assertEquals("http://127.0.0.1:18500/page/notice.html", shadowOf(wv).getLastLoadedUrl());

        // Selecting row 1 loads gift.html and paints that row with the nb_mm_listview_item colour,
        // which must differ from row 0's colour.
        lv.performItemClick(row(lv, 1), 1, 1);
        assertEquals("http://127.0.0.1:18500/page/gift.html", shadowOf(wv).getLastLoadedUrl());
        int selected = activity.getResources().getColor(NBResFinder.getId(activity, "color", "nb_mm_listview_item"));
        assertEquals(selected, ((ColorDrawable) row(lv, 1).getBackground()).getColor());
        assertTrue(selected != ((ColorDrawable) row(lv, 0).getBackground()).getColor());

        // 外部客服链接：点悬浮球打开 LFF_KEFU_URL
        menu.dismiss();
        // With IS_SWITCH_LFF set, a tap on the ball starts an ACTION_VIEW intent for LFF_KEFU_URL
        // instead of showing the menu.
        ConstSDK.IS_SWITCH_LFF = true;
        ConstSDK.LFF_KEFU_URL = "http://127.0.0.1:18500/page/kefu.html";
        Thread.sleep(510); // 500 ms 内的第二次点击会被拦下
        tap(ball);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(ConstSDK.LFF_KEFU_URL, intent.getDataString());
        assertFalse(menu.isShowing());
    }

    @Test
    public void customerServiceFollowsUserAndUnreadCount() throws Exception {
        String uid = register("kefu001", "secret1");
        ConstNB.OPEN_POP = true;
        Activity activity = launch();
        PassportLogin login = waitForDialog(PassportLogin.class);
        ((EditText) view(login, "username")).setText("kefu001");
        ((EditText) view(login, "password")).setText("secret1");
        view(login, "loginBtn1").performClick();
        waitUntil("login", () -> NB.getInstance().isLogined());
        // The Unicorn log shows the customer-service library was initialised with its app key once
        // login finished.
        assertTrue(logged("Unicorn", "init demo-kefu-appkey"));
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        View red = find(ball(activity), "barRed");

        // 来消息：悬浮球红点与客服行红点
        Unicorn.receiveMessage();
        // One received message must show the red dot both on the ball and on row 2 of the menu.
        assertEquals(View.VISIBLE, red.getVisibility());
        ListView lv = (ListView) find(NB.getInstance().getLeftPopupWindows().getContentView(), "mm_ListV");
        assertEquals(View.VISIBLE, find(row(lv, 2), "mm_ImageRed").getVisibility());

        // 客服行打开咨询（已读 → 红点隐去），不载入网页
        WebView wv = (WebView) find(NB.getInstance().getLeftPopupWindows().getContentView(), "mm_WebV");
        // Row 2 opens a consult, logging the user id, the title, the game id and a uid note. Both
        // dots are hidden, and the WebView stays on notice.html.
        lv.performItemClick(row(lv, 2), 2, 2);
        assertTrue(logged("Unicorn", "consult user=" + uid + " title=演示游戏1.0"));
        assertTrue(logged("Unicorn", "desc=game_id:1001 note=uid:" + uid));
        assertEquals(View.GONE, red.getVisibility());
        assertEquals(View.GONE, find(row(lv, 2), "mm_ImageRed").getVisibility());
        assertEquals("http://127.0.0.1:18500/page/notice.html", shadowOf(wv).getLastLoadedUrl());

        // 通知栏点进来的 intent 经 onNewIntent 打开咨询
        int consults = logs("Unicorn").size();
        // An intent with the notification extra opens exactly one more consult. The extra is then
        // removed from the activity's intent, so it is not handled twice.
        BELSANO.getInstance().onNewIntent(new Intent().putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN", "x"));
        assertEquals(consults + 1, logs("Unicorn").size());
        assertFalse(activity.getIntent().hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN"));

        BELSANO.getInstance().logout();
        // After logout the consult still opens, but with user null.
        lv.performItemClick(row(lv, 2), 2, 2);
        assertTrue(logs("Unicorn").get(logs("Unicorn").size() - 1).startsWith("consult user=null"));

        // destroy 清缓存：未读归零，红点隐去
        Unicorn.receiveMessage();
        assertEquals(View.VISIBLE, red.getVisibility());
        // Destroying the activity resets the unread state, which hides the ball's red dot.
        controller.pause().stop().destroy();
        assertEquals(View.GONE, red.getVisibility());
    }
}
