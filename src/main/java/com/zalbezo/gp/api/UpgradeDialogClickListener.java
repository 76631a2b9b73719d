/*
 * Opens the upgrade target when the upgrade dialog's button is pressed. A value with an http or
 * https prefix opens as a web page; anything else is treated as a package id for the Play Store
 * app, with the Play Store web page as fallback.
 */
package com.zalbezo.gp.api;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.nostra13.universalimageloader.utils.L;

class UpgradeDialogClickListener implements DialogInterface.OnClickListener {
    final String url;
    final UpgradeCallback upgradeCallback;

    UpgradeDialogClickListener(UpgradeCallback upgradeCallback, String url) {
        this.upgradeCallback = upgradeCallback;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // For example, the value "com.x.game" takes the else branch and becomes a store details
        // link for that id.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            upgradeCallback.context.startActivity(intent);
        } else {
            Uri uri = Uri.parse("market://details?id=" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.android.vending");

            // startActivity throws when no app handles the store link, for example when the Play
            // Store app is missing. The browser page for the same id is then opened instead.
            try {
                upgradeCallback.context.startActivity(intent);
            } catch (Exception e) {
                L.w(e.getMessage(), e);
                upgradeCallback.context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + url)));
            }
        }
    }
}
