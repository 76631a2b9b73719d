/*
 * Shows a cancelable dialog with the given text, falling back to the has_no_share_event string
 * when the text is null or empty. The dialog is dismissed from its own close button.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalbezo.gp.utils.MResource;

/**
 * Shows the share event's explanation; text is null or empty before the event has arrived.
 */
public class ShareDirectionDialog implements OnClickListener {
	private Activity activity;
	private Dialog dialog;

	public ShareDirectionDialog(Activity activity, String text) {
		this.activity = activity;
		dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
		dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_share_direction"));
		// Back and a tap outside close the dialog too, besides the close button.
		dialog.setCancelable(true);

		TextView directionText = dialog.findViewById(MResource.getIdByName(activity, "id", "txt_share_direction"));
		Button closeButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_share_direction_close"));
		if (TextUtils.isEmpty(text)) {
			// The int overload of setText loads this string resource, so the fallback follows the
			// app's resources.
			directionText.setText(MResource.getIdByName(activity, "string", "has_no_share_event"));
		} else {
			directionText.setText(text);
		}
		closeButton.setOnClickListener(this);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		// The close button's id is looked up by name again and compared with the clicked view. The
		// close button is the only view this listener is set on.
		if (v.getId() == MResource.getIdByName(activity, "id", "btn_share_direction_close")) {
			dialog.dismiss();
		}
	}
}
