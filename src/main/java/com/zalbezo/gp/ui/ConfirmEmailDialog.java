/*
 * Shows a full-screen confirmation dialog as soon as it is constructed, and reports only a
 * positive answer. The constructor stores the activity and callback, then showDialog builds the
 * window and attaches both underlined buttons to onClick. Either button dismisses the dialog, and
 * only the positive one calls the callback.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalbezo.gp.listener.ActionCallback;
import com.zalbezo.gp.utils.MResource;

public class ConfirmEmailDialog implements View.OnClickListener {
	private TextView positiveButton, cancelButton;
	private Dialog dialog;

	private Activity activity;
	private ActionCallback listener;

	public ConfirmEmailDialog(Activity activity, ActionCallback listener) {
		this.activity = activity;
		this.listener = listener;
		showDialog();
	}

	public void showDialog() {
		dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
		dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_confirm_email_layout"));
		// Back presses and outside touches do not close the dialog, so the user must pick one of
		// the two buttons.
		dialog.setCancelable(false);
		positiveButton = dialog.findViewById(MResource.getIdByName(activity, "id", "positiveButton"));
		cancelButton = dialog.findViewById(MResource.getIdByName(activity, "id", "cancelButton"));
		positiveButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		cancelButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		positiveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// IDs are resolved by name at click time, the same lookups showDialog used. Cancel only
		// closes the dialog, so the callback never runs and the caller's flow simply stops here.
		if (v.getId() == MResource.getIdByName(activity, "id", "cancelButton")) {
			dialog.dismiss();
		}
		else if (v.getId() == MResource.getIdByName(activity, "id", "positiveButton")) {
			dialog.dismiss();
			listener.onAction();
		}
	}

}
