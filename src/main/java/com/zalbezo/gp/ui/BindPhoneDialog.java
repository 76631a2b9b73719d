/*
 * Runs a full-screen form for linking a phone number to a role. The player picks a country through
 * CountryDialog, which sets areaCode, then requests a code; the server's token is kept in a field.
 * Confirm sends area code, number, token and entered code to ServerApi.bindPhone. The form checks
 * for empty input locally before any server call, and only a successful bind reaches the caller's
 * listener.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.listener.CountrySelectListener;
import com.zalbezo.gp.listener.OnBindPhoneListener;
import com.zalbezo.gp.listener.ResponseListener;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.ZalbeZoUtil;

/**
 * Binds a phone number to the role: pick the country code, ask the server for a code, enter it
 * and confirm. The game's listener hears the server's answer; on success the dialog closes.
 */
public class BindPhoneDialog implements View.OnClickListener {
    /**
     * Rebuilt by each showDialog call; the click handlers always act on the latest one.
     */
    private Dialog dialog;
    private Activity activity;
    private String serverid, roleid, uid;
    private OnBindPhoneListener listener;

    private ImageView backImg;
    private TextView areaText, getCodeButton, confirmButton;
    private EditText phoneEdit, codeEdit;
    // Dialling code without "+", as the server takes it.
    private String areaCode = "";
    // Handed out by the server with the code; bind sends it back.
    private String token;

    /**
     * Shows the dialog at once, so creating the object is enough to open it.
     */
    public BindPhoneDialog(Activity activity, String serverid, String roleid, String uid, OnBindPhoneListener listener) {
        this.activity = activity;
        this.serverid = serverid;
        this.roleid = roleid;
        this.uid = uid;
        this.listener = listener;
        showDialog();
    }

    public void showDialog() {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        // The keyboard starts hidden and the window resizes when it opens, so the buttons stay
        // reachable.
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "coogame_bind_phone"));
        // Back does nothing, so the back image is the only way to leave without binding.
        dialog.setCancelable(false);
        backImg = dialog.findViewById(MResource.getIdByName(activity, "id", "phone_iv_back"));
        areaText = dialog.findViewById(MResource.getIdByName(activity, "id", "phone_tv_area"));
        phoneEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "phone_et_number"));
        getCodeButton = dialog.findViewById(MResource.getIdByName(activity, "id", "phone_tv_getcode"));
        codeEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "phone_et_code"));
        confirmButton = dialog.findViewById(MResource.getIdByName(activity, "id", "phone_tv_confirm"));
        backImg.setOnClickListener(this);
        areaText.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Ids are looked up by resource name on each click and compared with the clicked view's
        // id.
        if (v.getId() == MResource.getIdByName(activity, "id", "phone_iv_back")) {
            // Closes without calling the listener, so the game hears nothing when the player backs
            // out.
            dialog.dismiss();
        } else if (v.getId() == MResource.getIdByName(activity, "id", "phone_tv_area")) {
            // Cancelling the country picker leaves the earlier code and label unchanged.
            new CountryDialog(activity, new CountrySelectListener() {
                @Override
                public void onCountrySelected(String countryNumber, String countryName) {
                    // Stored bare and shown with "+", so choosing 82 displays "+82" while 82 goes
                    // to the server.
                    areaCode = countryNumber;
                    areaText.setText("+" + countryNumber);
                }

                @Override
                public void onCancel() {
                }
            });
        } else if (v.getId() == MResource.getIdByName(activity, "id", "phone_tv_getcode")) {
            String phone = phoneEdit.getText().toString().trim();
            // Both area code and number are needed before any request is sent; whitespace alone
            // counts as empty after the trim.
            if (ZalbeZoUtil.isNullOrEmpty(areaCode) || ZalbeZoUtil.isNullOrEmpty(phone)) {
                toast(MResource.getIdByName(activity, "string", "phone_fill_number"));
                return;
            }
            // Only the token is stored on success; the button stays active, so each click asks
            // again and the last answer to arrive decides the token.
            ServerApi.getInstance().fetchPhoneToken(activity, uid, phone, areaCode, new ResponseListener() {
                @Override
                public void success(String newToken) {
                    token = newToken;
                }

                @Override
                public void onError(String error) {
                    // The empty-string prefix turns a null error into the text "null" instead of
                    // failing.
                    Toast.makeText(activity, "" + error, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (v.getId() == MResource.getIdByName(activity, "id", "phone_tv_confirm")) {
            String phone = phoneEdit.getText().toString().trim();
            String code = codeEdit.getText().toString().trim();
            // Same checks as the get-code branch, then the code itself must be non-empty.
            if (ZalbeZoUtil.isNullOrEmpty(areaCode) || ZalbeZoUtil.isNullOrEmpty(phone)) {
                toast(MResource.getIdByName(activity, "string", "phone_fill_number"));
                return;
            }
            if (ZalbeZoUtil.isNullOrEmpty(code)) {
                toast(MResource.getIdByName(activity, "string", "phone_fill_code"));
                return;
            }
            // token is whatever the last successful fetch stored, or null if none has yet.
            ServerApi.getInstance().bindPhone(activity, serverid, roleid, uid, areaCode, phone, token, code, new OnBindPhoneListener() {
                @Override
                public void success(String code) {
                    LogUtil.d("bindphone success:" + code);
                    // The dialog closes before the game is told, so the listener can open other UI
                    // on top.
                    dialog.dismiss();
                    listener.success(code);
                }

                @Override
                public void faile(String code, String info) {
                    // Failures leave the form open with its input, and only the game's listener
                    // reports them.
                    listener.faile(code, info);
                }
            });
        }
    }

    private void toast(int resId) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }
}
