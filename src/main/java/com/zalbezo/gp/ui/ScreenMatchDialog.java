/*
 * Shows a full-screen, non-cancelable notice on construction. When its underlined confirm text is
 * tapped, it closes and calls the DoneListener's onDone.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalbezo.gp.listener.DoneListener;
import com.zalbezo.gp.utils.MResource;

public class ScreenMatchDialog implements OnClickListener {
    private Dialog dialog;
    private Activity activity;
    private TextView confirm;
    private DoneListener callback;

    public ScreenMatchDialog(Activity activity, DoneListener doneListener) {
        this.activity = activity;
        // doneListener must be non-null, because the confirm tap calls it without a check.
        callback = doneListener;
        showDialog();
    }

    public void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity,
            "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout",
            "dialog_screen_match_layout"));
        dialog.setCancelable(false);
        this.confirm = dialog.findViewById(MResource.getIdByName(activity, "id",
            "match_confirm_tv"));
        // Underlines the confirm text. Paint.setFlags replaces every other paint flag with this
        // single one.
        confirm.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        confirm.setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == MResource.getIdByName(activity, "id", "match_confirm_tv")) {
            // The dialog closes first and onDone runs after, so the listener sees it already
            // dismissed.
            dialog.dismiss();
            callback.onDone();
        }
    }
}
