/*
 * Runs an account-registration dialog that collects a username, a password and an optional email,
 * checks them, and sends them to ServerApi. The outcome is reported through RegisterListener. The
 * constructor shows the dialog first and then reads the client id and secret from AppConfig.
 * onClick handles three views: fast-register fills the fields with random digits and saves a
 * picture of the result area, the register button validates and calls register, and the back area
 * cancels. username, password and email are copied from the fields in onClick and read later by
 * register and its success callback, so they must be set before register runs.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.listener.ActionCallback;
import com.zalbezo.gp.listener.DoneListener;
import com.zalbezo.gp.listener.RegisterCallback;
import com.zalbezo.gp.utils.AnalyticsTracker;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;

import java.security.SecureRandom;
import java.util.regex.Pattern;

/**
 * 注冊dialog
 */
public class RegisterDialog implements View.OnClickListener {

	private Dialog dialog;
	private RelativeLayout backLayout;
	private ProgressWheel progressWheel;
	private TextView registButton, fastRegistButton;
	private EditText usernameEdit, passwordEdit, emailEdit;
	private String username, password, email;
	private LinearLayout resultLayout;
	private String gameId, clientSecret;
	private Activity activity;
	private RegisterListener listener;

	public RegisterDialog(Activity activity, RegisterListener listener) {
		this.listener = listener;
		// With a null listener the constructor stops here, so no dialog is shown and activity
		// stays null.
		if (listener == null) {
			LogUtil.d("onRegistListener 监听失败");
			return;
		}
		this.activity = activity;
		showDialog();
		loadConfig();
	}

	public void loadConfig() {
		gameId = AppConfig.getInstance(activity).clientId;
		clientSecret = AppConfig.getInstance(activity).clientSecret;
		LogUtil.d("GAME_ID:"+gameId);
	}

