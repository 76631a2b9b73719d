/*
 * Shows a full-screen login chooser with Google, Facebook and a third account option, and sends
 * each choice to its own sign-in flow. The constructor stores the listener and activity in static
 * fields, marks in preferences that the main dialog appeared, builds and shows the views, then
 * records analytics and reads the game id and secret. When a Google or Facebook login succeeds,
 * onLoginSuccess records analytics, the login type and a device-info upload. The dialog is then
 * dismissed and the listener receives the uid. The third option hides this dialog, opens
 * EyouLoginDialog and passes a ResultCallback that shows the chooser again. Back opens an exit
 * prompt whose confirm button ends the process.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.facebook.FacebookManager;
import com.zalbezo.gp.floats.FloatLayoutManager;
import com.zalbezo.gp.google.GoogleServices;
import com.zalbezo.gp.listener.FacebookLoginListener;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.listener.UpdateListener;
import com.zalbezo.gp.model.FacebookProfile;
import com.zalbezo.gp.utils.AnalyticsTracker;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.json.JSONObject;

public class LoginDialog implements View.OnClickListener {
    /**
     * Static, so every LoginDialog shares one dialog, listener and activity, and each new instance
     * replaces them.
     */
    private static Dialog loginDialog;
    private static OnLoginListener loginListener = null;
    private static Activity activity;
    private LinearLayout googleButton;
    private LinearLayout eyouButton;

    public boolean showOnResume;
    /**
     * Static flag set while the third-option login is open. It changes what the back key does, as
     * shown in keyListener.
     */
    public static boolean eyouLoginActive;
    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // A back press with no repeat opens the exit prompt, unless the third-option flag is
            // set; then the press only clears the flag. The key is never consumed, and the dialog
            // is not cancelable, so back alone does not close it.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (!eyouLoginActive) {
                    showExitDialog();
                    return false;
                } else {
                    eyouLoginActive = false;
                }
            }
            return false;
        }
    };
    private DialogBuilder exitDialog, errorDialog;
    private LinearLayout facebookButton;
    private String gameId, clientSecret;
    private ProgressWheel progressWheel;
    boolean loggedIn = false;

    public void setShowOnResume(boolean showOnResume) {
        this.showOnResume = showOnResume;
    }

    /**
     * This constructor assigns the static activity field, even though it writes this.activity.
     */
    public LoginDialog(Activity activity, OnLoginListener listener, GoogleSignInClient googleSignInClient) {
        loginListener = listener;
        this.activity = activity;
        // With a null listener nothing is built, so no dialog appears and the preference flag is
        // not written.
        if (listener == null) {
            LogUtil.d("mOnLoginListener 监听失败");
            return;
        }
        // 标记已弹出登录主界面
        PrefsUtil.put(activity, "isLoginMainDialog", "1");
        // initViews runs before initSdk, so gameId and clientSecret stay null until initSdk has
        // read them from AppConfig.
        initViews();
        initSdk();

    }

    public void initSdk() {
        AnalyticsTracker.getInstance().trackEvent(activity, "sdk_show_completed");
        gameId = AppConfig.getInstance(activity).gameId;
        clientSecret = AppConfig.getInstance(activity).clientSecret;
        LogUtil.d("GAME_ID:" + gameId);
        // Starts the local-currency fetch for this game as soon as the chooser is shown.
        ServerApi.getInstance().fetchLocalCurrency(activity, gameId);

    }


    public void initViews() {
        loginDialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        loginDialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        loginDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );

        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_login_main_v2"));

        // Not cancelable, so back and outside taps do not dismiss the chooser; back goes to
        // keyListener instead.
        loginDialog.setCancelable(false);

        // 全屏沉浸模式，4.4以下使用低调模式
        int newUiOptions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        loginDialog.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        // Built once here; showExitDialog reconfigures this same builder on each back press.
        exitDialog = new DialogBuilder(activity);
        /**
         * 选择登录页面
         */
        progressWheel = loginDialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));


        googleButton = loginDialog.findViewById(MResource.getIdByName(activity, "id", "google_select_layout"));
        facebookButton = loginDialog.findViewById(MResource.getIdByName(activity, "id", "fb_select_layout"));
        eyouButton = loginDialog.findViewById(MResource.getIdByName(activity, "id", "eyou_select_layout"));

        loginDialog.setOnKeyListener(keyListener);
        googleButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        eyouButton.setOnClickListener(this);

        // showOnResume is still false while the constructor runs, and setShowOnResume can only be
        // called afterwards, so construction always shows the dialog here.
        if (!showOnResume) {
            showDialog();
        }
    }

    @Override
    public void onClick(View view) {
        // Buttons are matched by resolving the same id names used to find them in initViews.
        if (view.getId() == MResource.getIdByName(activity, "id", "fb_select_layout")) {
            LogUtil.d("facebook  login ---------------");
            startFacebookLogin();
        } else if (view.getId() == MResource.getIdByName(activity, "id", "google_select_layout")) {
            loginWithGoogle();
        } else if (view.getId() == MResource.getIdByName(activity, "id", "eyou_select_layout")) {
            // The chooser is hidden while the third-option dialog is open; the ResultCallback
            // shows it again when onDone runs.
            dismissDialog();
            eyouLoginActive = true;
            new EyouLoginDialog(activity, loginListener, new ResultCallback() {
                @Override
                public void onDone() {
                    showDialog();
                }
            });
            // The floating layout is reset with hide and then showDefault, but only if the
            // activity is not finishing and the isShowFloat preference is "1".
            if (!activity.isFinishing() && FloatLayoutManager.getInstance(activity) != null && PrefsUtil.get(activity, "isShowFloat", "0").equals("1")) {
                FloatLayoutManager.getInstance(activity).hide();
                FloatLayoutManager.getInstance(activity).showDefault();
            }
        }
    }

    /**
     * Google sign-in comes first; its id and email are then sent to the server login. The chooser
     * closes only after the server accepts.
     */
    public void loginWithGoogle() {
        GoogleServices.getInstance().signIn(activity, new GoogleServices.SignInCallback() {
            @Override
            public void onSignInSuccess(String googleId, String email) {

                ServerApi.getInstance().loginWithGoogle(activity, gameId, googleId, email, new UpdateListener() {
                    @Override
                    public void onUpdate(String uid, String newUser) {
                        onLoginSuccess(uid, newUser, "google");
                        PrefsUtil.put(activity, "isGoogleLogin", "1");
                        loginDialog.dismiss();
                        loginListener.onLoginSuccessful(uid);
                    }

                    @Override
                    public void onFailure(String msg) {
                        // A server failure reports the fixed code "401" to the listener, and the
                        // chooser stays as it is.
                        loginListener.onLoginFailed("401");
                    }
                });
            }

            @Override
            public void onSignInFailure(String msg) {
                // If Google sign-in itself fails, the chooser is shown again with a link_error
                // toast.
                loginDialog.show();
                Toast.makeText(activity, MResource.getIdByName(activity, "string", "link_error"), Toast.LENGTH_SHORT).show();
            }
        });
    }


    private void requestFacebookProfile() {
        // The isfbInfo preference defaults to true and is cleared before the request is sent, so
        // the profile request runs at most once per install, even if it fails.
        if ((boolean) PrefsUtil.get(activity, "isfbInfo", true)) {
            PrefsUtil.put(activity, "isfbInfo", false);
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                            // A null result, as from a failed Graph call, is skipped without an
                            // upload.
                            if (jsonObject != null) {

                                LogUtil.d("user========" + jsonObject);
                                sendFacebookUser(jsonObject);
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,first_name,last_name,link,email,gender,locale,timezone,verified,updated_time");
            request.setParameters(parameters);
            request.executeAsync();
        }


    }

    private void checkFacebookLogin() {
        // loggedIn depends only on whether a current Facebook access token exists.
        loggedIn = AccessToken.getCurrentAccessToken() != null;
        LogUtil.d("enableButtons" + loggedIn);
        if (loggedIn) {
            requestFacebookProfile();
        } else {
            // Without a token, only a network_error toast is shown, and no profile is requested.
            Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Blank or null credentials become empty strings before the device-info upload; onLoginSuccess
     * always passes empty ones.
     */
    private void submitEyouLogin(String username, String password, String uid) {
        if (ZalbeZoUtil.isNullOrEmpty(username)) {
            username = "";
        }
        if (ZalbeZoUtil.isNullOrEmpty(password)) {
            password = "";
        }
        ServerApi.getInstance().uploadDeviceInfo(activity, gameId, username, password, uid);
    }

    private void sendFacebookUser(JSONObject jsonObject) {
        FacebookProfile user = new FacebookProfile();
        user.setGameId(gameId);
        user.setClientSecret(clientSecret);
        // The id is copied unconditionally. Every other field is set only when it is present.
        user.setId(jsonObject.optString("id"));
        String value = jsonObject.optString("email");
        // optString returns an empty string for a missing key, and a JSON null can come back as
        // the text "null", so both are left unset.
        if (!"null".equals(value) && !TextUtils.isEmpty(value)) {
            user.setEmail(value);
        }
        value = jsonObject.optString("first_name");
        if (!"null".equals(value) && !TextUtils.isEmpty(value)) {
            user.setFirstName(value);
        }
        value = jsonObject.optString("gender");
        if (!"null".equals(value) && !TextUtils.isEmpty(value)) {
            user.setGender(value);
        }
        value = jsonObject.optString("last_name");
        if (!"null".equals(value) && !TextUtils.isEmpty(value)) {
            user.setLastName(value);
        }
        value = jsonObject.optString("link");
        if (!"null".equals(value) && !TextUtils.isEmpty(value)) {
            user.setLink(value);
        }
        value = jsonObject.optString("locale");
        if (!"null".equals(value) && !TextUtils.isEmpty(value)) {
            user.setLocale(value);
        }
        value = jsonObject.optString("name");
        if (!"null".equals(value) && !TextUtils.isEmpty(value)) {
            user.setName(value);
        }
        value = jsonObject.optString("timezone");
        if (!"null".equals(value) && !TextUtils.isEmpty(value)) {
            user.setTimezone(value);
        }
        value = jsonObject.optString("verified");
        if (!"null".equals(value) && !TextUtils.isEmpty(value)) {
            user.setVerified(value);
        }
        value = jsonObject.optString("updated_time");
        if (!"null".equals(value) && !TextUtils.isEmpty(value)) {
            user.setUpdatedTime(value);
        }

        LogUtil.d("facebook用户资料： " + user);
        ServerApi.getInstance().uploadFacebookProfile(activity, user);

    }


    public void dismissDialog() {
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
    }

    public void showDialog() {
        if (loginDialog != null) {
            loginDialog.show();
        }
    }

    /**
     * Server-side Facebook login for this game. Every path through it stops the progress wheel.
     */
    public void loginFacebookAccount() {
        ServerApi.getInstance().loginWithFacebook(activity, gameId, clientSecret, new FacebookLoginListener() {
            @Override
            public void onSuccess(String uid, String isNew) {
                onLoginSuccess(uid, isNew, "facebook");
                PrefsUtil.put(activity, "isFacebookLogin", "1");
                hideProgress();//关闭滚轮
                dismissDialog();
                loginListener.onLoginSuccessful(uid);
            }

            @Override
            public void onFailure(String code, String msg) {
                // Code "250" shows the server message in a dialog with one OK button; any other
                // code only shows a toast containing the code.
                if (code.equals("250")) {
                    errorDialog = new DialogBuilder(activity).setMessage(msg)
                            .setPositiveButton(activity.getString(MResource.getIdByName(activity, "string", "float_setting_ok")),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            errorDialog.dismiss();
                                        }
                                    });
                    errorDialog.show();
                } else {
                    Toast.makeText(activity, "facebook error  " + code, Toast.LENGTH_SHORT).show();
                }
                hideProgress();//关闭滚轮
                // The chooser is shown again only when showOnResume is set.
                showIfPending();
                // Logging out of Facebook clears the token, so the next attempt goes through the
                // full Facebook login again.
                LoginManager.getInstance().logOut();
            }
        });

    }


    public void startFacebookLogin() {

        // An existing, unexpired token skips the Facebook login screen and goes straight to the
        // server login.
        if (FacebookManager.getInstance().getAccessToken() != null && !FacebookManager.getInstance().getAccessToken().isExpired()) {
            showProgress();
            loginFacebookAccount();
        } else {
            LogUtil.d("logInWithReadPermissions");
            FacebookManager.getInstance().login(activity, new FacebookManager.LoginListener() {
                @Override
                public void onSuccess() {
                    // After a fresh Facebook login, the one-time profile upload and the server
                    // login both start from here.
                    showProgress();
                    checkFacebookLogin();
                    loginFacebookAccount();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(activity, "facebook error", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                }
            });
        }

    }

    /**
     * The null guard covers a layout without a progress_wheel view.
     */
    private void showProgress() {
        if (progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.spin();
        }


    }

    private void hideProgress() {
        if (progressWheel != null) {
            progressWheel.stopSpinning();
            progressWheel.setVisibility(View.GONE);
        }


    }


    public void onLoginSuccess(String uid, String newUser, String loginType) {
        // Only "0" and "1" are tracked, both in the same way; any other value skips analytics but
        // still saves the login type.
        if ("0".equals(newUser)) {
            AnalyticsTracker.getInstance().trackLogin(activity, uid, loginType);
        } else if ("1".equals(newUser)) {
            AnalyticsTracker.getInstance().trackLogin(activity, uid, loginType);
        }
        PrefsUtil.put(activity, "loginType", loginType);
        submitEyouLogin("", "", uid);
    }

    public void showIfPending() {
        // Shows the dialog only when showOnResume has been set and the dialog exists.
        if (showOnResume && loginDialog != null) {
            loginDialog.show();
        }
    }

    private void showExitDialog() {
        if (exitDialog != null) {
            exitDialog
                    .setCancelable(true)
                    .setTitle(activity.getString(MResource.getIdByName(activity, "string", "exit_tip")))
                    .setMessage(activity.getString(MResource.getIdByName(activity, "string", "exit_message")))
                    .setPositiveButton(activity.getString(MResource.getIdByName(activity, "string", "exit_positive_button")), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                        }
                    })
                    .setNegativeButton(activity.getString(MResource.getIdByName(activity, "string", "exit_negative_button")), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                            loginDialog.dismiss();
                            // The negative button dismisses both dialogs and then kills this app's
                            // own process.
                            Process.killProcess(Process.myPid());
                        }
                    });
            exitDialog.show();
        }
    }


}
