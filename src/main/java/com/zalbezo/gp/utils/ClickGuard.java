/*
 * Both checks share one last-tap time, so a tap through either method restarts the one-second
 * window for the other. Both always record the tap, even one they report as fast.
 */
package com.zalbezo.gp.utils;

/**
 * Drops a tap that follows the previous one too soon, so one tap opens one screen.
 */
public class ClickGuard {
    private static final long MIN_INTERVAL = 1000;
    private static long lastClickTime;
    private static int lastViewId;

    /**
     * True when any guarded tap came less than a second ago.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        // Because even fast taps are recorded, steady tapping every 500 ms stays blocked until a
        // full second of quiet passes.
        boolean fast = now - lastClickTime < MIN_INTERVAL;
        lastClickTime = now;
        return fast;
    }

    /**
     * True when the same view was tapped less than a second ago; a tap on another view passes.
     */
    public static synchronized boolean isFastClick(int viewId) {
        long now = System.currentTimeMillis();
        // Example: taps on view 5 at 0 ms and 800 ms make the second one fast. A tap on view 7 at
        // 900 ms passes, and a tap on view 5 at 1000 ms passes too, because the stored id is now
        // 7.
        boolean fast = viewId == lastViewId && now - lastClickTime < MIN_INTERVAL;
        lastViewId = viewId;
        lastClickTime = now;
        return fast;
    }
}
