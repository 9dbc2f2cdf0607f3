package com.belsano.main;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app (BELSANOApplication + MainActivity) under Robolectric against the platform stand-in, lets init finish and
 * prints the app's log lines and the view on screen. Run with: mvn -q test -Dtest=RunApp (not part of the test suite).
 */
public class RunApp extends AppTestBase {

    @Test
    public void run() {
        launch();
        waitUntil("the first view", () -> topDialog() != null);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("[log] " + item.tag + ": " + item.msg);
        }
        Dialog dialog = topDialog();
        System.out.println("[screen] " + dialog.getClass().getSimpleName() + " shows:");
        print(dialog.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[screen]   " + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
