/*
 * Shows a two-button confirmation box whose title, message and button texts are fixed at
 * construction. onCreate builds the view and hides the title when it is empty. Each button
 * forwards its click to the onLister set through setListener. The listener is read at click time,
 * so it can be set before or after show(). Neither button dismisses the dialog, so the caller's
 * callbacks must close it if that is wanted.
 */
package com.belsano.main;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belsano.helper.NBResFinder;

/**
 * 确认框：标题、内容、两个按钮
 */
public class PassportDialog extends Dialog {

    private Context mContext;
    private String mTitle, mMessage, mYesText, mNoText;
    private onLister mListener;

    /**
     * cancelable decides whether the back key or an outside touch can close the box; it is applied
     * at once, before onCreate runs.
     */
    public PassportDialog(Context context, String title, String message, String yesText, String noText, boolean cancelable) {
        super(context);
        mContext = context;
        mTitle = title;
        mMessage = message;
        mYesText = yesText;
        mNoText = noText;
        setCancelable(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(NBResFinder.getId(mContext, "layout", "passport_dialog"));

        TextView title = findViewById(NBResFinder.getId(mContext, "id", "dialogTitle"));
        // A null or empty title is set to GONE rather than left blank, so the message moves up and
        // takes its space.
        if (mTitle == null || mTitle.equals("")) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(mTitle);
        }
        ((TextView) findViewById(NBResFinder.getId(mContext, "id", "dialogMessage"))).setText(mMessage);

        Button yesBtn = findViewById(NBResFinder.getId(mContext, "id", "dialogYesBtn"));
        yesBtn.setText(mYesText);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click does nothing and the box stays open.
                if (mListener != null) mListener.yesCallback();
            }
        });
        Button noBtn = findViewById(NBResFinder.getId(mContext, "id", "dialogNoBtn"));
        noBtn.setText(mNoText);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.noCallback();
            }
        });
    }

    public void setListener(onLister listener) {
        mListener = listener;
    }

    /**
     * Both callbacks run on the UI thread from the button clicks, and neither is followed by an
     * automatic dismiss.
     */
    public interface onLister {
        void yesCallback();

        void noCallback();
    }
}
