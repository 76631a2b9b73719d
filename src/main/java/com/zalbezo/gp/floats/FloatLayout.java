/*
 * A single draggable overlay button added straight to the activity's window manager, above the
 * game's content. show stores the role details for the chat call and adds the view; hide removes
 * it, and the added flag makes both safe to repeat. onTouchEvent tells a drag from a tap: past the
 * touch slop, the layout params follow the finger. When the drag ends, the position is saved to
 * preferences, and the constructor reads it back, so the button reappears where it was left.
 */
package com.zalbezo.gp.floats;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.ui.HintDialog;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

/**
 * Description:  游戏上方的客服聊天按钮，可拖动；点击打开聊天小窗口，长按询问是否隐藏
 */
public class FloatLayout extends FrameLayout {
    /**
     * One button per activity; getInstance replaces it when a different activity asks.
     */
    private static FloatLayout instance;

    private Activity activity;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * True while the view is attached to the window manager; it keeps show and hide from adding or
     * removing the view twice.
     */
    private boolean added = false;
    /**
     * Set once a gesture moves past the touch slop; reset on the next down and at the end of a
     * drag.
     */
    private boolean dragged = false;
    /**
     * Finger and window positions at the down event; a drag moves the window by the finger's
     * offset from these.
     */
    private float downRawX;
    private float downRawY;
    private int downX;
    private int downY;
    private int touchSlop;

    /**
     * Empty until show is called with a role.
     */
    private String serverId = "";
    private String roleId = "";
    private String account = "";

    public FloatLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        windowManager = activity.getWindowManager();
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        LayoutInflater.from(activity).inflate(MResource.getIdByName(activity, "layout", "float_chat_button"), this);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the fields at tap time, so a role passed to a later show is used without
                // recreating the button.
                EyouSDK.getInstance().showTVDialog(FloatLayout.this.activity, serverId, roleId, account, null);
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                askHide();
                return true;
            }
        });

        layoutParams = new WindowManager.LayoutParams();
        // An application window type, added through the activity's own window manager, so no
        // overlay permission is needed.
        layoutParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        // Lets the button's layout have translucent pixels over the game.
        layoutParams.format = PixelFormat.RGBA_8888;
        // Touches outside the button and the keys stay with the game.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // TOP|LEFT makes x and y offsets from the top-left corner, which the drag arithmetic
        // relies on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Restores the last dragged position. The default is the left edge, a third of the way
        // down, so a 1920 px tall screen starts at y 640.
        layoutParams.x = (Integer) PrefsUtil.get(activity, "floatBtnX", 0);
        layoutParams.y = (Integer) PrefsUtil.get(activity, "floatBtnY", activity.getResources().getDisplayMetrics().heightPixels / 3);
    }

    /**
     * Another activity, such as a recreated one, gets a new button for its own window.
     */
    public static FloatLayout getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            synchronized (FloatLayout.class) {
                if (instance == null || instance.activity != activity) {
                    instance = new FloatLayout(activity);
                }
            }
        }
        return instance;
    }

    /**
     * A tap opens the chat window for this role.
     */
    public void show(String serverId, String roleId, String account) {
        this.serverId = serverId;
        this.roleId = roleId;
        this.account = account;
        if (!added) {
            // Added only once; later calls only update the role values.
            windowManager.addView(this, layoutParams);
            added = true;
        }
    }

    /**
     * Before a role is known the chat window opens with empty values.
     */
    public void showDefault() {
        show("", "", "");
    }

    public void hide() {
        if (added) {
            windowManager.removeView(this);
            added = false;
        }
    }

    /**
     * Asks before hiding; the negative button only closes the dialog.
     */
    private void askHide() {
        new HintDialog.Builder(activity).setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Through the manager, so its shown flag follows.
                FloatLayoutManager.getInstance(activity).hide();
            }
        }).setNegativeButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * A move past the touch slop drags the button and cancels the pending tap and long press;
     * otherwise the view's own click and long-click handling runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = false;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Window position at down, so each move is applied as an offset from where the
                // gesture began.
                downX = layoutParams.x;
                downY = layoutParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // For example, with a slop of 16 px, a 10 px move is still a tap, and a 20 px move
                // starts a drag.
                if (!dragged && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragged = true;
                    // A copy turned into ACTION_CANCEL clears the base view's pressed state and
                    // pending long press, so a drag never ends in a click or the hide dialog.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragged) {
                    // The position is recomputed from the down values on every move, so int
                    // rounding does not build up.
                    layoutParams.x = downX + (int) dx;
                    layoutParams.y = downY + (int) dy;
                    windowManager.updateViewLayout(this, layoutParams);
                    // Consumed, so the base view never sees drag moves.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    dragged = false;
                    // Saved only at the end of a drag; the constructor restores it next time.
                    PrefsUtil.put(activity, "floatBtnX", layoutParams.x);
                    PrefsUtil.put(activity, "floatBtnY", layoutParams.y);
                    // Consuming the up means no click fires after a drag.
                    return true;
                }
                break;
            default:
                break;
        }
        // Down, small moves and a tap's up reach the base view, which runs the click and
        // long-click listeners.
        return super.onTouchEvent(event);
    }
}
