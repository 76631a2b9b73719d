/*
 * Wraps an AlertDialog with two buttons that forward to an OnSelectListener; the permission code
 * uses it both for the rationale and for the after-refusal prompt.
 */
package com.zalbezo.gp.permission;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with a choice of two buttons; it can't be dismissed without choosing, so the
 * listener always hears the answer.
 */
public class SelectionDialog {
    /**
     * Built once in the constructor; show() only displays it, so constructing a SelectionDialog
     * alone shows nothing.
     */
    private final AlertDialog dialog;

    public interface OnSelectListener {
        void onConfirm();

        void onCancel();
    }

    public SelectionDialog(Context context, String message, String confirmText, String cancelText,
                           final OnSelectListener listener) {
        // Each button closes the dialog by AlertDialog's default handling and then calls the
        // listener; back and outside taps do nothing because the dialog is not cancelable.
        dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
