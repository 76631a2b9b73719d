/*
 * Builds an immersive full-screen dialog whose layout follows the screen orientation, then loads a
 * promotional image into it through Universal Image Loader. The constructor shows the dialog,
 * creates an ImageHandler and posts the image URL to it in notifyHandler. Only then does it
 * configure the image loader, which the handler uses when it processes the message. The purchase
 * button hands the stored PayParam to EyouSDK's subscription payment, while the back image and the
 * back key only dismiss. The activity is kept in a static field shared by every instance.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.model.PayParam;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.OrientationUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Full-screen subscription offer. It shows an image loaded from imageUrl and starts a subscription
 * payment with payParam from the purchase button. It closes on the back arrow or the back key.
 */
public class SubPurchaseDialog implements OnClickListener {
    private Dialog dialog;
    private TextView purchaseButton;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;

    private String imageUrl;
    private PayParam payParam;
    private ImageHandler handler;

    /**
     * Because this field is static, each new instance replaces the activity that every instance,
     * including its click handler, uses.
     */
    private static Activity activity;

    private ImageView activityImage;
    private ImageView backButton;

    public SubPurchaseDialog(Activity activity, String imageUrl, PayParam payParam) {
        SubPurchaseDialog.activity = activity;
        this.imageUrl = imageUrl;
        this.payParam = payParam;
        showDialog();

        // The no-argument Handler constructor binds to the Looper of the constructing thread, so
        // that thread needs a Looper.
        handler = new ImageHandler();

        // sendMessage only queues the URL, and handleMessage runs on a later pass of the looper.
        // When the constructor runs on that same looper thread, initImageLoader below has set
        // imageLoader and imageOptions by then.
        notifyHandler();

        initImageLoader(activity);
    }

    public void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity,
            "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window flags hide the navigation and status bars; the decor-view flags below repeat this
        // and also pick the immersive mode.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE;
        dialog.getWindow().setAttributes(params);
        int uiOptions;
        // KITKAT and later get sticky immersive mode, where bars swiped into view hide again by
        // themselves; older versions fall back to low-profile mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        else {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        // Landscape and portrait use separate layouts, and both must contain the ey_purchase_btn,
        // ey_activity_iv and ey_back_iv views found below.
        boolean isLandscape = OrientationUtil.isLandscape(activity);
        if (isLandscape) {
            dialog.setContentView(MResource.getIdByName(activity, "layout",
                "dialog_sub_purchase_layout"));
        }
        else {
            dialog.setContentView(MResource.getIdByName(activity, "layout",
                "dialog_sub_purchase_layout_portrait"));
        }

        purchaseButton = dialog.findViewById(MResource.getIdByName(activity,
            "id", "ey_purchase_btn"));
        activityImage = dialog.findViewById(MResource.getIdByName(activity,
            "id", "ey_activity_iv"));
        purchaseButton.setOnClickListener(this);

        backButton = dialog.findViewById(MResource.getIdByName(activity, "id",
            "ey_back_iv"));
        backButton.setOnClickListener(this);
        // Because the dialog is not cancelable, default back handling does nothing, and
        // keyListener is what closes it on back.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(keyListener);
        dialog.show();
    }

    /**
     * Configures the process-wide ImageLoader singleton, so these settings reach every user of it.
     * They set lower thread priority, one cached size per image in memory, MD5 file names on disk,
     * newest request first, and debug logs.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .denyCacheImageMultipleSizesInMemory()
            .discCacheFileNameGenerator(new Md5FileNameGenerator())
            .tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
            .build();
        ImageLoader.getInstance().init(config);
        imageLoader = ImageLoader.getInstance();
        // Display options cache each image in memory and on disk and apply EXIF orientation.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
            .cacheOnDisc(true).considerExifParams(true).build();
    }

    /**
     * payParam must be non-null, because the log line dereferences it. A null imageUrl skips the
     * image load and leaves activityImage as the layout defines it.
     */
    public void notifyHandler() {
        LogUtil.d("sdkUid:" + payParam.sdkuid + ",serverId:" + payParam.serverId + ",roleId:" +
            payParam.roleid + ",skuId:" + payParam.googleSku);
        if (imageUrl != null) {
            Message msg = handler.obtainMessage();
            msg.obj = this.imageUrl;
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    class ImageHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Only a message whose what is 1 carries a URL string in obj; any other message is
            // ignored.
            if (msg.what == 1) {
                String url = (String) msg.obj;
                imageLoader.displayImage(url, activityImage, imageOptions);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back image only dismisses the dialog and reports nothing to the caller.
        if (v.getId() == MResource.getIdByName(activity, "id", "ey_back_iv")) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
        else if (v.getId() == MResource.getIdByName(activity, "id", "ey_purchase_btn")) {
            // The dialog stays open after payment starts. The payment uses the static activity and
            // this instance's payParam.
            EyouSDK.getInstance().eyouSubPay(activity, payParam);
        }
    }

    /**
     * This field initializer runs before the constructor body, so the listener already exists when
     * showDialog installs it.
     */
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
            // The first back event of a press, with no repeat, dismisses the dialog. Returning
            // false lets the event go on to default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && null != dialog) {
                dialog.dismiss();
            }
            return false;
        }
    };
}
