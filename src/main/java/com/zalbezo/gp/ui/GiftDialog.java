/*
 * Shows a tabbed gift dialog with three pages and marks which tabs have something new with badge
 * icons. Both constructors build and show the dialog through initDialog. The first then asks the
 * server for gift status, and handleResponse turns the reply into badges. The second also carries
 * ctext and sets the same badges from saved preferences through updateIcons. The tab buttons
 * switch the ViewPager and swap their own backgrounds in onClick. The pages are created only after
 * the dialog is shown, because each is sized from the title bar's width.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.zalbezo.gp.adapter.GiftPagerAdapter;
import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftDialog implements OnClickListener{
	private Activity activity;
	private Dialog dialog;
	private Button cancelButton;
	private RelativeLayout likeButton;
	private RelativeLayout shareButton;
	private RelativeLayout inviteButton;
	private ImageView likeIcon;
	private ImageView shareIcon;
	private ImageView inviteIcon;
	
	/**
	 * These identifiers go unchanged into the gift request and into every page.
	 */
	private String serverId;
	private String roleId;
	private String uid;
	private String ctext;
	private LinearLayout titleLayout;
	private ViewPager viewPager;
	private GiftPagerAdapter pagerAdapter;
	public GiftDialog(Activity activity,String serverid,String roleId,String sdkuid){
		super();
		this.activity=activity;
		this.serverId = serverid;
		this.roleId = roleId;
		this.uid = sdkuid;
		// ctext here is the empty string, which is sent as Ctext in requestGiftInfo and passed to
		// each page.
		this.ctext ="";
		LogUtil.d("GiftDialog1"+" serverid"+serverId+" roleid"+roleId + " sdkuid"+uid+" cText"+ctext);
		initDialog();
		// This must follow initDialog, because handleResponse writes to the icon views that
		// initDialog looks up.
		requestGiftInfo();
	}
	public GiftDialog(Activity activity,String serverid,String roleId,String sdkuid,String ctext){
		super();
		this.activity=activity;
		this.serverId = serverid;
		this.roleId = roleId;
		this.uid = sdkuid;
		this.ctext = ctext;
		LogUtil.d("GiftDialog2"+" serverid"+serverId+" roleid"+roleId + " sdkuid"+uid+" cText"+ctext);
		initDialog();
		// On this path the badges come only from preferences and no request is made.
		updateIcons();
	}
	public void initDialog(){
		// Every style, layout, id and drawable is looked up by name through MResource, so these
		// names must match the resource files exactly.
		dialog=new Dialog(activity,MResource.getIdByName(activity, "style","custom_dialog"));
		dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style","dialogAnim");
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(MResource.getIdByName(activity, "layout","dialog_gift"));
		dialog.setCancelable(true);
		// This hides the status and navigation bars. IMMERSIVE_STICKY only exists from API 19, so
		// older devices fall back to LOW_PROFILE.
		int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){//19以下
			flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		dialog.getWindow().getDecorView().setSystemUiVisibility(flag);

		likeIcon = dialog.findViewById(MResource.getIdByName(activity, "id","img_new_like"));
		shareIcon = dialog.findViewById(MResource.getIdByName(activity, "id","img_new_share"));
		inviteIcon = dialog.findViewById(MResource.getIdByName(activity, "id","img_new_invite"));
		
		titleLayout = dialog.findViewById(MResource.getIdByName(activity, "id","gift_title"));
		viewPager = dialog.findViewById(MResource.getIdByName(activity, "id","viewpager_gift"));
		likeButton = dialog.findViewById(MResource.getIdByName(activity, "id","btn_like"));
		shareButton = dialog.findViewById(MResource.getIdByName(activity, "id","btn_share"));
		inviteButton = dialog.findViewById(MResource.getIdByName(activity, "id","btn_invite"));
		cancelButton = dialog.findViewById(MResource.getIdByName(activity, "id","btn_cancel"));
		
		pagerAdapter = new GiftPagerAdapter(activity);

		// All four buttons share this class as their listener, and onClick tells them apart by id.
		likeButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// This is deferred with post so that getWidth is read after the dialog has been shown.
		// Read now, before any layout, it would be zero. The order of addPage fixes the indexes 0,
		// 1 and 2 that onClick selects.
		titleLayout.post(new Runnable() {
			
			@Override
			public void run() {
				pagerAdapter.addPage(new UILikeLayout(activity,serverId, roleId,uid,ctext,titleLayout.getWidth()));
				pagerAdapter.addPage(new UIShareLayout(activity, serverId, roleId,uid,ctext,titleLayout.getWidth()));
				pagerAdapter.addPage(new UIInviteLayout(activity, serverId, roleId,uid,ctext,titleLayout.getWidth()));
				viewPager.setAdapter(pagerAdapter);

			}
		});
		dialog.show();

	}
	@Override
	public void onClick(View v) {
		// Each tab branch selects its page, gives its own button the click drawable and resets the
		// other two to normal. The id is resolved by name on every tap.
		if (v.getId() == MResource.getIdByName(activity, "id","btn_like")) {
			viewPager.setCurrentItem(0);
			likeButton.setBackgroundResource(MResource.getIdByName(activity, "drawable","like_gift_click"));
			shareButton.setBackgroundResource(MResource.getIdByName(activity, "drawable","share_gift_normal"));
			inviteButton.setBackgroundResource(MResource.getIdByName(activity, "drawable","invite_gift_normal"));
		}else if (v.getId() == MResource.getIdByName(activity, "id","btn_share")) {
			viewPager.setCurrentItem(1);
			likeButton.setBackgroundResource(MResource.getIdByName(activity, "drawable","like_gift_normal"));
			shareButton.setBackgroundResource(MResource.getIdByName(activity, "drawable","share_gift_click"));
			inviteButton.setBackgroundResource(MResource.getIdByName(activity, "drawable","invite_gift_normal"));
		}else if (v.getId() == MResource.getIdByName(activity, "id","btn_invite")) {
			viewPager.setCurrentItem(2);
			likeButton.setBackgroundResource(MResource.getIdByName(activity, "drawable","like_gift_normal"));
			shareButton.setBackgroundResource(MResource.getIdByName(activity, "drawable","share_gift_normal"));
			inviteButton.setBackgroundResource(MResource.getIdByName(activity, "drawable","invite_gift_click"));
		}else if(v.getId() == MResource.getIdByName(activity, "id", "btn_cancel")){
			dialog.dismiss();
		}
	}
	/**
	 * Each saved flag is compared with the string "1". isLiked defaults to "1", so the like badge
	 * shows until another value is stored. fbshare and fbinvite default to "0", so their badges
	 * stay hidden by default.
	 */
	private void updateIcons(){

		if (PrefsUtil.getString(activity, "isLiked", "1").equals("1")) {
			likeIcon.setVisibility(View.VISIBLE);
		}else {
			likeIcon.setVisibility(View.GONE);
		}
		
		if (PrefsUtil.getString(activity, "fbshare", "0").equals("1")) {
			shareIcon.setVisibility(View.VISIBLE);
		}else {
			shareIcon.setVisibility(View.GONE);
		}
		
		if (PrefsUtil.getString(activity, "fbinvite", "0").equals("1")) {
			inviteIcon.setVisibility(View.VISIBLE);
		}else {
			inviteIcon.setVisibility(View.GONE);
		}

	}
	
	/**
	 * This posts a form with the client credentials and player identifiers to the base URL plus
	 * giftPath. A failed call does nothing and leaves the badges as they were.
	 */
	private void requestGiftInfo() {
		Map<String, String>map = new HashMap<String, String>();
		map.put("Client_id", AppConfig.getInstance(activity).clientId);
		map.put("Client_secret", AppConfig.getInstance(activity).clientSecret);
		map.put("uid", uid);
		map.put("serverid", serverId);
		map.put("roleid", roleId);
		map.put("Ctext", ctext);
		
		HttpUtil.post(AppConfig.getInstance(activity).getBaseUrl() + AppConfig.getInstance(activity).giftPath, map, new HttpCallback() {

			@Override
			public void onResponse(String rsp, int id) {
				handleResponse(rsp);
			}
			
			@Override
			public void onFailure(Call call, Exception exc, int id) {
				
			}
		});
	}
	
	/**
	 * This method only ever shows badges and never hides them. Status "0", or any status other
	 * than "1" or "2", leaves them untouched, and "1" and "2" apply the same rules. For example,
	 * {"Status":"2","Invite":"3","Share":"1"} shows the invite badge, skips share, and shows like
	 * if isLiked is unset or "1".
	 */
	private void handleResponse(String rsp){
		// A null or empty body is ignored before any parsing.
		if (TextUtils.isEmpty(rsp)) 
			return;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(rsp);
			// optString gives an empty string for a missing key, so absent fields fail every check
			// below.
			String status = jsonObject.optString("Status");
			String invite = jsonObject.optString("Invite");
			String share = jsonObject.optString("Share");
			
			if ("0".equals(status)) {
				return ;
			}
			
			
			if ("1".equals(status)) {
					// Invite counts as new for the values "2" and "3"; share counts only for "2".
					if (!TextUtils.isEmpty(invite)&&(invite.equals("2")||invite.equals("3"))){
						inviteIcon.setVisibility(View.VISIBLE);
					}
							
					if (!TextUtils.isEmpty(share)&&share.equals("2")) {
						shareIcon.setVisibility(View.VISIBLE);
					}
					
					if (PrefsUtil.getString(activity, "isLiked", "1").equals("1")) {
						likeIcon.setVisibility(View.VISIBLE);
					}
					
			} else if ("2".equals(status)) {
				
				if (!TextUtils.isEmpty(invite)&&(invite.equals("2")||invite.equals("3"))){
					inviteIcon.setVisibility(View.VISIBLE);
				}
				
				if (!TextUtils.isEmpty(share)&&share.equals("2")) {
					shareIcon.setVisibility(View.VISIBLE);
				}
				
				if (PrefsUtil.getString(activity, "isLiked", "1").equals("1")) {
					likeIcon.setVisibility(View.VISIBLE);
				}
				
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
