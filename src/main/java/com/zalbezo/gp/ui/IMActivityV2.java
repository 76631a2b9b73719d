/*
 * Builds an IMDialog from the "serverid", "roleid", "sdkuid" and "token" extras of the starting
 * intent and finishes itself when the dialog's listener reports onClose or onLittle. Image-pick
 * results that come back to this activity are passed on to the dialog.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalbezo.gp.listener.OnIMCallListener;

/**
 * Hosts the IM page that ServerApi.openIMActivity starts with the IM token; finishes when the
 * page closes.
 */
public class IMActivityV2 extends Activity {

	private IMDialog imDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// An extra missing from the intent reaches IMDialog as null. The listener below is this
		// activity's only tie to the dialog's lifetime.
		imDialog = new IMDialog(this, intent.getStringExtra("serverid"), intent.getStringExtra("roleid"),
				intent.getStringExtra("sdkuid"), intent.getStringExtra("token"), "", new OnIMCallListener() {
					@Override
					public void onStart() {

					}

					@Override
					public void onClose() {
						finish();
					}

					@Override
					public void onLittle() {
						finish();
					}
				});
	}

	/**
	 * The page's image pick comes back here, since IMDialog starts it from this activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result is passed on, with requestCode unchanged, so the dialog can
		// tell which of its requests is being answered.
		if (resultCode == Activity.RESULT_OK) {
			imDialog.handleActivityResult(requestCode, resultCode, data);
		}
		// A cancelled pick still answers the page, so it can ask again.
		if (resultCode == Activity.RESULT_CANCELED) {
			IMDialog.resetCallbacks();
		}
	}
}
