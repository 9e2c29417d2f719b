/*
 * Shows interstitial ads in a dimmed layer added over the hosting Activity's content, with the
 * actual loading and display delegated to a ScreenAdManager built in the constructor. The layer
 * starts hidden and absorbs touches; loadAd and show make it visible, hide releases the manager's
 * ad and hides it again. The context passed in must be an Activity, since it is cast and used to
 * add the view.
 */
package com.tordenix.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class InterstitialAdView extends RelativeLayout {
    static Logger log = new Logger(InterstitialAdView.class.getSimpleName());
    private Activity activity;
    /**
     * Separate from the Handler passed to the constructor, which goes only to the ScreenAdManager.
     */
    Handler handler = new Handler();

    private String appCode;
    private int width;
    private int height;
    public ScreenAdManager loader = null;
    public static String defaultSize = "300_250";
    private boolean fullScreen = false;

    public InterstitialAdView(Context context, Handler handler, String appCode, boolean fullScreen) {
        super(context);
        this.appCode = appCode;
        this.activity = (Activity) context;
        this.fullScreen = fullScreen;

        initView(this.fullScreen);

        loader = new ScreenAdManager(activity, this, handler, this.appCode, this.fullScreen);
    }

    public void initView(boolean fullScreen) {
        log.debug("InsertScreenAdView");
        measureSize(InterstitialAdView.defaultSize);
        addOverlay(fullScreen);
    }

    /**
     * The overlay is shown here only for non-fullscreen views as set at construction, while the
     * argument passed on to the manager may differ from that setting.
     */
    public void loadAd(boolean fullScreen) {
        log.debug("LoadInScreenAd:" + fullScreen);
        if (this.fullScreen == false) {
            this.setVisibility(View.VISIBLE);
        }
        loader.showAd(fullScreen);
    }

    public void hide() {
        if (loader != null) {
            loader.release();
            this.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (loader != null) {
            this.setVisibility(View.VISIBLE);
            loader.showAdView();
        }

    }

    /**
     * Alpha 150 of 255 makes the gray layer roughly 59% opaque; the full-size child ImageView
     * catches every touch so the content underneath cannot be used while the ad shows.
     */
    private void addOverlay(boolean fullScreen) {
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.setVisibility(View.GONE);

        this.setBackgroundColor(Color.DKGRAY);
        this.getBackground().setAlpha(150);
        activity.addContentView(this, relativeParams);

        ImageView i = new ImageView(activity);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        log.debug("dm.widthPixels:" + dm.widthPixels + " dm.heightPixels:" + dm.heightPixels);

        // swallows touches so they don't reach the content underneath
        i.setOnTouchListener(new OverlayTouchListener(this));

        this.addView(i, relativeParams);
    }

    /**
     * With "300_250" and density 2.0 this gives 600 × 500 pixels; dpToPx truncates any fraction.
     */
    private void measureSize(String size) {
        width = dpToPx(activity, parseWidth(size));
        height = dpToPx(activity, parseHeight(size));

        log.debug("Horizontal:" + width + "_" + height + "***");

    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale);
    }

    /**
     * Needs at least two "_"-separated parts; "300" gives 0 and "abc_250" gives width 0, while
     * parseHeight still returns 250 for it.
     */
    public static int parseWidth(String size) {
        int x = 0;
        if (size == null) {
            return x;
        }
        String[] arr = size.split("_");
        if (arr.length >= 2) {
            if (isInteger(arr[0])) {
                x = Integer.parseInt(arr[0]);
            }
        }
        return x;
    }

    public static int parseHeight(String size) {
        int x = 0;
        if (size == null) {
            return x;
        }

        String[] arr = size.split("_");
        if (arr.length >= 2) {
            if (isInteger(arr[1])) {
                x = Integer.parseInt(arr[1]);
            }
        }
        return x;
    }

    private static boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        log.debug("onWindowFocusChanged  xx");
        // Without the required permissions the focus change is ignored; otherwise it is only
        // logged.
        if (!PermissionChecker.checkPermissions(activity)) {
            return;
        }
        if (hasFocus) {
            log.warn("onWindowFocusChanged TRUE");
        } else {
            log.warn("onWindowFocusChanged FALSE");
        }
    }
}
