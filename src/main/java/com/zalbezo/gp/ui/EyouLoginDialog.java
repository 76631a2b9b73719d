/*
 * Login flow for username-and-password accounts, built from full-screen dialogs that this class
 * makes and listens to. A login sends the trimmed fields to ServerApi.loginWithPassword; on
 * success it records the login, uploads device info, tracks it, closes and passes the uid to
 * OnLoginListener. Registering hides the login dialog and, on success, fills in the new
 * credentials and logs in with them. Find-password opens a second dialog whose buttons also come
 * back to this onClick. Leaving by back calls only ResultCallback.onDone.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.listener.FindPasswordListener;
import com.zalbezo.gp.listener.InfoListener;
import com.zalbezo.gp.listener.OnLoginListener;
import com.zalbezo.gp.utils.AnalyticsTracker;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;
import com.zalbezo.gp.utils.ZalbeZoUtil;

/**
 * Account login with username and password, with links to register and to find a lost password.
 * Back closes it and calls the ResultCallback's onDone.
 */
public class EyouLoginDialog implements View.OnClickListener {
    private Activity activity;
    private OnLoginListener loginListener;
    private ResultCallback resultCallback;
    /**
     * findDialog is replaced each time the find-password dialog opens; its buttons act on the
     * current one.
     */
    private Dialog dialog, findDialog;
    private EditText usernameEdit, passwordEdit, findUsernameEdit, findEmailEdit;
    private ProgressWheel progressWheel;
    /**
     * Read once from AppConfig when the dialog is made and used by every login attempt.
     */
    private String gameId, clientSecret;

    public EyouLoginDialog(Activity activity, OnLoginListener listener, ResultCallback callback) {
        this.activity = activity;
        this.loginListener = listener;
        this.resultCallback = callback;
        gameId = AppConfig.getInstance(activity).gameId;
        clientSecret = AppConfig.getInstance(activity).clientSecret;
        showDialog();
    }

    /**
     * Every dialog made here ignores back by default; the login dialog handles back itself through
     * a key listener.
     */
    private Dialog createDialog(String layout) {
        Dialog d = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        d.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        d.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(MResource.getIdByName(activity, "layout", layout));
        d.setCancelable(false);
        return d;
    }

