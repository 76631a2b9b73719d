/*
 * Inflates the invite panel into this LinearLayout. A tap on its button, after ClickGuard, asks
 * FacebookManager to show a game request dialog carrying a message taken from resources. The
 * listener then writes the outcome into the result text: the recipient count on success, a
 * cancelled note, or the error text.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbezo.gp.facebook.FacebookManager;
import com.zalbezo.gp.utils.ClickGuard;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

import java.util.List;

/**
 * Invite-gift panel: sends a Facebook game request to the player's friends and shows how it went.
 */
public class UIInviteLayout extends LinearLayout implements View.OnClickListener {

	private Activity activity;
	private Button inviteButton;
	private TextView resultText;

	/**
	 * Same arguments as the other gift panels; the request needs none of the ids, and width is not
	 * read, as in UIShareLayout.
	 */
	public UIInviteLayout(Activity activity, String serverId, String roleId, String userId, String text, int width) {
		super(activity);
		this.activity = activity;
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflating with a null parent drops the layout root's own params, so the WRAP_CONTENT
		// params passed to addView decide its size.
		View rootView = inflater.inflate(MResource.getIdByName(activity, "layout", "layout_invite_gift"), null);
		addView(rootView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// findViewById on this layout searches the root just added, so these lookups work only
		// after addView.
		inviteButton = findViewById(MResource.getIdByName(activity, "id", "btn_invite_friends"));
		resultText = findViewById(MResource.getIdByName(activity, "id", "txt_invite_result"));
		inviteButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == MResource.getIdByName(activity, "id", "btn_invite_friends")) {
			// A second tap on the same button within a second is dropped, so one tap opens one
			// request dialog.
			if (ClickGuard.isFastClick(v.getId())) return;
			sendRequest();
		}
	}

	private void sendRequest() {
		// The message resource is already URL-encoded, as showGameRequestDialog expects.
		String msg = activity.getString(MResource.getIdByName(activity, "string", "invite_gift_message"));
		FacebookManager.getInstance().showGameRequestDialog(activity, msg, new FacebookManager.GameRequestListener() {
			@Override
			public void onSuccess(String requestId, List<String> recipients) {
				LogUtil.d("game request " + requestId + " to " + recipients);
				// invite_gift_sent is a format string whose placeholder takes the recipient count.
				// For example, three chosen friends put 3 into the text.
				resultText.setText(activity.getString(MResource.getIdByName(activity, "string", "invite_gift_sent"), recipients.size()));
			}

			@Override
			public void onCancel() {
				// The int overload of setText loads the cancelled message from resources.
				resultText.setText(MResource.getIdByName(activity, "string", "invite_gift_cancelled"));
			}

			@Override
			public void onError(String error) {
				// The error text from FacebookManager fills the failure string's placeholder.
				resultText.setText(activity.getString(MResource.getIdByName(activity, "string", "invite_gift_failed"), error));
			}
		});
	}
}
