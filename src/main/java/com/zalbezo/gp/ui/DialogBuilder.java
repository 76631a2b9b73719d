/*
 * Holds dialog settings in fields and turns them into one AlertDialog at a time. Setters only
 * record values, show() reads them all, and dismiss() closes whatever show() last produced.
 */
package com.zalbezo.gp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A title, a message and up to two buttons in an AlertDialog. The button listeners replace the
 * AlertDialog's own click handling, so a click closes the dialog only if the listener calls
 * dismiss(). Every show() builds the dialog anew from the current settings, so one builder can be
 * reconfigured and shown again.
 */
public class DialogBuilder {
    private final Context context;
    /**
     * The dialog from the latest show(); null until the first show.
     */
    private AlertDialog dialog;
    private String title, message, positiveText, negativeText;
    private View.OnClickListener positiveListener, negativeListener;
    /**
     * True by default, so back and outside taps close the dialog unless changed.
     */
    private boolean cancelable = true;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * A null listener, once set on the shown button, leaves a button that does nothing when
     * clicked.
     */
    public DialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public DialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public void show() {
        // A dialog still showing from an earlier show() is replaced, not stacked.
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        // Added with no listener only so that the button exists; the real listener goes on after
        // show().
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, null);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, null);
        }
        // builder.show() creates and displays the dialog in one step.
        dialog = builder.show();
        // The buttons exist only once the dialog is shown.
        if (positiveText != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        }
        if (negativeText != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeListener);
        }
    }

    public void dismiss() {
        // Safe to call before any show() or after the dialog has already closed; both cases do
        // nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
