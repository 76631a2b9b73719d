/*
 * Opens a WebView chat page inside a dialog for one player and bridges the page back to native
 * code. The constructor, usually reached through show, runs initDialog. initDialog builds the
 * dialog, configures the WebView and loads a page whose secret query parameter is an encrypted
 * JSON of the game, server, role and user ids plus the Base64 token. The page calls back through
 * ImJsBridge to close or minimise, and those calls reach the caller through OnIMCallListener. For
 * image uploads, ImChromeClient stores a static callback and starts the gallery picker, and the
 * host activity must pass its result to handleActivityResult.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.listener.OnIMCallListener;
import com.zalbezo.gp.utils.Base64Util;
import com.zalbezo.gp.utils.Encryptor;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class IMDialog {

	private Activity activity;
	private String gameId;
	private String uid;
	private String roleId;
	private String serverId;
	private String token;
	private String extra;
	private Dialog dialog;
	private WebView webView;
	/**
	 * These are static, so a pending chooser callback outlives the instance that stored it. Each
	 * is cleared after one use.
	 */
	private static ValueCallback<Uri> uriCallback;
	private static ValueCallback<Uri[]> uriArrayCallback;
	private OnIMCallListener listener;


	public IMDialog(Activity activity, String serverId, String roleId, String uid,String token, String extra, OnIMCallListener listener) {
		this.activity = activity;
		this.gameId = AppConfig.getInstance(activity).clientId;
		this.uid = uid;
		this.roleId = roleId;
		this.serverId = serverId;
		this.extra = extra;
		this.token = token;
		this.listener = listener;
		initDialog();
	}

	public void initDialog() {
		dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
		dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_im"));

		// Back walks the WebView history first. On the first press (repeat count 0) with history,
		// both down and up are consumed and goBack runs on up. Without history, the dialog is
		// dismissed on up and false is returned.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount() == 0){
					LogUtil.d("KEYCODE_BACK");
					if(webView!=null&&webView.canGoBack()){
						if(event.getAction()==KeyEvent.ACTION_UP){
							webView.goBack();
							LogUtil.d("KEYCODE_BACK2");
						}
						return true;
					}else{
						if(event.getAction()==KeyEvent.ACTION_UP){
							LogUtil.d("postCountPayTask");
							dismiss();
						}
					}
				}
				return false;
			}
		});
		dialog.show();


		webView = dialog.findViewById(MResource.getIdByName(activity, "id", "web_molpay"));

		//设置WebChromeClient
		ImChromeClient chromeClient = new ImChromeClient();
		webView.setWebChromeClient(chromeClient);
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true); // 是否允许访问文件
		webSettings.setDomStorageEnabled(true); // 是否支持html5 dom缓存
		webSettings.setDatabaseEnabled(true); // 是否支持html5 database缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		// Page scripts reach the bridge under the name android.
		webView.addJavascriptInterface(new ImJsBridge(), "android");
		webView.setWebViewClient(new WebViewClient() {

			// Every navigation stays inside this WebView instead of opening elsewhere.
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


		Map<String, String> map = new HashMap<String, String>();
		map.put("gameid", gameId);
		map.put("serverid", serverId);
		map.put("uid", uid);
		map.put("roleid", roleId);
		map.put("ctype", "1");
		map.put("Ctext", "");
		map.put("OS", "1");
		// The token is Base64-encoded before it joins the JSON, and it must be non-null here.
		String encodedToken = Base64Util.encode(token.getBytes());
		map.put("token", encodedToken);
		JSONObject jsonObject = new JSONObject(map);


		// encrypt runs once for this log line and again for the URL. It yields an empty secret if
		// Encryptor throws.
		LogUtil.d("secret:" + this.encrypt(jsonObject.toString().trim()));
		// The ciphertext is URL-encoded so that reserved characters survive as a query value.
		String otherUrl = "https://im.gamesdk.example/player/dist/index.html?secret=" + URLEncoder.encode(this.encrypt(jsonObject.toString()).trim());

		LogUtil.d("otherUrl" + otherUrl);

		webView.loadUrl(otherUrl);

	}

	/**
	 * WebView calls these methods on a background thread, which is why destroyWebView moves the
	 * teardown onto the UI thread. closeJs and closeIM both notify onClose and then destroy the
	 * WebView.
	 */
	final class ImJsBridge {


		@JavascriptInterface
		public void closeJs() {
			LogUtil.d("closeJs");
			if (listener != null) {
				listener.onClose();
			}
			destroyWebView();


		}

		/**
		 * This only logs; a new-message notice triggers no native action.
		 */
		@JavascriptInterface
		public void smsnotify() {
			LogUtil.d("收到新消息了");
		}

		@JavascriptInterface
		public void closeIM() {
			if (listener != null) {
				listener.onClose();
			}
			destroyWebView();
		}

		/**
		 * Minimise tells the listener and dismisses the dialog without destroying the WebView.
		 */
		@JavascriptInterface
		public void little() {
			LogUtil.d("little");
			if (listener != null) {
				listener.onLittle();
			}
			dismiss();

		}

	}


	class ImChromeClient extends WebChromeClient {

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			callback.invoke(origin, false, false);
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		/**
		 * Older WebViews call these unannotated overloads by name, so they must stay public with
		 * exactly these signatures.
		 */
		public void openFileChooser(ValueCallback<Uri> valueCallback) {
			uriCallback = valueCallback;
			openFilePicker();
		}

		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
			uriCallback = valueCallback;
			openFilePicker();
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
										 WebChromeClient.FileChooserParams fileChooserParams) {
			// Returning true means this client owns filePathCallback and must answer it later,
			// which onFileSelected or resetCallbacks does.
			uriArrayCallback = filePathCallback;
			openFilePicker();
			return true;
		}
	}

	/**
	 * This answers any pending chooser with null, which tells the page that no file was picked and
	 * lets it open the chooser again.
	 */
	public static void resetCallbacks() {
		if (uriArrayCallback != null) {
			uriArrayCallback.onReceiveValue(null);
			uriArrayCallback = null;
		}
		if (uriCallback != null) {
			uriCallback.onReceiveValue(null);
			uriCallback = null;
		}
	}

	public void openFilePicker() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// handleActivityResult filters on request code 2, so the host activity must forward its
		// onActivityResult there.
		activity.startActivityForResult(intent, 2);// 2:mark request from h5;
	}

	/**
	 * The array callback from onShowFileChooser is tried first. If neither callback is pending, a
	 * toast says that no data could be obtained.
	 */
	public void onFileSelected(Uri uri) {
		if (uriArrayCallback != null) {
			uriArrayCallback.onReceiveValue(new Uri[]{uri});
			uriArrayCallback = null;
		} else if (uriCallback != null) {
			uriCallback.onReceiveValue(uri);
			uriCallback = null;
		} else {
			Toast.makeText(activity, "无法获取数据", Toast.LENGTH_LONG).show();
		}
	}



	/**
	 * This runs on the UI thread because the bridge methods that call it run elsewhere. The
	 * WebView is destroyed before the dialog is dismissed, and nothing happens if either was never
	 * set.
	 */
	public void destroyWebView() {
		LogUtil.d("点击了");
		if(activity!=null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (dialog!=null&&webView != null) {
						webView.removeAllViews();
						webView.destroy();
						dialog.dismiss();
					}
				}
			});
		}

	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("onActivityResult" + requestCode + "resultCode" + resultCode);
		// A pick that returns no data intent is skipped here, which leaves the stored callback
		// pending until resetCallbacks.
		if (requestCode == 2 && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				onFileSelected(uri);
			} else {
				Toast.makeText(activity, "获取数据为空", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * This builds no dialog. Because the chooser callbacks are static, such an instance can still
	 * deliver a picked image through handleActivityResult.
	 */
	public IMDialog(Activity activity){
		this.activity=activity;
	}

	public static void show(Activity activity,String serverId,String roleId,String uid,String token,String extra,
							 OnIMCallListener listener){
		new IMDialog(activity,serverId,roleId,uid,token,extra,listener);
	}

	public void dismiss(){
		if(null!=dialog){
			dialog.dismiss();
		}
	}

	/**
	 * Any Encryptor failure is printed and turned into an empty string.
	 */
	private String encrypt(String text){
		try {
			return new Encryptor().encrypt(text).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}
