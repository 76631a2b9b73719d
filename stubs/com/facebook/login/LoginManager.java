// Stand-in for the Facebook SDK (not the real one): starts the login screen with
// startActivityForResult(ACTION_LOGIN, REQUEST_CODE_LOGIN) and reads its result through the
// CallbackManager. RESULT_OK with EXTRA_ACCESS_TOKEN and EXTRA_USER_ID is a success (and the
// new current AccessToken, expiring at the optional EXTRA_EXPIRES_AT epoch millis, else never);
// RESULT_OK without them is an error; any other result code is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE_LOGIN = 64601;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.EXTRA_PERMISSIONS";
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.EXTRA_ACCESS_TOKEN";
    public static final String EXTRA_USER_ID = "com.facebook.login.EXTRA_USER_ID";
    public static final String EXTRA_EXPIRES_AT = "com.facebook.login.EXTRA_EXPIRES_AT";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE_LOGIN, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
            String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
            if (token == null || userId == null) {
                callback.onError(new FacebookException("Login result has no access token or user id"));
                return;
            }
            AccessToken accessToken = new AccessToken(token, userId,
                    data.getLongExtra(EXTRA_EXPIRES_AT, Long.MAX_VALUE));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        });
    }

    public void logOut() {
        // Only clears the in-memory token; the real logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }
}
