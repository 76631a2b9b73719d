/*
 * Keeps at most one splash overlay, held in the static instance. The public constructor removes
 * any earlier splash, adds a full-size white ImageView over the activity's content view and
 * records itself. dismiss removes that view and clears the instance. getInstance lets code that
 * lacks the original object reach the current splash to dismiss it.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalbezo.gp.utils.MResource;

/**
 * The start-up image laid over the game's content until the game resumes.
 */
public class SplashView {
    /**
     * The splash that getInstance returns. It is null after dismiss until a new splash is shown or
     * getInstance creates an empty one.
     */
    private static SplashView instance;
    private ImageView splash;

    /**
     * Shows the splash at once and makes it the one getInstance answers.
     */
    public SplashView(Activity activity) {
        // Dismissing first keeps two overlays from stacking when a splash is shown twice.
        if (instance != null) {
            instance.dismiss();
        }
        splash = new ImageView(activity);
        splash.setImageResource(MResource.getIdByName(activity, "drawable", "zalbezo_splash"));
        splash.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        splash.setBackgroundColor(Color.WHITE);
        // Taps stop at the splash instead of reaching the game under it.
        splash.setClickable(true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // android.R.id.content is a FrameLayout, so FrameLayout params with MATCH_PARENT cover the
        // whole content area above the game's own views.
        content.addView(splash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        instance = this;
    }

    /**
     * Used only by getInstance. Its splash stays null, so dismiss on it removes nothing and only
     * clears the instance.
     */
    private SplashView() {
    }

    /**
     * The splash showing, or one with nothing to dismiss; never shows a new splash.
     */
    public static SplashView getInstance(Activity activity) {
        if (instance == null) {
            synchronized (SplashView.class) {
                if (instance == null) {
                    instance = new SplashView();
                }
            }
        }
        return instance;
    }

    public void dismiss() {
        // getParent is null once the view is removed, so a second dismiss does nothing to the view
        // hierarchy.
        if (splash != null && splash.getParent() != null) {
            ((ViewGroup) splash.getParent()).removeView(splash);
        }
        splash = null;
        // The identity check keeps an older splash, dismissed late, from clearing the newer one
        // that getInstance should still return.
        if (instance == this) {
            instance = null;
        }
    }
}
