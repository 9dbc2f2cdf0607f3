/*
 * Shows a draggable floating ball as a window attached to the current Activity; a tap opens either
 * an external link or the side popup. getInstance keeps one instance per Activity. show() posts
 * GetTokenRunnable, which adds the inflated view to the WindowManager once the Activity's decor
 * view has a window token, and close() removes it. The touch listener drags the window within the
 * screen and treats a press shorter than 150 ms as a tap. On release, AnimationTimerTask snaps the
 * ball to the nearer edge, and 2.5 s later a handler message shifts it half off that edge;
 * isNearLeft and stickRightX carry the side between these steps.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belsano.helper.NBResFinder;
import com.belsano.helper.NBUtils;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class PassportFloatView {

    /**
     * Static, so every instance shares it. show() sets it before the view is actually added, and
     * GetTokenRunnable clears it again when all its attempts fail.
     */
    public static boolean ISSHOW = false;//判断是否启动悬浮球窗口
    private static ImageView pop;
    /**
     * Static so showRedDot and hideRedDot work without an instance; each new instance's initView
     * overwrites both with its own views.
     */
    private static ImageView redDot;
    private static PassportFloatView sFloatingLayer;
    private final static String TAG = "NBPOP";
    private Activity sContext;
    private Context mContext;
    /**
     * Time of the last accepted tap, read and updated only by isFastDoubleClick.
     */
    private long lastClickTime;

    private AnimationTimerTask mAnimationTask;
    private Timer mAnimationTimer;
    /**
     * Both periods are in milliseconds: 16 ms per snap-animation tick and 500 ms between attach
     * attempts.
     */
    private int mAnimationPeriodTime;
    private int mGetTokenPeriodTime;
    private Handler mHandler;

    //悬浮控件
    private View mPopView;
    //WindowManager
    private WindowManager mWindowManager;
    //布局params

    private WindowManager.LayoutParams mLayoutParams;

    //按下x,y与弹起x,y
    private float xInScreen;
    private float yInScreen;
    private float xDownInScreen;
    private float yDownInScreen;

    //触摸事件
    private float mPrevX;
    /**
     * Last raw pointer position, so each ACTION_MOVE adds only the movement since the previous
     * event.
     */
    private float mPrevY;
    private long mLastTouchDownTime;
    /**
     * Milliseconds between press and release; isOnClickEvent compares the press duration against
     * it.
     */
    private final static int TOUCH_TIME_THRESHOLD = 150;//点击与滑动的阈值

    private FloatingLayerListener mListener;//外部入口，点击回调
    private int mWidth;
    private int mHeight;
    /**
     * Written by hidePop when the ball half-hides on the right; ACTION_UP compares x against it to
     * detect that state.
     */
    private static float stickRightX; //气泡靠右隐藏时的x坐标
    /**
     * Set by the AnimationTimerTask constructor and read later by hidePop to pick the side to hide
     * on.
     */
    private static boolean isNearLeft = true;// 是否靠左

    private BigDecimal mStartClickTime;

    private PassportFloatView(Context context) {
        this.mHandler = new Handler();
        this.mGetTokenPeriodTime = 500;
        this.mAnimationPeriodTime = 16;
        this.mContext = context;
        // The cast requires an Activity. getInstance builds a new instance when it is given another
        // Activity.
        this.sContext = (Activity) context;
        // initView must run before initDrag, because initDrag sets the touch listener on the
        // mPopView that initView inflates.
        initView();
        initWindowManager();
        initLayoutParams();
        initDrag();
    }

    public static PassportFloatView getInstance(Context context) {
        // The cached instance is reused only for the very same Activity object; any other context
        // replaces it with a freshly built one.
        if (sFloatingLayer == null || sFloatingLayer.sContext != context) {
            synchronized (PassportFloatView.class) {
                // Checked again under the lock, so two threads that both saw a stale instance
                // create only one.
                if (sFloatingLayer == null || sFloatingLayer.sContext != context) {
                    sFloatingLayer = new PassportFloatView(context);
                }
            }
        }
        return sFloatingLayer;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) sContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mPopView = inflater.inflate(NBResFinder.getId(mContext, "layout", "passport_floating_view"), null);
        redDot = mPopView.findViewById(NBResFinder.getId(mContext, "id", "barRed"));
        pop = mPopView.findViewById(NBResFinder.getId(mContext, "id", "pop"));
        // If Glide throws here, the error is only logged; a load failure that Glide handles itself
        // shows nb_wm_img_move instead.
        try {
            Glide.with(sContext)
                    .load(NB.getInstance().getPopUrl())
                    .error(NBResFinder.getId(mContext, "drawable", "nb_wm_img_move"))
                    .into(pop);
        } catch (Exception e) {
            NBUtils.log(TAG, "Glide加载悬浮球图片出现了错误，其中popImgUrl：" + NB.getInstance().getPopUrl() + "/pop:" + pop);
        }
    }

    private void initWindowManager() {
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }


    private void initLayoutParams() {
        mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        mHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        // TYPE_APPLICATION_ATTACHED_DIALOG needs the parent window's token, which GetTokenRunnable
        // fills in later. FLAG_NOT_FOCUSABLE leaves key input with the Activity.
        // FLAG_LAYOUT_NO_LIMITS lets x go negative, so hidePop can push half the ball off screen.
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                , PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.x = 0;
        // With top-left gravity, x and y are offsets from the screen's top-left corner. Integer
        // division runs first: a height of 1920 gives 1920 / 6 = 320, times 4 = 1280.
        mLayoutParams.y = mContext.getResources().getDisplayMetrics().heightPixels / 6 * 4;
    }



    /**
     * 处理拖动与计算位置
     */
    private void initDrag() {
        mPopView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                        mLastTouchDownTime = System.currentTimeMillis();
                        // Cancels any pending half-hide, so the ball is not moved while the user
                        // holds it.
                        handler.removeMessages(1);
                        mPrevX = xInScreen = event.getRawX();
                        mPrevY = yInScreen = event.getRawY();
                        mStartClickTime = BigDecimal.valueOf(System.currentTimeMillis());
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float curX = event.getRawX();
                        float curY = event.getRawY();
                        float dX = curX - mPrevX;
                        float dY = curY - mPrevY;
                        // Compound assignment truncates the float sum to int: x 100 plus dX 12.7
                        // becomes 112.
                        mLayoutParams.x += dX;
                        mLayoutParams.y += dY;
                        mPrevX = xDownInScreen = event.getRawX();
                        mPrevY = yDownInScreen = event.getRawY();
                        if (mLayoutParams.x < 0) {
                            mLayoutParams.x = 0;
                        }
                        // Keeps the whole ball on screen horizontally. Vertically it leaves two
                        // ball heights free at the bottom: with a height of 1920 and a 150 px
                        // ball, y stops at 1620.
                        if (mLayoutParams.x > mWidth - mPopView.getWidth())
                            mLayoutParams.x = mWidth - mPopView.getWidth();
                        if (mLayoutParams.y < 0) {
                            mLayoutParams.y = 0;
                        }
                        if (mLayoutParams.y > mHeight - mPopView.getHeight() * 2)
                            mLayoutParams.y = mHeight - mPopView.getHeight() * 2;
                        // A failed layout update is only logged; the drag continues with the
                        // clamped params.
                        try {
                            mWindowManager.updateViewLayout(mPopView, mLayoutParams);
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                        break;
                    // CANCEL is handled like UP, so a cancelled gesture still snaps to an edge and
                    // can count as a tap.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // A tap is decided by press duration only, so a drag that finishes within
                        // 150 ms also counts as a tap.
                        if (isOnClickEvent()) {
                            // The 500 ms filter guards only the built-in action; mListener.onClick
                            // below runs on every tap.
                            if (!isFastDoubleClick()) {
                                // 处理单击的代码;
                                Log.d("BELSANO -->HuChiFloatView", "点击悬浮球 ");
                                if (ConstSDK.IS_SWITCH_LFF) {
                                    // 使用外部客服链接
                                    try {
                                        // A non-empty link is opened with an ACTION_VIEW intent;
                                        // any exception, for example when no activity can handle
                                        // it, is swallowed.
                                        if (ConstSDK.LFF_KEFU_URL.equals("")) {
                                            Toast.makeText(sContext, "", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Intent intent = new Intent();
                                            intent.setAction("android.intent.action.VIEW");
                                            Uri content_url = Uri.parse(ConstSDK.LFF_KEFU_URL);
                                            intent.setData(content_url);
                                            sContext.startActivity(intent);
                                        }
                                    } catch (Exception ex) {

                                    }
                                } else {
                                    // 使用sdk内置弹框
                                    NB.getInstance().getLeftPopupWindows().showAtLocation(sContext.getWindow().getDecorView(), Gravity.LEFT, 0, 0);
                                    // The badge is hidden right after showAtLocation returns.
                                    hideRedDot();// 成功显示后，隐藏红点角标
                                }

                            }
                            if (mListener != null) {
                                mListener.onClick();
                            }
                        }

                        // When the ball is released where hidePop left it on the right, it moves
                        // back by half its width instead of animating. For example, with a width
                        // of 1080 and a 120 px ball it snaps to 960, hidePop sets 1020, and
                        // release here gives 1020 - 60 = 960.
                        if (mLayoutParams.x == stickRightX) {//如果已经半隐藏在右边，则向左移动自身一半宽度
                            mLayoutParams.x = mLayoutParams.x - mPopView.getWidth() / 2;
                            mWindowManager.updateViewLayout(mPopView, mLayoutParams);
                            sendMsgToHidePop();// 靠边后，开始隐藏计时。
                        } else {
                            // Any running snap animation is cancelled first, so two timers never
                            // step x at once.
                            if (mAnimationTimer != null) {
                                mAnimationTimer.cancel();
                            }
                            mAnimationTimer = new Timer();
                            mAnimationTask = new AnimationTimerTask();
                            // The first tick runs immediately, then one every 16 ms until the task
                            // cancels itself.
                            mAnimationTimer.schedule(mAnimationTask, 0, mAnimationPeriodTime);//靠边动画开始
                            sendMsgToHidePop();// 靠边后，开始隐藏计时。
                        }
                        break;
                }
                // Returning false lets the view's own onTouchEvent see each event too.
                return false;
            }
        });
    }

    /**
     * 把点击事件拦截掉，防止500毫秒内重复跳转界面
     **/
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Within the window, lastClickTime is not updated, so the 500 ms run from the first
        // accepted tap: taps at 10000 and 10300 give 300 < 500, and the second is rejected.
        if (timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 判断是否是有效点击，这是计算滑动阈值
     *
     * @return true 有效，false 无效
     */
    protected boolean isOnClickEvent() {
        // Press at 1000 and release at 1120 give 120 < 150, so the release counts as a tap.
        long downUpInterval = System.currentTimeMillis() - mLastTouchDownTime;
        if (downUpInterval < TOUCH_TIME_THRESHOLD) {
            return true;
        }
        return false;
    }


    public void show() {
        Log.d(TAG, "show =" + ISSHOW);
        if (!ISSHOW) {
            // ISSHOW becomes true at once, so repeated show() calls during the retry period
            // schedule nothing more.
            mGetTokenRunnable = new GetTokenRunnable(sContext);
            mHandler.postDelayed(mGetTokenRunnable, mGetTokenPeriodTime);
            ISSHOW = true;
        }

    }

    private GetTokenRunnable mGetTokenRunnable;

    /**
     * Retries addView until the Activity's decor view has a window token, which the
     * attached-dialog window type needs. The first try comes after 500 ms and there are at most 10
     * tries, so it gives up after about 5 s and lets a later show() try again.
     */
    class GetTokenRunnable implements Runnable {

        int count = 0;
        private Activity mActivity;

        public GetTokenRunnable(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void run() {
            if (mActivity != null) {
                IBinder token = null;
                try {
                    // An exception while reaching the decor view counts as one failed attempt.
                    token = mActivity.getWindow().getDecorView().getWindowToken();
                } catch (Exception e) {
                }
                if (token != null) {
                    try {
                        mLayoutParams.token = token;
                        // Clearing mActivity after a successful add makes any later run of this
                        // same runnable do nothing.
                        mWindowManager.addView(mPopView, mLayoutParams);
                        mActivity = null;
                        return;
                    } catch (Exception e) {

                    }
                }
                // Both a missing token and a failed addView use up one of the attempts.
                count++;
                mLayoutParams.token = null;
                if (count < 10 && mLayoutParams != null) {//最多重试10次
                    // Reposts the mGetTokenRunnable field, which show() set to this same object,
                    // so count keeps growing across attempts.
                    mHandler.postDelayed(mGetTokenRunnable, mGetTokenPeriodTime);
                } else {
                    ISSHOW = false;
                }
            }
        }
    }

    public void close() {
        Log.d(TAG, "close =" + ISSHOW);
        try {
            if (ISSHOW) {
                // A pending attach is cancelled. If the view was never attached, removal throws and
                // the catch below skips onClose.
                mHandler.removeCallbacks(mGetTokenRunnable);
                // ISSHOW is cleared before removal, so a later show() can attach again even if
                // removeViewImmediate throws.
                ISSHOW = false;
                mWindowManager.removeViewImmediate(mPopView);
                if (mListener != null) {
                    mListener.onClose();
                }

            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

    }


    public void hide() {
        if (mPopView != null) {
            Log.d(TAG, "hide ");
            // hide and display only toggle visibility; unlike close(), the window stays attached
            // at its current position.
            mPopView.setVisibility(View.INVISIBLE);
        } else {
            Log.d(TAG, "null_hide");
        }


    }

    public void display() {

        if (mPopView != null) {
            mPopView.setVisibility(View.VISIBLE);
        }


    }


    /**
     * 显示红点角标
     **/
    public static void showRedDot() {
        // Static, so it acts on the badge of the most recently built instance; the null check
        // covers calls made before any instance exists.
        if (redDot != null) {
            redDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏红点角标
     **/
    public static void hideRedDot() {
        if (redDot != null) {
            redDot.setVisibility(View.GONE);
        }
    }

    public PassportFloatView setListener(FloatingLayerListener listener) {
        if (sFloatingLayer != null) {
            // The listener goes on this instance, but the method returns sFloatingLayer, so
            // chaining continues on the current cached instance.
            mListener = listener;
        }
        return sFloatingLayer;
    }

    /**
     * 气泡半隐藏计时2.5秒
     */

    public void sendMsgToHidePop() {
        Message mymsg = new Message();
        // what 1 matches the case in handler, and ACTION_DOWN removes exactly these messages.
        mymsg.what = 1;
        handler.sendMessageDelayed(mymsg, 2500);
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the instance.
     */
    private Handler handler = new Handler() {


        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hidePop();
                    break;
                default:
                    break;
            }
        }
    };


    private void hidePop() {
        if (isNearLeft) {
            // Left: x = -(width / 2), so a 120 px ball sits at -60, half off the left edge.
            mLayoutParams.x = -(mPopView.getWidth() / 2);// 标准向左隐藏
        } else {
            // Right: adds half the width to the snapped x (960 + 60 = 1020) and stores the result
            // in stickRightX for ACTION_UP to recognise.
            mLayoutParams.x = mLayoutParams.x + mPopView.getWidth() / 2;// 向右隐藏
            // 记录右侧半隐藏位置，为类共享变量。
            PassportFloatView.stickRightX = mLayoutParams.x;
        }

        try {
            mWindowManager.updateViewLayout(mPopView, mLayoutParams);
        } catch (Exception er) {
            Log.d(TAG, "mWindowManager.updateViewLayout 出错，e :" + er.toString());
        }

    }

    public interface FloatingLayerListener {
        void onShow();

        void onClose();

        void onClick();

    }

    /**
     * Snaps the ball to the nearer side in roughly 10 steps of mAnimationPeriodTime (16 ms), so
     * about 160 ms. For example, mWidth 1080 and x 700 goes right with step (1080 - 700) / 10 =
     * 38. An x of 300 goes left with step -30.
     */
    class AnimationTimerTask extends TimerTask {
        int mDestX;//终点x
        int mStepX;//步进

        public AnimationTimerTask() {
            super();
            // Picks the side from the ball's x compared with half the screen width, and records
            // the result in isNearLeft for hidePop.
            if (mLayoutParams.x > mWidth / 2) {
                isNearLeft = false;
                //靠右
                mDestX = mWidth - mPopView.getWidth();
                // The step is a tenth of the distance to the screen edge, not to mDestX. Starting
                // from x 700 with a 120 px ball, six steps of 38 reach 928, and the seventh tick
                // clamps to 960.
                mStepX = (mWidth - mLayoutParams.x) / 10;
            } else {
                //靠左
                isNearLeft = true;
                mDestX = 0;
                mStepX = -mLayoutParams.x / 10;
            }
            // Within 10 px of the destination the step rounds to 0, so it becomes one pixel.
            if (mStepX == 0) {
                // If x already equals mDestX, the signum is 0; the first run then sees a distance
                // of 0 ≤ 0, sets x to mDestX and cancels.
                mStepX = Integer.signum(mDestX - mLayoutParams.x);
            }
        }

        @Override
        public void run() {
            // The last tick lands exactly on mDestX instead of overshooting, which lets the
            // equality check below end the task.
            if (Math.abs(mDestX - mLayoutParams.x) <= Math.abs(mStepX)) {
                mLayoutParams.x = mDestX;
            } else {
                mLayoutParams.x += mStepX;
            }
            // The layout update is posted to mHandler because the WindowManager call must run on
            // the UI thread, not the Timer thread. It fails once close() has removed the view.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWindowManager.updateViewLayout(mPopView, mLayoutParams);
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                }
            });
            //达到目标 ，关闭任务和定时器
            if (mLayoutParams.x == mDestX) {
                // Cancels through the fields, which hold the newest task and timer, ending this
                // task and stopping the timer's thread.
                mAnimationTask.cancel();
                mAnimationTimer.cancel();
            }

        }
    }


}