    public void showDialog() {
        dialog = createDialog("dialog_eyou_login_layout");
        progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));
        usernameEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_login_username"));
        passwordEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_login_psw"));
        // The last account that logged in here (ServerApi.uploadDeviceInfo keeps it).
        String savedName = PrefsUtil.getString(activity, "username", "");
        if (!ZalbeZoUtil.isNullOrEmpty(savedName)) {
            usernameEdit.setText(savedName);
        }
        dialog.findViewById(MResource.getIdByName(activity, "id", "back_layout")).setOnClickListener(this);
        dialog.findViewById(MResource.getIdByName(activity, "id", "btn_login")).setOnClickListener(this);
        dialog.findViewById(MResource.getIdByName(activity, "id", "tv_register")).setOnClickListener(this);
        dialog.findViewById(MResource.getIdByName(activity, "id", "tv_find_password")).setOnClickListener(this);
        // Only the first ACTION_DOWN of a back press counts, so holding the key or its release
        // cannot call close twice.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    close();
                    // Returning true consumes the key so the default handling never sees it.
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Handles both dialogs' buttons, since the find-password buttons also register this class.
        if (id == MResource.getIdByName(activity, "id", "back_layout")) {
            close();
        } else if (id == MResource.getIdByName(activity, "id", "btn_login")) {
            login(usernameEdit.getText().toString().trim(), passwordEdit.getText().toString().trim());
        } else if (id == MResource.getIdByName(activity, "id", "tv_register")) {
            // Hidden, not destroyed, so its fields keep their text and onCancel can just show it
            // again.
            dialog.dismiss();
            new RegisterDialog(activity, new RegisterDialog.RegisterListener() {
                @Override
                public void onCancel() {
                    dialog.show();
                }

                @Override
                public void onRegisterSuccess(String username, String password, String uid) {
                    // Shown again so that a failed login leaves the player here to retry.
                    usernameEdit.setText(username);
                    passwordEdit.setText(password);
                    dialog.show();
                    // The trimmed check in login also applies to the values the register dialog
                    // returned.
                    login(username, password);
                }
            });
        } else if (id == MResource.getIdByName(activity, "id", "tv_find_password")) {
            showFindPasswordDialog();
        } else if (id == MResource.getIdByName(activity, "id", "btn_find_confirm")) {
            findPassword(findUsernameEdit.getText().toString().trim(), findEmailEdit.getText().toString().trim());
        } else if (id == MResource.getIdByName(activity, "id", "btn_find_cancel")) {
            findDialog.dismiss();
        }
    }

    /**
     * Calls only onDone; the login listener hears nothing when the player backs out.
     */
    private void close() {
        dialog.dismiss();
        resultCallback.onDone();
    }

    private void login(final String username, final String password) {
        // Callers pass trimmed text, so input of spaces only is rejected here.
        if (ZalbeZoUtil.isNullOrEmpty(username) || ZalbeZoUtil.isNullOrEmpty(password)) {
            Toast.makeText(activity, MResource.getIdByName(activity, "string", "content_can_not_be_empty"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Both callbacks hide the spinner, so it never stays spinning after an answer.
        showProgress();
        ServerApi.getInstance().loginWithPassword(activity, gameId, clientSecret, username, password, new InfoListener() {
            // loginWithPassword reports success through onError, with the uid.
            @Override
            public void onError(String uid) {
                hideProgress();
                LogUtil.d("eyou login uid:" + uid);
                // Records that this kind of login was used, as the string "1".
                PrefsUtil.put(activity, "isEyouLogin", "1");
                ServerApi.getInstance().uploadDeviceInfo(activity, gameId, username, password, uid);
                AnalyticsTracker.getInstance().trackLogin(activity, uid, "eyou");
                // The dialog closes before the game gets the uid.
                dialog.dismiss();
                loginListener.onLoginSuccessful(uid);
            }

            @Override
            public void onInfo(String code, String msg) {
                hideProgress();
                Toast.makeText(activity, ZalbeZoUtil.isNullOrEmpty(msg) ? code : msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks for the username and the account's email; the server mails the password there.
     */
    private void showFindPasswordDialog() {
        // A new dialog each time, so fields start blank apart from the copied username.
        findDialog = createDialog("dialog_find_password_layout");
        findUsernameEdit = findDialog.findViewById(MResource.getIdByName(activity, "id", "edt_find_username"));
        findEmailEdit = findDialog.findViewById(MResource.getIdByName(activity, "id", "edt_find_email"));
        // Copies the login field as typed; findPassword trims it later.
        findUsernameEdit.setText(usernameEdit.getText());
        findDialog.findViewById(MResource.getIdByName(activity, "id", "btn_find_confirm")).setOnClickListener(this);
        findDialog.findViewById(MResource.getIdByName(activity, "id", "btn_find_cancel")).setOnClickListener(this);
        findDialog.show();
    }

    /**
     * Same empty check as login, then one server request; on success the find dialog closes and a
     * tips dialog opens over the login dialog.
     */
    private void findPassword(String username, String email) {
        if (ZalbeZoUtil.isNullOrEmpty(username) || ZalbeZoUtil.isNullOrEmpty(email)) {
            Toast.makeText(activity, MResource.getIdByName(activity, "string", "content_can_not_be_empty"), Toast.LENGTH_SHORT).show();
            return;
        }
        showProgress();
        ServerApi.getInstance().findPassword(activity, username, email, new FindPasswordListener() {
            @Override
            public void onSuccess() {
                hideProgress();
                findDialog.dismiss();
                new EmailSendTipsDialog(activity);
            }

            @Override
            public void onFailure(String code) {
                hideProgress();
                // Shows the failure code as it came from the server; the find dialog stays open
                // for another try.
                Toast.makeText(activity, code, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The spinner belongs to the login dialog's layout, so during a find-password request it spins
     * behind the find dialog.
     */
    private void showProgress() {
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.spin();
    }

    private void hideProgress() {
        progressWheel.stopSpinning();
        progressWheel.setVisibility(View.GONE);
    }
}
