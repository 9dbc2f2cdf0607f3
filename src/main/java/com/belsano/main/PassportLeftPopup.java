/*
 * Builds the side menu: a PopupWindow 320 dp wide and full height, holding a list of entries and a
 * WebView. The constructor falls back to NB's list and URL array when given null, and builds the
 * content only when both are present. Tapping an entry clears its red dot and records the selected
 * index in NB. It then either opens PassportQiYu for the configured customer-service entry or
 * loads the URL at the same index; the WebView starts on index 0. setWindowAlpha fades the host
 * Activity's window over 400 ms.
 */
package com.belsano.main;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.belsano.helper.NBResFinder;

import java.util.List;

public class PassportLeftPopup extends PopupWindow {

    private Context context;

    private View mMenuView;

    private ImageView backBtn;

    private ListView lv;

    private WebView wv;

    private View.OnClickListener myOnClick;

    private List<PassportLeftPopupItemResp> listData;

    private PassportLeftPopupListAdapter adapter;//ListView的适配器

    private String[] mUrl;     //webView加载的url

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    public PassportLeftPopup(final Activity context, List<PassportLeftPopupItemResp> list, String[] url, View.OnClickListener itemOnClick) {
        super(context);
        this.context = context;
        this.myOnClick = itemOnClick;
        listData = list;
        mUrl = url;
        //当初始化时val为null值，则使用自己的默认值

        if (list == null) {
            listData = NB.getInstance().getListData();
        }

        if (mUrl == null) {
            mUrl = NB.getInstance().getUrl();
        }

        if (context == null) {
            Toast.makeText(context, "PassportLeftPopup初始化时,context为空", Toast.LENGTH_SHORT).show();
        }

        // Without both the list and the URLs, Init is skipped and the popup has no content view.
        if (listData != null && mUrl != null) {
            Init();
        }
    }

    /**
     * popupWindow初始化
     **/
    private void Init() {

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(NBResFinder.getId(context, "layout", "passport_left_pop"), null);
        //设置PopupWindow
        this.setContentView(mMenuView);
        //设置动画
        this.setAnimationStyle(NBResFinder.getId(context, "style", "AnimationLeftFade"));
        //设置弹出窗体的软键盘模式与宽
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // For a density of 3.0 this gives 320 * 3 + 0.5 = 960.5, truncated to 960 px.
        this.setWidth(dpToPx(context, 320));
        //设置弹出窗体的高
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        //设置弹出窗体可点
        this.setFocusable(true);
        //实例化一个ColorDrawable颜色为全透明
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        //获取Popup布局的各控件的描述，方便处理
        backBtn = mMenuView.findViewById(NBResFinder.getId(context, "id", "mm_im_back"));
        lv = mMenuView.findViewById(NBResFinder.getId(context, "id", "mm_ListV"));
        wv = mMenuView.findViewById(NBResFinder.getId(context, "id", "mm_WebV"));

        //窗口后-->返回
        backBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                //销毁弹出框
                dismiss();
            }
        });


        /*点击菜单区域上方时关闭弹框*/
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            // Consumes every touch on the menu view. An ACTION_UP whose y, in mMenuView
            // coordinates, lies above nbmm's top offset dismisses the popup and fades the window
            // back to full alpha.
            public boolean onTouch(View v, MotionEvent event) {

                int height = mMenuView.findViewById(NBResFinder.getId(context, "id", "nbmm")).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                        setWindowAlpha(false);
                    }
                }
                return true;
            }

        });

        listviewInit();
        webInit();
    }

    /**
     * 初始化ListView
     **/
    private void listviewInit() {
        adapter = new PassportLeftPopupListAdapter(context, listData);
        lv.setAdapter(adapter);
        lv.setSelector(NBResFinder.getId(context, "color", "nb_mm_listview_item"));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //按钮点击事件
                hideRed(position);
                NB.getInstance().setSelectedIndex(position);

                /********【启用内置客服】可使用如下代码加载内置客服！*******/
                // 在客服弹框点击的时候执行
                if (!NB.getInstance().getKefuAppkey().equals("")) {
                    if ((NB.getInstance().getKefuIndex() == position)) {
                        PassportQiYu.getInstance().QiYuOnClick();

                        return;
                    }
                }


                // The position also indexes mUrl, so mUrl needs at least as many entries as the
                // list, or loadUrl's array access throws.
                loadNewUrl(position);

            }
        });
    }

    /**
     * 隐藏小红点
     **/
    private void hideRed(int i) {
        // Any exception, such as an out-of-range index, is swallowed, so the dot is left
        // unchanged.
        try {
            listData.get(i).setShowRedPoint(false);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * 显示小红点
     * i是要显示的小标
     **/
    private void showRed(int i) {
        try {
            listData.get(i).setShowRedPoint(true);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    public void showKefuRed() {
        try {
            // Marks the entry at NB's customer-service index; the adapter redraws it with its
            // badge.
            showRed(NB.getInstance().getKefuIndex());
        } catch (Exception e) {

        }
    }

    /**
     * 初始化WebView
     **/
    @SuppressLint("SetJavaScriptEnabled")
    private void webInit() {

        //设置webView属性
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setWebViewClient(new WebViewClient());    //在WebView内加载页面


        //加载指定url
        loadNewUrl(0);
    }

    /**
     * webView动态加载url
     **/
    private void loadNewUrl(int i) {

        if (mUrl != null) {
            wv.loadUrl(mUrl[i]);
        }
    }


    /**
     * 设置窗口透明度
     * 需要API11以上的版本支持
     **/
    public void setWindowAlpha(boolean isopen) {
        // ValueAnimator needs API 11 or higher; on older versions the call does nothing.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final Window window = ((Activity) context).getWindow();
            final WindowManager.LayoutParams lp = window.getAttributes();
            // FLAG_DIM_BEHIND and alpha are set on the host Activity's own window. Opening fades
            // it from 1.0 to 0.5, closing from 0.5 to 1.0.
            window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            ValueAnimator animator = null;
            if (isopen) {
                animator = ValueAnimator.ofFloat(1.0f, 0.5f);
            } else {
                animator = ValueAnimator.ofFloat(0.5f, 1.0f);
            }
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The same attributes object is changed and reapplied on every animation
                    // frame.
                    lp.alpha = (float) animation.getAnimatedValue();
                    window.setAttributes(lp);
                }
            });
            animator.start();
        }
    }

    /**
     * dp to px
     */
    private int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel.
        return (int) (dpValue * scale + 0.5f);
    }

}
