/*
 * Keeps one reusable chat WebView dialog per activity and player, and hides and shows it instead
 * of rebuilding it. getInstance returns the cached instance when the activity, server, role and
 * user all match; otherwise it builds a new one. The constructor runs initDialog, which sets up
 * the window and loads a page carrying an encrypted secret. openDialog then shows the dialog. Back
 * and the page's little call only make the WebView invisible, so showDialog can bring the same
 * page back. closeJs destroys the WebView and clears the cached instance, so the next getInstance
 * starts fresh.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.listener.OnIMCallListener;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IMTvDialog {

	private Activity activity;
	private String gameId;
	private String uid;
	private String roleId;
	private String serverId;
	private String extra;
	private Dialog dialog;
	private WebView webView;
	private OnIMCallListener listener;
	/**
	 * Shared by every caller and set back to null only in destroyWebView.
	 */
	private static IMTvDialog instance;

	public static IMTvDialog getInstance(Activity activity, String serverId, String roleId, String uid, String extra) {
		// The outer test skips locking when the cache matches. The inner test repeats it under the
		// lock, so a thread that waited sees an instance another thread has just built. extra is
		// not part of the match, so the same ids with a new extra reuse the old page.
		if (instance == null || !instance.isFor(activity, serverId, roleId, uid)) {
			synchronized (IMTvDialog.class) {
				if (instance == null || !instance.isFor(activity, serverId, roleId, uid)) {
					instance = new IMTvDialog(activity, serverId, roleId, uid, extra);
				}
			}
		}
		return instance;
	}

	/**
	 * The activity is compared by identity, and the ids are compared with TextUtils.equals, which
	 * treats two nulls as equal.
	 */
	private boolean isFor(Activity activity, String serverId, String roleId, String uid) {
		return this.activity == activity && TextUtils.equals(this.serverId, serverId) && TextUtils.equals(this.roleId, roleId)
				&& TextUtils.equals(this.uid, uid);
	}


	public IMTvDialog(Activity activity, String serverId, String roleId, String uid, String extra) {
		this.activity = activity;
		this.gameId = AppConfig.getInstance(activity).clientId;
		this.uid = uid;
		this.roleId = roleId;
		this.serverId = serverId;
		this.extra = extra;
		initDialog();
	}

	public void initDialog() {
		dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
		dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_imtv"));
		// Touching outside cancels the dialog but keeps the instance cached, so openDialog shows
		// the same page again.
		dialog.setCanceledOnTouchOutside(true);
		// This hides the status and navigation bars. Below API 19, LOW_PROFILE replaces
		// IMMERSIVE_STICKY, which that level lacks.
		int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {//19以下
			flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		dialog.getWindow().getDecorView().setSystemUiVisibility(flag);
		// Every back event is consumed by returning true, so back never cancels this dialog. On
		// the first release it notifies onClose and hides the WebView, but leaves the dialog
		// window open.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					LogUtil.d("KEYCODE_BACK");
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (listener != null) {
							listener.onClose();
						}
						hideWebView();
					}
				}
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		webView = dialog.findViewById(MResource.getIdByName(activity, "id", "web_molpay"));
		// Remote inspection of the page is turned on only when the app is built debuggable.
		WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		//设置WebChromeClient
		ImTvChromeClient chromeClient = new ImTvChromeClient();
		webView.setWebChromeClient(chromeClient);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true); // 是否允许访问文件
		webSettings.setDomStorageEnabled(true); // 是否支持html5 dom缓存
		webSettings.setDatabaseEnabled(true); // 是否支持html5 database缓存
		// Mixed-content modes exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		// This lets page audio or video start without a tap.
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new ImTvJsBridge(), "android");
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		// Only ids and fixed flags are sent. The JSON is encrypted, trimmed and URL-encoded into
		// the secret parameter, which is empty if encryption fails.
		Map<String, String> map = new HashMap<String, String>();
		map.put("gameid", gameId);
		map.put("serverid", serverId);
		map.put("uid", uid);
		map.put("roleid", roleId);
		map.put("ctype", "1");
		map.put("Ctext", "");
		map.put("OS", "1");
		JSONObject jsonObject = new JSONObject(map);
		LogUtil.d("secret:" + jsonObject.toString().trim());
		LogUtil.d("secret:" + this.encrypt(jsonObject.toString()).trim());
		final String otherUrl = "https://chat.gamesdk.example/?secret=" + URLEncoder.encode(this.encrypt(jsonObject.toString()).trim());
		LogUtil.d(otherUrl);

		//在UI线程中加载
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(otherUrl);
			}
		});
	}


	final class ImTvJsBridge {

		/**
		 * Full close notifies the listener, then tears down the WebView and drops the cached
		 * instance.
		 */
		@JavascriptInterface
		public void closeJs() {
			LogUtil.d("closeJs");
			if (listener != null) {
				listener.onClose();
			}
			destroyWebView();
		}

		/**
		 * Minimise only makes the WebView invisible, so the page and its state stay loaded for
		 * showDialog.
		 */
		@JavascriptInterface
		public void little() {
			LogUtil.d("little");
			if (listener != null) {
				listener.onLittle();
			}
			hideWebView();
		}
	}


	class ImTvChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// Every geolocation request is denied, and the choice is not remembered.
			callback.invoke(origin, false, false);
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		/**
		 * These chooser hooks ignore the callbacks they receive and only launch the picker.
		 */
		public void openFileChooser(ValueCallback<Uri> valueCallback) {
			openFilePicker();
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
			openFilePicker();
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
										 FileChooserParams fileChooserParams) {
			openFilePicker();
			return true;
		}
	}

	public void openFilePicker() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 2 marks the pick for the host activity's onActivityResult.
		activity.startActivityForResult(intent, 2);// 2:mark request from h5;
	}


	public static void openDialog(Activity activity, String serverId, String roleId, String uid, String extra) {
		IMTvDialog.getInstance(activity, serverId, roleId, uid, extra).showDialog();
	}

	/**
	 * This restores the visibility that hideWebView set to INVISIBLE before showing the window
	 * again.
	 */
	public void showDialog() {
		LogUtil.d("onshow");
		webView.setVisibility(View.VISIBLE);
		dialog.show();
	}

	/**
	 * This runs on the UI thread because the bridge calls it from a WebView background thread.
	 * Clearing instance last makes the next getInstance build a new dialog. This object cannot be
	 * reused afterwards, because its WebView is destroyed.
	 */
	public void destroyWebView() {
		LogUtil.d("onDisClose");
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.removeAllViews();
					webView.destroy();
					dialog.hide();
					dialog.dismiss();
					instance = null;
				}
			});
		}

	}


	/**
	 * INVISIBLE rather than GONE keeps the WebView's layout space while it is hidden.
	 */
	public void hideWebView() {
		LogUtil.d("onDismiss");
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	/**
	 * Any Encryptor failure is printed and gives an empty string.
	 */
	private String encrypt(String text) {
		try {
			return new com.zalbezo.gp.utils.Encryptor().encrypt(text).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
