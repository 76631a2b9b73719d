/*
 * Shows a full-screen, non-cancelable notice as soon as it is constructed, and closes it only when
 * its positive button is tapped.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbezo.gp.utils.MResource;

public class EmailSendTipsDialog implements OnClickListener {
    private Activity activity;
    private Dialog dialog;
    private LinearLayout positiveButton;
    private TextView positiveTextView;

    public EmailSendTipsDialog(Activity activity) {
        this.activity = activity;
        showDialog();
    }

    public void showDialog() {
        // The full-screen style, open/close animation and layout are each resolved by name through
        // MResource.
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity,
            "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout",
            "dialog_email_send_tips_layout"));
        dialog.setCancelable(false);

        positiveButton = dialog.findViewById(MResource.getIdByName(activity,
            "id", "positiveButton"));
        positiveTextView = dialog.findViewById(MResource.getIdByName(activity, "id",
            "positive_tv"));

        // Draws the button label underlined. Paint.setFlags replaces the paint's whole flag set
        // with this single flag.
        positiveTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        positiveButton.setOnClickListener(this);

        dialog.show();
    }

    @Override
    public void onClick(View v) {

        // The id is looked up by name on each click and compared; a click from any other view
        // leaves the dialog open.
        if (v.getId() == MResource.getIdByName(activity, "id", "positiveButton")) {
            dialog.dismiss();
        }

    }
}
