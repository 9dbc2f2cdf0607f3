/*
 * Keeps the activity's content view sized to the visible window area, so the content shrinks above
 * the soft keyboard when the keyboard takes screen space. assistActivity attaches a global-layout
 * listener to the first child of android.R.id.content. On each layout pass the visible frame is
 * measured, and the child's layout height is set to it when the height has changed.
 */
package com.caldelor.game.ylyh;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 软键盘弹出时，把内容区的子View高度调整为可见区域，使内容保持在键盘之上
 */
public class InputMethodHelper {
    private final View mChildOfContent;
    private int mUsableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new InputMethodHelper(activity);
    }

    private InputMethodHelper(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        // Skipping unchanged heights avoids calling requestLayout on every layout pass; that call
        // would itself cause another pass and another callback. A zero height is ignored.
        if (usableHeightNow > 0 && usableHeightNow != mUsableHeightPrevious) {
            ViewGroup.LayoutParams lp = mChildOfContent.getLayoutParams();
            lp.height = usableHeightNow;
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeightNow;
        }
    }
}
