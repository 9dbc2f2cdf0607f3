/*
 * Shows a newly registered username and password. Right after the dialog appears, it renders the
 * card layout into a JPEG named after the username in the external storage root. The user gets a
 * toast with the saved path, or a fallback asking for a screenshot. show() queues the capture with
 * view.post, so it runs after the dialog has had a chance to lay out.
 */
package com.belsano.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.belsano.helper.NBResFinder;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 显示新账号密码，并保存为图片
 */
public class PassportSaveAccountImage extends Dialog {

    /**
     * Static and replaced by each construction; it is used for resource lookups and toasts.
     */
    private static Activity sContext;
    private String mUsername;
    private String mPassword;

    public PassportSaveAccountImage(Context context, String username, String psw) {
        super(context);
        sContext = (Activity) context;
        mUsername = username;
        mPassword = psw;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassportViewHelper.setContent(this, sContext, "passport_save_account_image");

        ((TextView) findViewById(NBResFinder.getId(sContext, "id", "saveUsername"))).setText("账号：" + mUsername);
        ((TextView) findViewById(NBResFinder.getId(sContext, "id", "savePassword"))).setText("密码：" + mPassword);
        findViewById(NBResFinder.getId(sContext, "id", "closeBtn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        // super.show() must come first, since it runs onCreate and sets the content; before that
        // the layout view cannot be found.
        super.show();
        // 布局完成后再截图
        final View view = findViewById(NBResFinder.getId(sContext, "id", "saveImageLayout"));
        // The posted Runnable runs on a later pass of the UI loop, after layout has usually given
        // the view real dimensions.
        view.post(new Runnable() {
            @Override
            public void run() {
                saveImage(view);
            }
        });
    }

    private void saveImage(View view) {
        // If the view still has no size, it is measured and laid out at exactly 600 by 300 px so
        // createBitmap does not get a zero dimension.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            // 尚未布局时自行测量
            view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        try {
            Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // JPEG has no alpha channel, so the white fill keeps transparent parts of the layout
            // from being encoded as a dark background.
            canvas.drawColor(Color.WHITE);
            view.draw(canvas);

            File dir = Environment.getExternalStorageDirectory();
            dir.mkdirs();
            // The name is the username plus ".jpg", for example "tom.jpg"; a later save for the
            // same name replaces the file.
            File file = new File(dir, mUsername + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            // Quality 90 of 100 is used for the JPEG.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            bmp.recycle();
            PassportViewHelper.toast(sContext, "账号密码已保存至" + file.getAbsolutePath());
        } catch (Exception e) {
            PassportViewHelper.toast(sContext, "账号密码图片保存失败，请截图保存");
        }
    }
}
