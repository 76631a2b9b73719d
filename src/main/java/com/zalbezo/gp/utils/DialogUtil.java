/*
 * Static helpers over AlertDialog and Toast. Every message path ends in the three-argument
 * showDialog, with a lone OK button, and resource names are turned into ids with MResource before
 * use.
 */
package com.zalbezo.gp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zalbezo.gp.listener.SuccessListener;

/**
 * Messages, tips and confirms. Tips and confirms name a string resource.
 */
public class DialogUtil {

    public static void showDialog(Activity activity, String message) {
        // A null title leaves the dialog without a title row.
        showDialog(activity, null, message);
    }

    public static void showDialog(Activity activity, int messageId) {
        // The id is loaded as text here, so the int overload also serves showTip.
        showDialog(activity, null, activity.getString(messageId));
    }

    public static void showDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showTip(Activity activity, String name) {
        // The name becomes a string id here, and the int overload loads its text.
        showDialog(activity, MResource.getIdByName(activity, "string", name));
    }

    /**
     * The tip, then the server's detail on the next line.
     */
    public static void showTipWithDetail(Activity activity, String name, String detail) {
        // The detail is appended as given; a null detail shows as the word "null".
        showDialog(activity, activity.getString(MResource.getIdByName(activity, "string", name)) + "\n" + detail);
    }

    /**
     * listener hears only the OK button; cancel just closes.
     */
    public static void showConfirmDialog(Activity activity, String name, final SuccessListener listener) {
        // listener must be non-null, because OK calls it directly. Cancel has a null listener, so
        // it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(MResource.getIdByName(activity, "string", name))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSuccess();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showToast(Context context, String message) {
        // Takes any Context, unlike the dialogs, which need an Activity.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
