/*
 * Sends an image to the system chooser as an ACTION_SEND intent that grants read permission on its
 * URI. A path or a file URI is first rewritten into a content URI under the package's
 * ".fileprovider" authority, so the receiving app reads the image through the provider rather than
 * the file system.
 */
package com.zalbezo.gp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ShareHelper {
    /**
     * Opens the system share sheet for the image; path is a file path or a URI string, such as
     * EyouSDK.screenshot returns. A file in the app's files directory goes out as the FileProvider's
     * content URI (authority and "files" path as the manifest and res/xml/file_paths.xml declare).
     */
    public static void shareImage(Context context, String path) {
        // Only a leading slash marks a file path; a content URI string is parsed and passed on
        // unchanged.
        Uri uri = path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
        if ("file".equals(uri.getScheme())) {
            uri = new Uri.Builder().scheme("content").authority(context.getPackageName() + ".fileprovider")
                    .appendPath("files").appendPath(new File(uri.getPath()).getName()).build();
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, null);
        // NEW_TASK lets a non-activity context, such as the application, start the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
