/*
 * Inflates the like panel with its button disabled, then posts the player's ids, ctext and the
 * configured clientId and clientSecret to the base URL plus giftPath. handleResponse takes the
 * link from a status "1" or "2" reply and enables the button only when that link is non-empty. The
 * tap handler relies on that order, because likeLink stays null until such a reply arrives.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like-gift panel. It asks the server for the gift info, whose "Likelink" is the game's Facebook
 * page; the button opens that page and marks the like task done ("isLiked" "0").
 */
public class UILikeLayout extends LinearLayout implements View.OnClickListener {

	private Activity activity;
	private Button likeButton;
	private String likeLink;

	String userId, serverId, roleId;
	private String ctext;

	/**
	 * width is not read here, as in UIShareLayout.
	 */
	public UILikeLayout(Activity activity, String serverId, String roleId, String userId, String ctext, int width) {
		super(activity);
		this.activity = activity;
		this.serverId = serverId;
		this.roleId = roleId;
		this.userId = userId;
		this.ctext = ctext;
		initViews();
		requestLikeLink();
	}

	private void initViews() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View rootView = inflater.inflate(MResource.getIdByName(activity, "layout", "layout_like_gift"), null);
		addView(rootView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		likeButton = findViewById(MResource.getIdByName(activity, "id", "btn_like_page"));
		// Enabled once the server has given the page's link.
		likeButton.setEnabled(false);
		likeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == MResource.getIdByName(activity, "id", "btn_like_page")) {
			if (ClickGuard.isFastClick(v.getId())) return;
			// The tap can only happen once the button is enabled, which implies a non-empty link.
			// The preference is written right after the view intent is started, not after any like
			// is confirmed.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(likeLink)));
			PrefsUtil.putString(activity, "isLiked", "0");
		}
	}

	private void requestLikeLink() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Form keys keep their exact case. A null value, such as a null ctext, is sent by
		// HttpUtil.post as an empty field.
		map.put("Client_id", AppConfig.getInstance(activity).clientId);
		map.put("Client_secret", AppConfig.getInstance(activity).clientSecret);
		map.put("uid", userId);
		map.put("serverid", serverId);
		map.put("roleid", roleId);
		map.put("Ctext", ctext);

		// HttpUtil delivers the reply on the main thread, so handleResponse may change the button
		// directly.
		HttpUtil.post(AppConfig.getInstance(activity).getBaseUrl() + AppConfig.getInstance(activity).giftPath, map, new HttpCallback() {
			@Override
			public void onResponse(String rsp, int id) {
				LogUtil.d("like gift response:" + rsp);
				handleResponse(rsp);
			}

			@Override
			public void onFailure(Call call, Exception exc, int id) {
			}
		});
	}

	/**
	 * As in GiftDialog, status "1" and "2" carry the gift info and "0" is a refusal.
	 */
	private void handleResponse(String rsp) {
		// An empty reply (HttpUtil gives "" for a missing body) ends here, and the button stays
		// off.
		if (TextUtils.isEmpty(rsp))
			return;
		try {
			JSONObject jsonObject = new JSONObject(rsp);
			String status = jsonObject.optString("Status");
			if ("1".equals(status) || "2".equals(status)) {
				// optString gives "" when Likelink is absent, so the button is enabled only for a
				// link that was actually sent.
				likeLink = jsonObject.optString("Likelink");
				likeButton.setEnabled(!TextUtils.isEmpty(likeLink));
			}
		} catch (JSONException e) {
			// A reply that is not JSON is only printed, and the button keeps its current state.
			e.printStackTrace();
		}
	}
}
