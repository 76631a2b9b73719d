/*
 * Shows a full-screen dialog with a promotional image, a refund button and a gift pack button.
 * Each button reads the stored refund_status and giftpack_status and shows a tip for most states.
 * Only on status "1" does it ask for confirmation and then call ServerApi.refundFreePurchase, with
 * type "1" for refund or "2" for gift pack. A successful request marks the chosen option "2" and
 * resets the other to "0", which then blocks the other button. The constructor shows the dialog
 * and queues the image URL to RefundHandler, which displays it once initImageLoader has run.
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

import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.listener.SuccessListener;
import com.zalbezo.gp.model.PayParam;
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

public class RefundDialog implements View.OnClickListener {
	private Dialog dialog;
	/**
	 * Static, shared by all instances and replaced by each constructor; the server callbacks and
	 * tips below read it when they fire.
	 */
	private static Activity activity;
	private DisplayImageOptions options;
	private ImageView activityImage;
	private String imageUrl;

	private TextView refundButton;
	private TextView giftbackButton;
	private ImageView backButton;
	private ImageLoader imageLoader;
	private PayParam payParam;
	private RefundHandler handler;
	public RefundDialog(Activity activity, String imageUrl, PayParam payParam) {
		RefundDialog.activity = activity;
		this.imageUrl = imageUrl;
		this.payParam = payParam;
		showDialog();
		// Created before loadImage posts to it; the queued message runs after the constructor
		// returns, when initImageLoader has already set imageLoader and options.
		handler = new RefundHandler();
		loadImage();
		initImageLoader(activity);
	}
	public void showDialog(){
		dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
		dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Must come before setContentView, which Android otherwise rejects.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
		attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		dialog.getWindow().setAttributes(attributes);
		int decorFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
			decorFlags =  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;  
		}    

		dialog.getWindow().getDecorView().setSystemUiVisibility(decorFlags);

		// Both layouts must hold ey_refund_btn, ey_giftback_btn, ey_back_iv and ey_activity_iv,
		// which are found by name below.
		boolean isLandscape = OrientationUtil.isLandscape(activity);
		if(isLandscape) {
			dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_free_purchase_refund_layout"));
		}else {
			dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_free_purchase_refund_layout_portrait"));
		}

		refundButton = dialog.findViewById(MResource.getIdByName(activity, "id", "ey_refund_btn"));
		giftbackButton = dialog.findViewById(MResource.getIdByName(activity, "id", "ey_giftback_btn"));
		backButton = dialog.findViewById(MResource.getIdByName(activity, "id", "ey_back_iv"));
		activityImage = dialog.findViewById(MResource.getIdByName(activity, "id", "ey_activity_iv"));
		backButton.setOnClickListener(this);
		giftbackButton.setOnClickListener(this);
		refundButton.setOnClickListener(this);
		// Cancelling is off, so the back key closes the dialog only through keyListener.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(keyListener);
		dialog.show();
	}

	public void initImageLoader(Context context) {
		// The most recently queued loads run first, disk cache files are named by an MD5 of the
		// URL, and one size per image is kept in memory.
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
		// No URL means no message and no image load.
		if (imageUrl != null) {
			Message msg = handler.obtainMessage();
			msg.obj = imageUrl;
			msg.what = 1;
			handler.sendMessage(msg);
		}

	}
	class RefundHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message 1, with an image URL in obj, is handled; other codes are ignored.
			if(msg.what == 1){
				String imgUrl = (String) msg.obj;
				LogUtil.d("imgURL:" + imgUrl);
				imageLoader.displayImage(imgUrl, activityImage, options);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == MResource.getIdByName(activity, "id", "ey_back_iv")) {
			if(dialog !=null)
			dialog.dismiss();
		}else if(view.getId() == MResource.getIdByName(activity, "id", "ey_giftback_btn")){
			// Both statuses are read with "0" as the default argument; only a null gift pack
			// status is treated as an error.
			String status =(String) PrefsUtil.get(activity, "giftpack_status", "0");
			String refundStatus = (String) PrefsUtil.get(activity, "refund_status", "0");
			if(status == null){
				DialogUtil.showDialog(activity, "net error401");
				return;
			}
			// Once a refund has succeeded (refund "2", gift pack "0"), the gift button only
			// repeats the refund-success tip.
			if(status.equals("0") && refundStatus.equals("2")){
				DialogUtil.showTip(activity, "refund_success_text");
				return;
			}
			LogUtil.d("giftback_status:" + status);
			// "1" asks for confirmation and then sends the type "2" request; "0" and "2" show
			// their tips; any other value does nothing.
			if(status.equals("1")){
				DialogUtil.showConfirmDialog(activity, "get_giftback", new SuccessListener() {
					
					@Override
					public void onSuccess() {
						ServerApi.getInstance().refundFreePurchase(activity, payParam, "2", new PurchaseCallback() {
							
							@Override
							public void onSuccess(String message) {
								LogUtil.d("giftpack  success");
								// Gift pack "2" with refund "0" is exactly the pair the refund
								// button checks first. Example: gift "1", refund "1", confirm and
								// succeed, giving gift "2", refund "0"; a refund tap then shows
								// giftback_has_received_text.
								PrefsUtil.put(activity, "giftpack_status", "2");
								PrefsUtil.put(activity, "refund_status","0");
								DialogUtil.showTip(activity, "giftback_has_received_text");
							}
							
							@Override
							public void onFailure(String message) {
								LogUtil.d("giftpack fail:" + message);
								// A failure changes no stored status, so the user can retry from
								// the same state.
								DialogUtil.showTipWithDetail(activity, "giftback_fail_text", message);
							}
						});
					}
				});
				
			}else if(status.equals("0")){
				DialogUtil.showTip(activity, "giftback_not_receive_text");
			}else if(status.equals("2")){
				DialogUtil.showTip(activity, "giftback_has_received_text");
			}
		}else if(view.getId() == MResource.getIdByName(activity, "id", "ey_refund_btn")){
			// Same null check as the gift button, with its own error text.
			String status =(String) PrefsUtil.get(activity, "refund_status", "0");
			String giftpackStatus = (String) PrefsUtil.get(activity, "giftpack_status", "0");
			if(status == null){
				DialogUtil.showDialog(activity, "net error402 ");
				return;
			}
			// Mirrors the gift button's first check: after a gift pack has been received, refund
			// is refused with the gift-received tip.
			if(giftpackStatus.equals("2") && status.equals("0")){
				DialogUtil.showTip(activity, "giftback_has_received_text");
				return;
			}
			LogUtil.d("refund_status:" + status);
			// "1" asks for confirmation and then sends the type "1" request; "0", "2" and "3" each
			// show a tip; anything else does nothing.
			if(status.equals("1")){
				DialogUtil.showConfirmDialog(activity, "get_refund", new SuccessListener() {
					
					@Override
					public void onSuccess() {
						ServerApi.getInstance().refundFreePurchase(activity, payParam, "1", new PurchaseCallback() {
							
							@Override
							public void onSuccess(String message) {
								LogUtil.d("refund  success");
								// Refund "2" with gift pack "0" is the pair the gift button checks
								// first, so after a refund the gift pack is blocked.
								PrefsUtil.put(activity, "refund_status", "2");
								PrefsUtil.put(activity, "giftpack_status", "0");
								DialogUtil.showTip(activity, "refund_success_text");
							}
							
							@Override
							public void onFailure(String message) {
								LogUtil.d("refund fail:" + message);
								DialogUtil.showTipWithDetail(activity, "refund_fail_text", message);
								
							}
						});
						
					}
				});
				
			}else if(status.equals("0")){
				DialogUtil.showTip(activity, "not_refund_text");
			}else if(status.equals("2")){
				DialogUtil.showTip(activity, "refund_success_text");
			}else if(status.equals("3")){
				DialogUtil.showTip(activity, "not_refund_text2");
			}
		}

	}
	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK &&
					event.getRepeatCount() == 0) {
				if(RefundDialog.this.dialog !=null)
					RefundDialog.this.dialog.dismiss();
			} 
			// The event stays unconsumed; only a first, non-repeated back press dismisses the
			// dialog.
			return false;
		}
	};
}
