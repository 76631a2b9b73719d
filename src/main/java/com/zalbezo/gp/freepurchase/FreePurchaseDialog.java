/*
 * Shows a full-screen dialog with a promotional image and a purchase button, and runs a zero-price
 * purchase through EyouSDK. The constructor builds and shows the dialog, queues the image URL to
 * an inner Handler, then sets up the image loader that the handler needs when the message runs. A
 * purchase click starts payment only when the stored purchase_status is "0". The first success
 * callback closes the dialog and posts a second message that calls freePurchase.
 */
package com.zalbezo.gp.freepurchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalbezo.gp.EyouSDK;
import com.zalbezo.gp.listener.CancelListener;
import com.zalbezo.gp.model.PayParam;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.DialogUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.OrientationUtil;
import com.zalbezo.gp.utils.PrefsUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class FreePurchaseDialog implements View.OnClickListener {
	private Dialog dialog;
	/**
	 * Static, so every instance shares the activity from the latest constructor call; the handler,
	 * click and key listeners all read it from here.
	 */
	private static Activity activity;
	private DisplayImageOptions options;
	private ImageView activityImage;
	private TextView purchaseButton;
	private String imageUrl;
	private ImageView backButton;
	private ImageLoader imageLoader;
	private PayParam payParam;
	private PurchaseHandler handler;
	/**
	 * True from the start of a payment until its first success callback, so a repeated success
	 * notification runs the follow-up only once.
	 */
	private boolean purchasing;
	public FreePurchaseDialog(Activity activity, String imageUrl, PayParam payParam) {
		FreePurchaseDialog.activity = activity;
		this.imageUrl = imageUrl;
		this.payParam = payParam;
		showDialog();
		// The handler must exist before loadImage posts to it; the posted message is handled only
		// after the constructor returns, by which time initImageLoader has set imageLoader and
		// options.
		handler = new PurchaseHandler();
		loadImage();
		initImageLoader(activity);
	}
	public void showDialog(){
		dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
		dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// requestWindowFeature must precede the setContentView call below, which Android otherwise
		// rejects with an exception.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
		attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		dialog.getWindow().setAttributes(attributes);
		// The first flag set is the fallback used below API 19; from API 19 onward, sticky immersive
		// mode with the layout-stable flags replaces it.
		int decorFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
			decorFlags =  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;  
		}    
		
		dialog.getWindow().getDecorView().setSystemUiVisibility(decorFlags);

		// Landscape and portrait use separate layouts; both must contain ey_purchase_btn,
		// ey_activity_iv and ey_back_iv, which are looked up by name below.
		boolean isLandscape = OrientationUtil.isLandscape(activity);
		if(isLandscape) {
			dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_free_purchase_layout"));
		}else {
			dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_free_purchase_layout_portrait"));

		}
		purchaseButton = dialog.findViewById(MResource.getIdByName(activity, "id", "ey_purchase_btn"));
		activityImage = dialog.findViewById(MResource.getIdByName(activity, "id", "ey_activity_iv"));
		purchaseButton.setOnClickListener(this);
		backButton = dialog.findViewById(MResource.getIdByName(activity, "id", "ey_back_iv"));
		backButton.setOnClickListener(this);
		// With cancelling off, the back key does not close the dialog by itself; keyListener
		// dismisses it instead.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(keyListener);

		dialog.show();
	}

	public void initImageLoader(Context context) {
		// The most recently queued load tasks run first (LIFO), disk cache files are named by an
		// MD5 of the URL, and only one size per image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(3)
		.denyCacheImageMultipleSizesInMemory()
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.writeDebugLogs()
		.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		imageLoader = ImageLoader.getInstance();
		// Use DisplayImageOptions.Builder() to create DisplayImageOptions
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.build();
	}

	public void loadImage() {
		LogUtil.d("sdkUid:" + payParam.sdkuid  + ",serverId:" + payParam.serverId + ",roleId:" + payParam.roleid + ",skuId:"
				+ payParam.googleSku);
		// A null URL posts no message, so the image view keeps whatever the layout gives it.
		if (this.imageUrl != null) {
			Message msg = handler.obtainMessage();
			msg.obj = this.imageUrl;
			msg.what = 1;
			handler.sendMessage(msg);
		}

	}
	class PurchaseHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 carries an image URL in obj to display; message 2 carries nothing and
			// starts the free purchase after payment has succeeded.
			switch (msg.what) {
			case 1:
				String imgUrl = (String) msg.obj;
				imageLoader.displayImage(imgUrl, activityImage, options);

				break;
			case 2:
				LogUtil.d("purchase success");
				EyouSDK.getInstance().freePurchase(activity, payParam);
				break;

			default:
				break;
			}
		}

	}
	@Override
	public void onClick(View v) {
		if (v.getId() == MResource.getIdByName(activity, "id", "ey_back_iv")) {
			if(dialog !=null)
			dialog.dismiss();
		}else if(v.getId() == MResource.getIdByName(activity, "id", "ey_purchase_btn")){
			// Taps that ClickGuard judges too rapid are ignored, so one press cannot start two
			// payments.
			if (ClickGuard.isFastClick()) {
				return;
			}
			// Read with "0" as the default argument; "0" is the only value that starts payment,
			// "1" shows the purchased tip, and any other value does nothing.
			String purchaseStatus = (String) PrefsUtil.get(activity, "purchase_status",
					"0");
			if (purchaseStatus != null) {
				LogUtil.d("purchase_status:" + purchaseStatus);
				if (purchaseStatus.equals("0")) {
					purchasing = true;
					EyouSDK.getInstance().eyouPay(activity, payParam);
					EyouSDK.getInstance().setOnGooglePayListener(activity, new CancelListener() {

						@Override
						public void onCancel() {
							LogUtil.d("Zero google pay fail");
						}

						@Override
						public void onSuccess() {
							// Only the first success after a payment start gets through: it clears
							// the flag, dismisses the dialog and posts message 2, so freePurchase
							// runs from the handler after the dismiss.
							if(purchasing){
								purchasing = false;
								LogUtil.d("Zero google pay success");
								if(dialog !=null)
									dialog.dismiss();
								Message msg = handler.obtainMessage();
								msg.what = 2;
								handler.sendMessage(msg);

							}

						}
					});

				}else if(purchaseStatus.equals("1")){
					DialogUtil.showTip(activity, "purchased_tip_text");
				}
			}

		}
	}
	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK &&
					event.getRepeatCount() == 0) {
				if(FreePurchaseDialog.this.dialog !=null)
					FreePurchaseDialog.this.dialog.dismiss();
			} 
			// The event stays unconsumed; only a first, non-repeated back press dismisses the
			// dialog.
			return false;
		}
	};
}
