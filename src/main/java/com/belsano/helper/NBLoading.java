/*
 * Keeps one lazily built progress dialog for the current Activity. setActivity must come before
 * show, setLabel sets the text used by the next show, and hide dismisses the dialog.
 */
package com.belsano.helper;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * SDK界面上的加载提示，同一时间只有一个
 */
public class NBLoading {
    private static NBLoading sInstance;
    private Activity mActivity;
    private ProgressDialog mDialog;
    private String mLabel = "";

    public static synchronized NBLoading getInstance() {
        if (sInstance == null) {
            sInstance = new NBLoading();
        }
        return sInstance;
    }

    /**
     * 由NB在初始化时传入SDK所在的Activity
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public NBLoading setLabel(String label) {
        mLabel = label;
        return this;
    }

    public void show() {
        // Nothing is shown before setActivity has been called or while the Activity is finishing.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // A new dialog is built when the Activity has changed, so a dialog is never reused across
        // Activities. It is not cancelable, so only hide() removes it.
        if (mDialog == null || mDialog.getOwnerActivity() != mActivity) {
            mDialog = new ProgressDialog(mActivity);
            mDialog.setOwnerActivity(mActivity);
            mDialog.setCancelable(false);
        }
        mDialog.setMessage(mLabel);
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void hide() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
