/*
 * Shows a full-screen dialog holding a WebView that loads a gift page for one player. Building the
 * object displays it at once, because the constructor stores the ids and calls showPage. showPage
 * wires back-key handling and sets up the WebView and its JavaScript bridge. It then puts the
 * game, server, user and role ids into JSON, encrypts it and loads a URL that carries the result
 * as the secret parameter. The dialog field is shared by showPage, close and the bridge, so either
 * the back key or page script can dismiss the dialog.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.utils.Encryptor;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GiftDialog2 {
	private Dialog dialog;
	private String gameId;
	private String roleId;
	private String uid;
	private String serverId,productSku;
	private WebView webView;
	private Activity activity;
	private WebSettings webSettings;

	/**
	 * gameId comes from AppConfig, not from the caller. The activity must still be able to host a
	 * dialog, because showPage runs before the constructor returns.
	 */
	public GiftDialog2(Activity activity,String serverId,String roleId,String uid,String productSku) {
		this.activity = activity;
		this.gameId = AppConfig.getInstance(activity).gameId;
		this.uid = uid;
		this.roleId = roleId;
		this.serverId=serverId;
		this.productSku=productSku;
		showPage();
	}

	public void showPage() {
		dialog = new Dialog(activity, MResource.getIdByName(activity,
				"style", "custom_dialog"));
		dialog.getWindow().getAttributes().windowAnimations = MResource
				.getIdByName(activity, "style", "dialogAnim");
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// requestWindowFeature must run before setContentView; Android throws if a feature is
		// requested after content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(MResource.getIdByName(activity, "layout" , "dialog_mygift"));

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// A repeat count of 0 ignores auto-repeat from a held key. Back first walks the
				// WebView history, one page on key-up, and consumes the key.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					// webView is still null until showPage finds it after show(), so the null
					// check covers a key arriving that early.
					if(null!=webView&&webView.canGoBack()){
						if(event.getAction()== KeyEvent.ACTION_UP){
							webView.goBack();
						}
						return true;
					}

					// With no page history left, key-up closes the dialog. Returning false leaves
					// the key unconsumed.
					if(event.getAction()== KeyEvent.ACTION_UP){
						LogUtil.d("postCountPayTask");
						close();
					}
				}
				return false;
			}
		});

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
		// IMMERSIVE_STICKY exists only from API 19, so older devices get LOW_PROFILE in its place.
		dialog.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		dialog.show();
		// The view is looked up from the dialog's own content, which setContentView supplied
		// above.
		webView = dialog.findViewById(MResource.getIdByName(activity, "id", "web_molpay"));
		// Below KitKat, images are held back for the first page and turned on again in
		// onPageFinished.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.getSettings().setLoadsImagesAutomatically(true);
		} else {
			webView.getSettings().setLoadsImagesAutomatically(false);
		}
		webView.requestFocusFromTouch();
		webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Page script reaches JsBridge as the global object android, so android.closeJs()
		// dismisses this dialog.
		webView.addJavascriptInterface(new JsBridge(), "android");// JS调用 closeJs
		webSettings.setBuiltInZoomControls(true);
		// Colour 0 is fully transparent, so the dialog style shows through the page background.
		webView.setBackgroundColor(0);
		webView.setWebViewClient(new WebViewClient() {
			// Any load error shows a short loading_error toast, and the dialog stays open.
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				Toast.makeText(activity,
						MResource.getIdByName(activity, "string", "loading_error"),
						Toast.LENGTH_SHORT).show();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Pairs with the pre-KitKat branch above: once a page has finished, images load
				// automatically for later pages.
				if (!webView.getSettings().getLoadsImagesAutomatically()) {
					webView.getSettings().setLoadsImagesAutomatically(true);
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			// Every link is loaded inside this same WebView. Returning true stops the WebView from
			// handling the URL a second time.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		// The values for ctype, Ctext and OS are fixed; only the four ids come from this dialog's
		// fields.
		Map<String, String> map =new HashMap<>();
		map.put("gameid", gameId);
		map.put("serverid",serverId);
		map.put("uid", uid);
		map.put("roleid", roleId);
		map.put("ctype", "1");
		map.put("Ctext", "");
		map.put("OS", "1");
		JSONObject js=new JSONObject(map);
		LogUtil.d("secret:"+js.toString());
		LogUtil.d("secret:"+encrypt(js.toString().trim()));
		// The single-argument URLEncoder.encode uses the platform default charset. If encryption
		// fails, encrypt returns an empty string, so an empty secret is sent.
		String url = "https://kractivity.zalbezo.com/center?secret="+ URLEncoder.encode(encrypt(js.toString()).trim());
		LogUtil.d(url);
		WebSettings settings=webView.getSettings();
		// A fixed desktop-browser user agent replaces the WebView default before the page loads.
		String agent="Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36";
		settings.setUserAgentString(agent);
		webView.loadUrl(url);


	}

	/**
	 * No reference is returned, so the caller cannot close the dialog; only the back key or page
	 * script can.
	 */
	public static void open(Activity activity, String serverId,String roleId,String uid,String productSku){
		new GiftDialog2(activity, serverId, roleId, uid,productSku);
	}

	/**
	 * Does nothing until showPage has created the dialog.
	 */
	public void close() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Any exception from Encryptor is printed and turned into an empty string, so callers never
	 * see an exception.
	 */
	private String encrypt(String content) {
		try {
			return new Encryptor().encrypt(content).trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Kept as an inner, non-static class so closeJs can call this dialog's close().
	 */
	final class JsBridge {
		@JavascriptInterface
		public void closeJs() {
			close();
		}

	}
}