	public void showDialog() {
		dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "Dialog_Fullscreen"));
		dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN 
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_register_v2"));
		dialog.setCancelable(false);
		// KITKAT and newer get sticky immersive mode, so the bars hidden by the next line return
		// to hidden after a swipe. Older versions only dim the bars with low profile.
		int immersiveFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LOW_PROFILE;
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | immersiveFlag);
		progressWheel = dialog.findViewById(MResource.getIdByName(activity, "id", "progress_wheel"));
		fastRegistButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_registfast"));
		registButton = dialog.findViewById(MResource.getIdByName(activity, "id", "btn_regist"));
		backLayout = dialog.findViewById(MResource.getIdByName(activity, "id", "back_layout"));
		usernameEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_reg_username"));
		passwordEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_reg_psw"));
		emailEdit = dialog.findViewById(MResource.getIdByName(activity, "id", "edt_email"));
		resultLayout = dialog.findViewById(MResource.getIdByName(activity, "id", "layout_res"));
		backLayout.setOnClickListener(this);
		fastRegistButton.setOnClickListener(this);
		registButton.setOnClickListener(this);
		fastRegistButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		dialog.setOnKeyListener(keyListener);
		dialog.show();
	}

	DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// The back key closes the dialog and reports a cancel. The repeat-count check makes a
			// held key act only once. Returning false lets the event go on to default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				dialog.dismiss();
				listener.onCancel();
			}
			return false;
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == MResource.getIdByName(activity, "id", "btn_registfast")) {
			// Math.random()*9+1 is in [1,10), so namePart1 and namePart2 are each 10000–99999. The
			// username is 10 digits, e.g. 12345 and 67890 give "1234567890".
			int namePart1 = (int) (((Math.random() * 9 + 1) * 10000));
			int namePart2 = (int) (((Math.random() * 9 + 1) * 10000));
			// randomPassword is 100000–999999, a 6-digit password.
			int randomPassword = (int) (((new SecureRandom().nextDouble() * 9 + 1) * 100000));
			// Concatenating the two parts gives the 10-digit username. Nothing is sent yet; the
			// user still has to tap register.
			usernameEdit.setText("" + namePart1 + namePart2);
			passwordEdit.setText("" + randomPassword);
			// When ScreenMatchDialog reports done, the result layout is drawn into a bitmap and
			// saved to the gallery.
			new ScreenMatchDialog(activity, new DoneListener() {
				@Override
				public void onDone() {
					Bitmap bitmap = ZalbeZoUtil.getViewBitmap(resultLayout);
					ZalbeZoUtil.saveImageToGallery(activity, bitmap);
				}
			});
		}
		else if (v.getId() == MResource.getIdByName(activity, "id", "btn_regist")) {
			username = usernameEdit.getText().toString().trim();
			password = passwordEdit.getText().toString().trim();
			email = emailEdit.getText().toString().trim();
			// The fields are trimmed first, so an entry of only spaces counts as empty and shows
			// the empty-content toast.
			if (ZalbeZoUtil.isNullOrEmpty(username) ||ZalbeZoUtil.isNullOrEmpty(password)) {
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "content_can_not_be_empty"), Toast.LENGTH_SHORT).show();
				return;
			}
			// An empty email goes ahead only after the user confirms in ConfirmEmailDialog. Its
			// positive button calls register with email still empty; its cancel leaves this dialog
			// open with no request sent.
			if (ZalbeZoUtil.isNullOrEmpty(email)) {
				new ConfirmEmailDialog(activity, new ActionCallback() {
					@Override
					public void onAction() {
						register();
					}
				});
				return;
			}
			if (!isValidEmail(email)) {
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "email_is_error"), Toast.LENGTH_SHORT).show();
				return;
			}
			register();

		}
		else if (v.getId() == MResource.getIdByName(activity, "id", "back_layout")) {
			dialog.dismiss();
			listener.onCancel();
		}
	}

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

	public boolean isValidEmail(String email) {
		String regEx1 = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		return Pattern.compile(regEx1).matcher(email).matches();
	}

	public void register() {
		// The spinner stays visible until a callback arrives. onFailure hides it, while onSuccess
		// dismisses the whole dialog instead.
		showProgress();
		ServerApi.getInstance().register(activity, username, password, email, new RegisterCallback() {
			@Override
			public void onFailure(String reason) {											// 失败
				hideProgress();
				LogUtil.d("reason"+reason);
				// reason is matched as a string code: 101, 102, 103 and 401 each have their own
				// message, and any other value shows the network-error toast.
				switch (reason) {
				case "101":
					Toast.makeText(activity, MResource.getIdByName(activity, "string", "username_verification_failure"), Toast.LENGTH_SHORT).show();
					break;
				case "102":
					Toast.makeText(activity, MResource.getIdByName(activity, "string", "program_error"), Toast.LENGTH_SHORT).show();
					break;
				case "103":
					Toast.makeText(activity, MResource.getIdByName(activity, "string", "password_verification_failure"), Toast.LENGTH_SHORT).show();
					break;
				case "401":
					Toast.makeText(activity, MResource.getIdByName(activity, "string", "username_already_exists"), Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(activity, MResource.getIdByName(activity, "string", "network_error"), Toast.LENGTH_SHORT).show();
					break;
				}
			}

			@Override
			public void onSuccess(String uid) {												// 成功
				Toast.makeText(activity, MResource.getIdByName(activity, "string", "successful_registration"), Toast.LENGTH_SHORT).show();
				// Two boolean preference flags are written before the analytics report and the
				// listener call.
				PrefsUtil.put(activity, "flag1", true);
				PrefsUtil.put(activity, "flag2", false);
				AnalyticsTracker.getInstance().trackRegistration(activity, uid, "Bluefern");
				// The dialog is dismissed before onRegisterSuccess, which gets the trimmed
				// username and password from onClick and the uid returned by the server.
				dialog.dismiss();
				listener.onRegisterSuccess(username, password, uid);
			}
		});
	}

	/**
	 * Caller-side hooks: onCancel follows the back key or back area, and onRegisterSuccess follows
	 * a server success. Each one runs after the dialog has been dismissed.
	 */
	public interface RegisterListener {
		/**
		 * 取消注册
		 */
		public void onCancel();

		/**
		 * 注册成功后
		 */
		public void onRegisterSuccess(String username, String password, String uid);
	}

}
