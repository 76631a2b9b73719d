/*
 * UpdateDialogBuilder collects a message and optional button listeners. build then assembles an
 * UpdateDialog from the dialog_update_layout resource with the style named "Dialog". build does
 * not show the dialog, and neither button closes it by itself, so each listener receives the
 * dialog in order to dismiss or keep it.
 */
package com.zalbezo.gp.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalbezo.gp.utils.MResource;

/**
 * The "new version" prompt; build instances through UpdateDialogBuilder.
 */
public class UpdateDialog extends Dialog {

    /**
     * themeResId is a style resource id; build passes the one it finds by name.
     */
    public UpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class UpdateDialogBuilder {
        private Context context;
        private String message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public UpdateDialogBuilder(Context context) {
            this.context = context;
        }

        public UpdateDialogBuilder setMessage(String message) {
            // A null message leaves the message view empty, because setText(null) shows no text.
            this.message = message;
            return this;
        }

        public UpdateDialogBuilder setPositiveButton(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public UpdateDialogBuilder setNegativeButton(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /**
         * Without a negative listener the update is forced: no cancel button, and neither back
         * nor a tap outside closes the dialog.
         */
        public Dialog build() {
            // The builder's fields are read only here, so setters called before build all count,
            // and one builder can build several dialogs.
            final UpdateDialog dialog = new UpdateDialog(context, MResource.getIdByName(context, "style", "Dialog"));
            View contentView = LayoutInflater.from(context).inflate(
                    MResource.getIdByName(context, "layout", "dialog_update_layout"), null);
            ((TextView) contentView.findViewById(MResource.getIdByName(context, "id", "update_message"))).setText(message);
            TextView updateButton = contentView.findViewById(MResource.getIdByName(context, "id", "update_ok"));
            TextView cancelButton = contentView.findViewById(MResource.getIdByName(context, "id", "update_cancel"));

            // Without a positive listener the update button is still shown but does nothing when
            // tapped.
            if (positiveListener != null) {
                updateButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The listener gets the dialog and BUTTON_POSITIVE, the same arguments an
                        // AlertDialog button passes.
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
            if (negativeListener != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            } else {
                // GONE also frees the cancel button's space in the layout, not just its drawing.
                cancelButton.setVisibility(View.GONE);
                dialog.setCancelable(false);
            }
            dialog.setContentView(contentView);
            return dialog;
        }
    }
}
