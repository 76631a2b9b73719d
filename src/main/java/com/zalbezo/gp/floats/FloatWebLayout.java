/*
 * Builds a floating window around a WebView that loads a chat page, passing it player details that
 * are encrypted into a query parameter. The constructor calls init to configure the page and fill
 * the window layout params; setCloseListener then adds the view to the activity's window manager.
 * Drags move the window, and on release a main-thread Handler slides it to the nearer side edge in
 * 16 ms frames; each position change is saved to the floatX and floatY preferences. Page script
 * calls JsBridge to close, shrink, enlarge or restore the window. One static instance is shared
 * until close removes it.
 */
package com.zalbezo.gp.floats;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.listener.CloseListener;
import com.zalbezo.gp.listener.OnIMCallListener;
import com.zalbezo.gp.utils.Encryptor;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description:  聊天的小窗口
 */
public class FloatWebLayout extends FrameLayout {

    /**
     * Display width in pixels, read in init; the snap threshold, the right-edge target and the
     * animation step count are all derived from it.
     */
    private int screenWidth;
    /**
     * Invoked on ACTION_UP only when there was no drag and clickEnabled is true.
     */
    private NoDuplicateClickListener clickListener;
    /**
     * Becomes true once a move strays more than 5 px from the down point; on ACTION_UP it decides
     * between snapping and treating the gesture as a tap.
     */
    private boolean dragged = false;
    /**
     * Touch point inside the view at ACTION_DOWN; subtracting it from raw screen coordinates keeps
     * the grabbed spot under the finger.
     */
    private float downX;
    private float downY;
    /**
     * Screen coordinates of the latest event; when a snap starts, rawX is overwritten with the
     * target edge x.
     */
    private float rawX;
    private float rawY;
    private OnIMCallListener imCallListener;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Activity activity;

    private View floatView;

    /**
     * Created by getInstance and cleared by close, so the next getInstance call builds a new
     * window and loads the page again.
     */
    private static FloatWebLayout instance;
    WebView webView;
    private ImageView closeButton;
    private CloseListener closeListener;
    /**
     * Set by minimize; once it is set, setCloseListener restores the size instead of adding the
     * view.
     */
    private boolean minimized = false;

    /**
     * windowManager and layoutParams must exist before init runs, because init fills layoutParams;
     * floatView is this same view, used for window updates.
     */
    public FloatWebLayout(Activity activity, String serverId, String roleId, String account, OnIMCallListener callback) {
        super(activity);
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        this.activity = activity;
        floatView = this;
        init(serverId, roleId, account, callback);
    }

    /**
     * The arguments count only on first creation; later calls return the existing window
     * unchanged, even for another activity, until close clears instance.
     */
    public static FloatWebLayout getInstance(Activity activity, String serverId, String roleId, String account, OnIMCallListener callback) {
        if (instance == null) {
            synchronized (FloatWebLayout.class) {
                if (instance == null) {
                    instance = new FloatWebLayout(activity, serverId, roleId, account, callback);
                }
            }
        }
        return instance;
    }

