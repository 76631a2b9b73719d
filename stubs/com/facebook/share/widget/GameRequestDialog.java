// Stand-in for the Facebook SDK (not the real one): starts the game request screen with
// startActivityForResult(ACTION_GAME_REQUEST with EXTRA_MESSAGE, REQUEST_CODE_GAME_REQUEST)
// and reads its result through the CallbackManager. RESULT_OK with EXTRA_REQUEST_ID is a
// success (recipients from the EXTRA_REQUEST_RECIPIENTS string list, empty if absent),
// RESULT_OK without it an error, any other result code a cancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the request to whatever activity answers this custom action, where the real dialog goes
 * through the Facebook app or a web dialog; the result only arrives once the host routes
 * onActivityResult to the CallbackManager.
 */
public class GameRequestDialog {
    public static final int REQUEST_CODE_GAME_REQUEST = 64603;
    public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";
    public static final String EXTRA_MESSAGE = "com.facebook.share.EXTRA_MESSAGE";
    public static final String EXTRA_REQUEST_ID = "com.facebook.share.EXTRA_REQUEST_ID";
    public static final String EXTRA_REQUEST_RECIPIENTS = "com.facebook.share.EXTRA_REQUEST_RECIPIENTS";

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE_GAME_REQUEST, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            // A RESULT_OK with a null Intent ends in onError, the same as a missing id.
            String requestId = data == null ? null : data.getStringExtra(EXTRA_REQUEST_ID);
            if (requestId == null) {
                callback.onError(new FacebookException("Game request result has no request id"));
                return;
            }
            List<String> recipients = data.getStringArrayListExtra(EXTRA_REQUEST_RECIPIENTS);
            callback.onSuccess(new Result(requestId,
                    recipients == null ? new ArrayList<>() : recipients));
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(ACTION_GAME_REQUEST).putExtra(EXTRA_MESSAGE, content.getMessage());
        activity.startActivityForResult(intent, REQUEST_CODE_GAME_REQUEST);
    }

    public static class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        private Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
