// Stand-in for the Facebook SDK (not the real one): starts the share screen with
// startActivityForResult(ACTION_SHARE with the link as data, REQUEST_CODE_SHARE) and reads its
// result through the CallbackManager. RESULT_OK with EXTRA_POST_ID is a success, RESULT_OK
// without it an error, any other result code a cancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final int REQUEST_CODE_SHARE = 64602;
    public static final String ACTION_SHARE = "com.facebook.share.SHARE";
    public static final String EXTRA_POST_ID = "com.facebook.share.EXTRA_POST_ID";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Link sharing is always available in the stand-in. */
    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE_SHARE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            String postId = data == null ? null : data.getStringExtra(EXTRA_POST_ID);
            if (postId == null) {
                callback.onError(new FacebookException("Share result has no post id"));
                return;
            }
            callback.onSuccess(new Sharer.Result(postId));
        });
    }

    public void show(ShareLinkContent content) {
        activity.startActivityForResult(new Intent(ACTION_SHARE, content.getContentUrl()),
                REQUEST_CODE_SHARE);
    }
}
