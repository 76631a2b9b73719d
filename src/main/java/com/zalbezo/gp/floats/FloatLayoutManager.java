/*
 * Keeps one manager per activity that shows or hides the floating chat window through FloatLayout.
 * The shown flag makes repeated show or showDefault calls, and hide on a hidden window, do
 * nothing. getInstance swaps in a fresh manager whenever it is called with a different activity.
 */
package com.zalbezo.gp.floats;

import android.app.Activity;

import com.zalbezo.gp.utils.PrefsUtil;

/**
 * @Description:  聊天小窗口
 */
public class FloatLayoutManager {
    private static FloatLayoutManager instance;
    private Activity activity;
    /**
     * Set by either show method and cleared by hide; it belongs to this manager, so a new manager
     * from getInstance starts as not shown.
     */
    private boolean shown = false;

    public FloatLayoutManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Another activity, such as a recreated one, gets a new manager for its own window.
     */
    public static FloatLayoutManager getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            synchronized (FloatLayoutManager.class) {
                if (instance == null || instance.activity != activity) {
                    instance = new FloatLayoutManager(activity);
                }
            }
        }
        return instance;
    }

    public void show(String serverId, String roleId, String account) {
        if (shown) {
            return;
        }
        FloatLayout.getInstance(activity).show(serverId, roleId, account);
        shown = true;
    }


    public void showDefault() {
        if (shown) {
            return;
        }
        FloatLayout.getInstance(activity).showDefault();
        shown = true;
    }

    public void hide() {
        // The preference is written before the shown check, so every hide call sets it, even when
        // nothing is showing.
        PrefsUtil.put(activity, "isnew", false);
        if (!shown) {
            return;
        }
        FloatLayout.getInstance(activity).hide();
        shown = false;
    }

}