    /**
     * Only stores the listener; unlike setCloseListener, it neither attaches nor resizes the
     * window.
     */
    public void setOnDialogCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Calls onStart before any view is built, then inflates resources looked up by name,
     * configures the WebView, starts the page load and fills layoutParams. The view does not
     * appear on screen until setCloseListener adds it.
     */
    public void init(String serverId, String roleId, String account, OnIMCallListener callback) {
        this.imCallListener = callback;
        if (callback != null) {
            callback.onStart();
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        int layoutId = MResource.getIdByName(activity, "layout", "float_window_tv");
        // Passing this as the root attaches the inflated views to this FrameLayout.
        rootView = inflater.inflate(layoutId, this);

        int webId = MResource.getIdByName(activity, "id", "web_molpay");
        webView = rootView.findViewById(webId);

        // 获取关闭按钮
        int closeId = MResource.getIdByName(activity, "id", "close");
        closeButton = rootView.findViewById(closeId);
        // The native close button takes the same path as a close started by the page.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new JsBridge().closeJs();
            }
        });

        //  透明背景
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Only builds with the debuggable flag expose the WebView to remote inspection.
        WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (isWebUrl(url)) {
                    webView.loadUrl(url);
                }
                return true;
            }
        });

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setScrollContainer(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        WebSettings webSetting = webView.getSettings();
        // File access is off; DOM storage and the database are on, so the page can use web
        // storage.
        webSetting.setAllowFileAccess(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);


        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            // 5.0以上按兼容模式加载http和https混合的页面
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Media may start playing without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);


        // Every load goes to the network instead of the HTTP cache.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Exposes the @JavascriptInterface methods of JsBridge to page script as window.android.
        // Those calls arrive off the UI thread, which is why each JsBridge method posts its window
        // changes with runOnUiThread.
        webView.addJavascriptInterface(new JsBridge(), "android");
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // A wide viewport combined with overview mode scales the page to fit the window width.
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);

        webSetting.setSupportZoom(true);
        webSetting.setJavaScriptEnabled(true);


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only http and https links load in this WebView; links with any other scheme are
                // dropped, because returning true marks the navigation as handled.
                if (isWebUrl(url)) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

        });

        // Player details for the chat page: the account goes under uid, ctype and OS are fixed at
        // 1, and Ctext is empty.
        Map<String, String> playerInfo = new HashMap<>();
        playerInfo.put("gameid", AppConfig.getInstance(activity).gameId);
        playerInfo.put("serverid", serverId);
        playerInfo.put("uid", account);
        playerInfo.put("roleid", roleId);
        playerInfo.put("ctype", "1");
        playerInfo.put("Ctext", "");
        playerInfo.put("OS", "1");
        JSONObject jsonObject = new JSONObject(playerInfo);


        // The JSON is encrypted and URL-encoded into the secret query parameter; if encryption
        // throws, encrypt returns an empty string and the page still loads.
        String secret = encrypt(jsonObject.toString()).trim();
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36");
        // The one-argument URLEncoder.encode uses the platform default charset.
        final String url = "https://im.example/?secret=" + URLEncoder.encode(secret);
        // runOnUiThread runs the load at once when already on the UI thread, and otherwise posts
        // it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
        dragged = false;

        // Landscape uses speed 20 and portrait 12; any other orientation leaves animSpeed at 0,
        // which makes every snap take the minimum of one step.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {   //横屏
            animSpeed = 20;
        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            animSpeed = 12;
        }

        getStatusBarHeight(activity);
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Uses an application window type, which setCloseListener adds through the activity's own
        // window manager.
        layoutParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        layoutParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // With top-left gravity, x and y are offsets from the screen's top-left corner, the same
        // frame as the raw touch coordinates.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        // Restores the last saved position, or 1,1 when nothing is saved; the casts expect the
        // stored values to be Integers.
        layoutParams.x = (Integer) PrefsUtil.get(activity, "floatX", 1);
        layoutParams.y = (Integer) PrefsUtil.get(activity, "floatY", 1);

        Display display = activity.getWindowManager().getDefaultDisplay();
        // Portrait uses 80% of the width and 30% of the height, landscape the reverse. The
        // division happens first: a width of 1080 gives 1080 / 10 * 8 = 864.
        if (isPortrait(activity)) {
            layoutParams.width = display.getWidth() / 10 * 8;
            layoutParams.height = display.getHeight() / 10 * 3;
        } else {
            layoutParams.width = display.getWidth() / 10 * 3;
            layoutParams.height = display.getHeight() / 10 * 8;
        }
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Null, and any scheme other than http or https, give false; the scheme match ignores case.
     */
    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }


    /**
     * Besides storing the listener, this puts the window on screen. When not minimized, it adds
     * instance with the layoutParams from init. When minimized, it restores the saved position at
     * 30% by 80% of the display. After close, instance is null and neither branch does anything.
     */
    public void setCloseListener(CloseListener listener) {
        this.closeListener = listener;
        if (minimized) {
            if (instance != null) {
                layoutParams.x = (Integer) PrefsUtil.get(activity, "floatX", 1);
                layoutParams.y = (Integer) PrefsUtil.get(activity, "floatY", 1);
                Display display = activity.getWindowManager().getDefaultDisplay();
                layoutParams.width = display.getWidth() / 10 * 3;
                layoutParams.height = display.getHeight() / 10 * 8;
                windowManager.updateViewLayout(floatView, layoutParams);
            }
        } else {
            if (instance != null) {
                activity.getWindowManager().addView(instance, layoutParams);
            }
        }
    }

    /**
     * Shrinks the window to 1×1 at the origin instead of removing it, so the WebView keeps its
     * page; the saved floatX and floatY are left untouched, so setCloseListener can restore them.
     */
    public void minimize() {
        minimized = true;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = 1;
        layoutParams.height = 1;
        windowManager.updateViewLayout(floatView, layoutParams);
    }

    /**
     * Removes the shared instance from the window manager and clears it, so a later getInstance
     * call creates a new window.
     */
    public void close() {
        windowManager.removeView(instance);
        instance = null;
    }


    /**
     * Each event first clears snapping and records raw coordinates. A down event stores the grab
     * point, moves beyond 5 px drag the window, and an up event either snaps the window to an edge
     * or counts as a tap. Returning true keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        snapping = false;
        startX = 0;
        rawX = event.getRawX();
        rawY = event.getRawY();

        if (pendingSnap) {
            pendingSnap = false;
        }

        int action = event.getAction();


        if (action == MotionEvent.ACTION_DOWN) {
            dragged = false;
            downX = event.getX();
            downY = event.getY();
        } else if (action == MotionEvent.ACTION_MOVE) {
            int dx = (int) (event.getX() - downX);
            int dy = (int) (event.getY() - downY);
            // A move of up to 5 px on both axes is not a drag, so a 3 px wobble followed by
            // release still counts as a tap.
            if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
                dragged = true;
                updatePosition();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // Half the screen width, for example 540 on a 1080 px display: a release at rawX 540
            // or less snaps to x 0, and otherwise to screenWidth minus the view width.
            int thresh = (screenWidth) / 2;

            if (dragged) {
                snapping = true;
                float snapStart = downX;
                dragged = false;
                if (rawX <= thresh) {
                    int targetX = 0;
                    // rawX minus the grab offset is the window's current left x; rawX then holds
                    // the target, so updatePosition computes slideDistance = startX − target. For
                    // example, a finger at 300 with grab point 100 gives startX 200, target 0 and
                    // a slide of 200.
                    startX = rawX - snapStart;
                    rawX = targetX;
                } else {
                    int targetX = screenWidth - floatView.getWidth();
                    startX = rawX - snapStart;
                    rawX = targetX;
                }
                updatePosition();
            } else {
                // The tap fires only while clickEnabled is true, which rules it out while a snap
                // animation is running.
                NoDuplicateClickListener listener = clickListener;
                if (listener != null && clickEnabled) {
                    listener.onClick(this);
                }
            }

            downX = 0;
            downY = 0;
        }

        return true;
    }

    public void setNoDuplicateClickListener(NoDuplicateClickListener listener) {
        clickListener = listener;
    }

    /**
     * While snapping, the slide distance and step counter are set and the animation handler is
     * started, which moves x; otherwise the window follows the finger.
     */
    private void updatePosition() {
        if (snapping) {
            clickEnabled = false;
            this.slideDistance = startX - rawX;
            this.animStep = 0;
            // While snapping, y stays where the finger was released; only x is animated.
            this.layoutParams.y = (int) (rawY - downY);
            animHandler.sendEmptyMessage(WHAT_ANIM_RUN);
        } else {
            layoutParams.x = (int) (rawX - downX);
            layoutParams.y = (int) (rawY - downY);
            windowManager.updateViewLayout(this, layoutParams);
        }
        // The position is saved on every update, so a window created later by init reopens at the
        // last saved spot.
        PrefsUtil.put(activity, "floatX", this.layoutParams.x);
        PrefsUtil.put(activity, "floatY", this.layoutParams.y);
    }


    /**
     * Reads the internal status bar dimension by reflection; any failure prints the trace and
     * returns −1.
     */
    public static int getStatusBarHeight(Context context) {
        int result = -1;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resourceId = Integer.parseInt(field.get(obj).toString());
            result = context.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Any exception from Encryptor prints the trace and yields an empty string instead of
     * propagating.
     */
    private String encrypt(String content) {
        try {
            return new Encryptor().encrypt(content).trim();
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }
    }

    private View rootView;
    private final int WHAT_ANIM_INIT = 1;
    private final int WHAT_ANIM_RUN = 2;
    private boolean pendingSnap = false;

    /**
     * True from the release of a drag until the next touch event.
     */
    private boolean snapping = false;
    /**
     * Window x at the start of the snap; slideDistance is startX minus the target, so a positive
     * value moves the window left.
     */
    private float startX;
    private int animSteps;
    private float slideDistance;
    /**
     * Index of the current animation frame, reset to 0 for each snap.
     */
    private int animStep;
    private int animSpeed;
    /**
     * Cleared when a snap starts, and set again by the handler one message after the last frame.
     */
    private boolean clickEnabled = true;

    private boolean animReady;

    /**
     * Bound to the main looper, so the window updates inside it run on the UI thread whichever
     * thread sends the message.
     */
    private Handler animHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case WHAT_ANIM_INIT:
                    animReady = true;
                    break;

                case WHAT_ANIM_RUN:
                    // After the last frame, animStep equals animSteps + 1, so this message
                    // re-enables taps and the step test below ends the loop without posting again.
                    if (animStep == animSteps + 1) {
                        clickEnabled = true;
                    }
                    // Step count grows with slide distance, at least one: speed 12, distance 540 and
                    // width 1080 give 12 steps, about 192 ms at 16 ms per frame.
                    animSteps = Math.max(1, (int) ((animSpeed * 2 * Math.abs(slideDistance)) / screenWidth));
                    if (animStep <= animSteps) {
                        // Moves linearly from startX at step 0 to the target at the last step.
                        // With startX 200, a slide of 200 and 12 steps, step 6 gives 200 − 100 =
                        // 100.
                        layoutParams.x = (int) (startX - (animStep * slideDistance) / animSteps);
                        windowManager.updateViewLayout(floatView, layoutParams);
                        animStep++;
                        // 发送延时消息
                        animHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                animHandler.sendEmptyMessage(WHAT_ANIM_RUN);
                            }
                        }, 16);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Page script calls these methods on a WebView background thread; every window change is moved
     * to the UI thread.
     */
    final class JsBridge {

        /**
         * Notifies both listeners, then removes the window. The native close button calls this
         * method directly on the UI thread.
         */
        @JavascriptInterface
        public void closeJs() {

            LogUtil.d("closeJs");
            if (imCallListener != null) {
                imCallListener.onClose();
            }
            if (closeListener != null) {
                closeListener.onClose();
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    close();
                }
            });


        }

        /**
         * Reported as onLittle to the IM listener but as onClose to the close listener; the window
         * is then shrunk to 1×1, not removed.
         */
        @JavascriptInterface
        public void little() {

            if (imCallListener != null) {
                imCallListener.onLittle();
            }
            if (closeListener != null) {
                closeListener.onClose();
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    minimize();
                }
            });


        }

        /**
         * Expands the window to MATCH_PARENT in both directions; x and y stay unchanged.
         */
        @JavascriptInterface
        public void zoom() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                    windowManager.updateViewLayout(floatView, layoutParams);
                }
            });

        }

        /**
         * Restores 30% of the width by 80% of the height whatever the orientation; for example,
         * 1080×2400 gives 324×1920.
         */
        @JavascriptInterface
        public void mini() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    layoutParams.width = display.getWidth() / 10 * 3;
                    layoutParams.height = display.getHeight() / 10 * 8;
                    windowManager.updateViewLayout(floatView, layoutParams);
                }
            });
        }
    }
}
