/*
 * Wraps the Facebook SDK's login, link sharing and game request dialogs behind one lazily created
 * singleton. Each SDK callback becomes a call on a small listener interface, with errors passed on
 * as strings. All three flows register against the one static CallbackManager that init creates,
 * so init must run before them. The hosting activity must also forward its onActivityResult to
 * handleActivityResult, or no listener ever fires.
 */
package com.zalbezo.gp.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalbezo.gp.utils.LogUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

public class FacebookManager {
    private static FacebookManager instance;
    public static CallbackManager callbackManager;
    /**
     * Double-checked locking: the unlocked test skips the lock once the instance exists, and the
     * second test inside the lock stops two threads that both saw null from each creating one.
     */
    public static FacebookManager getInstance() {
        if (instance == null) {
            synchronized (FacebookManager.class) {
                if (instance == null) {
                    instance = new FacebookManager();
                }
            }
        }
        return instance;
    }
    private FacebookManager() {
    }

    public void init(Context context){
        FacebookSdk.isInitialized();
        // Replaced on every call, so callbacks registered before a second init stay on the old
        // manager, which handleActivityResult no longer feeds.
        callbackManager = CallbackManager.Factory.create();
    }

    public void showGameRequestDialog(Activity activity, String msg, GameRequestListener listener){
        GameRequestDialog requestDialog = new GameRequestDialog(activity);
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                listener.onSuccess(result.getRequestId(),result.getRequestRecipients());
            }
            @Override
            public void onCancel() {
                listener.onCancel();
            }
            @Override
            public void onError(FacebookException e) {
                listener.onError(e.toString());
            }
        });
        // The message is percent-decoded first, so a caller may pass it URL-encoded:
        // "Join%20me+now" becomes "Join me now".
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(URLDecoder.decode(msg))
                .build();
        requestDialog.show(content);
    }


    public void showShareDialog(Activity activity,String url, ShareListener listener){
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // A success without a result object reaches the listener as an error with the text
                // "error".
                if(result != null){
                    listener.onSuccess();
                }else {
                    listener.onError("error");
                }
            }
            @Override
            public void onCancel() {
                listener.onCancel();
            }
            @Override
            public void onError(FacebookException error) {
                listener.onError(error.toString());
            }
        });
        // When the SDK reports that the link dialog cannot be shown, nothing is displayed and no
        // listener method is called.
        boolean canShow = ShareDialog.canShow(ShareLinkContent.class);
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url)) .build();
        if (canShow) {
            shareDialog.show(content);
        }
    }

    public AccessToken getAccessToken(){
        return AccessToken.getCurrentAccessToken();
    }
    public void login(Activity activity,LoginListener listener){
        // Asks for the email and public_profile read permissions; the outcome arrives later
        // through handleActivityResult, which hands it to the callback registered just below.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                listener.onSuccess();
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onError(FacebookException error) {
                // A failed login also logs out of Facebook before the error text is passed on.
                LoginManager.getInstance().logOut();
                listener.onError(error.toString());
            }
        });
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("facebook requestCode"+requestCode+ "resultCode"+resultCode);
        try {
            // Null until init has run, so earlier results are ignored; any exception from the
            // dispatch is caught and dropped and never reaches the caller.
            if(callbackManager != null)
                callbackManager.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){
        }
    }

    /**
     * Receives the request id and recipient ids of a sent game request, a cancel, or the error
     * text.
     */
    public interface GameRequestListener {
        void onSuccess(String requestId, List<String> recipients);
        void onCancel();
        void onError(String error);
    }
    public interface LoginListener{
        void onSuccess();
        void onCancel();
        void onError(String errorMsg);
    }
    public interface ShareListener{
        void onSuccess();
        void onCancel();
        void onError(String errorMsg);
    }
}
