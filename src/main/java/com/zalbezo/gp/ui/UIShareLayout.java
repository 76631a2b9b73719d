/*
 * Shows a share-for-reward panel. It asks the server for the current share event, displays its
 * picture and button state, and lets the user share a link through FacebookManager. The
 * constructor inflates the views, creates ShareHandler, configures the image loader and sends a
 * first request with no sendpack. handleShareResponse parses the reply and posts numbered messages
 * to ShareHandler, which updates the views on the thread that created it. After a successful
 * share, onShareSuccess adjusts a stored counter and sends the request again with sendpack, and
 * the reply updates the button the same way.
 */
package com.zalbezo.gp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.facebook.FacebookManager;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class UIShareLayout extends LinearLayout implements View.OnClickListener {

	private Activity activity;

	private ShareHandler handler;
	private ImageView shareImage;
	private Button shareButton;
	private TextView directionText;
	/**
	 * Set by message 7 when the server reports the reward was already claimed. It stops
	 * onShareSuccess from lowering the stored quantity.
	 */
	private boolean alreadySent;
	/**
	 * Becomes true after a successful share. Only then does submitShare add sendpack and shareid,
	 * and message 3 show the sent state instead of the no-event toast.
	 */
	private boolean hasShared;
	private enum PostType {
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}
	
	String userId, serverId, roleId;
	// 初始化图片加载库 UIL
	DisplayImageOptions imageOptions;
	ImageLoader imageLoader;
	
	private String ctext;

	/**
	 * width is not read here. Order matters: views must exist before the handler can update
	 * them, and the image loader must be set up before message 1 shows the picture.
	 */
	public UIShareLayout(Activity activity, String serverId, String roleId,String userId,String ctext,int width) {
		super(activity);
		this.activity = activity;
		this.serverId = serverId;
		this.roleId = roleId;
		this.userId = userId;
		this.ctext = ctext;
		initViews();
		handler = new ShareHandler();
		initImageLoader(this.activity);
		submitShare(null);
	}

	/**
	 * Only calls super, so on this path no fields or views are set up and no request is sent.
	 */
	public UIShareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initViews() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View rootView = inflater.inflate(
				MResource.getIdByName(activity, "layout", "layout_share_gift"),
				null);
		addView(rootView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		shareImage = findViewById(MResource.getIdByName(activity, "id",
				"img_share_gift"));
		shareImage.setBackgroundColor(Color.parseColor("#FDF7EB"));
		shareButton = findViewById(MResource.getIdByName(activity, "id",
				"img_gift_has_sended"));
		directionText = findViewById(MResource.getIdByName(activity,
				"id", "img_activite_direction"));
		directionText.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
	}
	@Override
    public void onClick(View v) {
        if (v.getId() == MResource.getIdByName(activity,"id","img_activite_direction")) {
        	// shareExplain comes from a status 2 reply; until one arrives it is still null.
        	new ShareDirectionDialog(activity,shareExplain);
        } else if (v.getId() == MResource.getIdByName(activity,"id","img_gift_has_sended")) {
        	// Returns early when ClickGuard reports a fast click for this id, so publishStory is
        	// skipped for that tap.
        	if (ClickGuard.isFastClick(v.getId()))return;
			publishStory();
        }
    }
	public void initImageLoader(Context context) {
		// Configures the process-wide ImageLoader singleton: lower thread priority, one cached
		// size per image in memory, MD5-hashed disk cache file names, and last-in-first-out task
		// order so the newest display request loads first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		this.imageLoader = ImageLoader.getInstance();
		// Images shown with these options are cached in memory and on disk, and rotated or flipped
		// according to their EXIF data.
		imageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		//是否考虑JPEG图像EXIF参数（旋转，翻转）
		.considerExifParams(true)
		.build();
	}
	
	private void submitShare(final String sendpack){
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("Client_id", AppConfig.getInstance(activity).clientId);
		requestParams.put("Client_secret", AppConfig.getInstance(activity).clientSecret);
		// sendpack and shareid are added only on the follow-up after a share; the first call
		// passes null. shareid is read from shareInfo, which a status 2 reply filled before the
		// share could start.
		if(sendpack != null && hasShared){
			requestParams.put("sendpack", sendpack);
			requestParams.put("shareid", shareInfo.get("id"));
		}
		requestParams.put("uid", userId);
		requestParams.put("serverid", serverId);
		requestParams.put("roleid", roleId);
		requestParams.put("Ctext", this.ctext);
		
		// The endpoint is the AppConfig base URL plus sharePath. A failure only shows a network
		// toast and leaves the views unchanged.
		HttpUtil.post(AppConfig.getInstance(activity).getBaseUrl()+AppConfig.getInstance(activity).sharePath, requestParams, new HttpCallback() {
			@Override
			public void onFailure(Call call, Exception e, int id) {
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onResponse(String response, int id) {
				LogUtil.d("facebook share response:"+response);
				handleShareResponse(response);
			}
		});
		
	}
	/**
	 * shareInfo stays null until the first status 2 reply, and publishStory checks it before
	 * sharing.
	 */
	HashMap<String, String> shareInfo;
	String shareExplain;
	private void handleShareResponse(String response){
		JSONObject responseJson;
		try {
			responseJson = new JSONObject(response);
			// optString returns an empty string for a missing key, so a reply without Status
			// matches no branch and sends no message.
			String status = responseJson.optString("Status");
			String reason = responseJson.optString("Code");
			// Status 0 shows Code as a toast through message 2, status 1 means there is no share
			// event (message 3), and status 2 carries the event details.
			if ("0".equals(status)) {
				Message message = handler.obtainMessage();
				message.obj = reason;
				message.what = 2;
				handler.sendMessage(message);
			} else if ("1".equals(status)) {
				//无分享活动，显示主页
				handler.sendEmptyMessage(3);
			} else if ("2".equals(status)) {
				shareInfo = new HashMap<String, String>();
				shareInfo.put("title", responseJson.optString("title"));
				shareInfo.put("atitle", responseJson.optString("atitle"));
				shareInfo.put("id", responseJson.optString("id"));
				shareInfo.put("comtent", responseJson.optString("comtent"));
				shareInfo.put("sharelink", responseJson.optString("sharelink"));
				shareInfo.put("sharepic", responseJson.optString("sharepic"));
				shareInfo.put("sharelogo", responseJson.optString("sharelogo"));
				shareInfo.put("isend", responseJson.optString("isend"));
				shareInfo.put("iso", responseJson.optString("iso"));
				shareExplain = responseJson.optString("shareExplain");
				// isend picks the button style: 0 sends message 6 (share and claim) and 1 sends 7
				// (already claimed). An empty or other value leaves the button as it is.
				if(!TextUtils.isEmpty(responseJson.optString("isend"))){
					if("0".equals(responseJson.optString("isend"))){//没有领取，点击领取
						handler.sendEmptyMessage(6);
					}else if("1".equals(responseJson.optString("isend"))){//已经领取
						handler.sendEmptyMessage(7);
					}
				}
				// Message 1 is queued after 6 or 7 on the same handler, so the button state is
				// applied before the picture is requested.
				Message msg1 = handler.obtainMessage();
				msg1.obj = shareInfo;
				msg1.what = 1;
				handler.sendMessage(msg1);
			}
		} catch (JSONException e) {
			// A malformed reply is only logged; no message is sent and the views keep their
			// current state.
			e.printStackTrace();
		}
	}
	
	@SuppressLint("HandlerLeak")
	class ShareHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:													// 显示分享图片
					// Only message 1 carries a map, the shareInfo built in handleShareResponse, so
					// this cast matches what is sent.
					HashMap<String, String> map = (HashMap<String, String>) msg.obj;
					imageLoader.displayImage(map.get("sharepic"), shareImage, imageOptions);
					break;
				case 2:
					showToast((String) msg.obj);
					break;
				case 3:													// 无分享活动
					onNoShareEvent();
					// Without a prior share, no event means a toast. After a share, the same
					// status marks the button as already sent.
					if(!hasShared){
						Toast.makeText(activity, MResource.getIdByName(activity, "string", "has_no_share_event"), Toast.LENGTH_LONG).show();
					}else{
						shareButton.setBackgroundResource(MResource.getIdByName(activity, "drawable", "gift_has_sended"));
						shareButton.setText(MResource.getIdByName(activity, "string", "share_gift_hadsend"));
					}
					break;
				case 6:													// 分享和领取
					shareButton.setBackgroundResource(MResource.getIdByName(activity, "drawable", "gift_immediate_share"));
					shareButton.setText(MResource.getIdByName(activity, "string", "share_gift_send"));
					break;
				case 7:													// 已经领取
					// Recording alreadySent here keeps a later onShareSuccess from lowering
					// quantity.
					alreadySent = true;
					shareButton.setBackgroundResource(MResource.getIdByName(activity, "drawable", "gift_has_sended"));
					shareButton.setText(MResource.getIdByName(activity, "string", "share_gift_hadsend"));
					break;
				default:
					break;
			}
		}

	}

	private void onNoShareEvent() {

	}

	private void showToast(String str) {
		if(TextUtils.isEmpty(str))return;
		Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
	}
	
	private void onShareSuccess() {
		if(!alreadySent){
			// Reads quantity with a default of -1 and stores one less: a stored 3 becomes 2, and
			// an absent value becomes -2.
			int sendShareNum = (Integer) PrefsUtil.get(activity, "quantity", -1) - 1;
			PrefsUtil.put(activity, "quantity", sendShareNum);
		}
		// hasShared must be true before submitShare runs so that the follow-up request includes
		// sendpack and shareid.
		hasShared = true;
		submitShare("1");
	}
	
	private void publishStory() {
		// 分享信息尚未返回
		if (shareInfo == null) return;
		// The share dialog uses the sharelink sent by the server, and the result comes back
		// through FacebookShareListener.
		FacebookManager.getInstance().showShareDialog(activity, shareInfo.get("sharelink"), new FacebookShareListener());
	}
	
	/**
	 * Only onSuccess continues the flow. Cancel and error show a short toast with fixed English
	 * text and leave all state unchanged.
	 */
	private class FacebookShareListener implements FacebookManager.ShareListener{
		public FacebookShareListener(){}
		@Override
		public void onSuccess() {
			onShareSuccess();
		}

		@Override
		public void onCancel() {
			Toast.makeText(activity.getApplicationContext(), "Publish cancelled",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(String error) {
			Toast.makeText(activity.getApplicationContext(),
					"Error posting story", Toast.LENGTH_SHORT).show();
		}
	}
	
}
