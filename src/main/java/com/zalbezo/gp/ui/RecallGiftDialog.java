/*
 * Opens a dialog holding a WebView that shows a gift page for one game user. The constructor
 * stores the ids and calls loadPage. loadPage builds and shows the dialog and sets up the WebView.
 * It then packs the game, server, user and role ids into JSON, encrypts it, and loads the page
 * with the result as the secret query parameter. The page can close the dialog through closeJs,
 * and the back key first steps back through the page history.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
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

import org.json.JSONObject;

public class RecallGiftDialog {

    private WebView webView;
    private WebSettings webSettings;

    private Activity activity;
    private String gameId;
    private String userId;
    private String roleId;
    private String serverId;
    private Dialog dialog;

    public RecallGiftDialog(Activity activity, String serverId, String roleId, String userId) {

        this.activity = activity;
        // gameId is read from AppConfig for this activity; the other three ids are stored as the
        // caller passes them.
        this.gameId = AppConfig.getInstance(activity).gameId;
        this.userId = userId;
        this.roleId = roleId;
        this.serverId = serverId;
        loadPage();
    }

    public void loadPage() {

        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity,
            "style", "dialogAnim");
        dialog.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", "dialog_show_kr_recall_gift"));

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back first walks the page history, one page on key-up. Only when there is none
                // does the key close the dialog, and then only on key-up. Repeats from a held key
                // are ignored.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    if (webView != null && webView.canGoBack()) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            webView.goBack();
                        }
                        return true;
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        LogUtil.d("postCountPayTask");
                        dismiss();
                    }
                }
                return false;
            }
        });
        // The dialog is shown before the WebView is looked up and configured, so the page loads
        // into a window that is already on screen.
        dialog.show();
        webView = dialog.findViewById(MResource.getIdByName(activity, "id", "web_molpay"));
        // From KITKAT on, images load with the page. On older versions they are blocked here and
        // switched on in onPageFinished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLoadsImagesAutomatically(true);
        }
        else {
            webView.getSettings().setLoadsImagesAutomatically(false);
        }
        webView.requestFocusFromTouch();
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript is enabled on the line above, which lets page scripts reach JsBridge under
        // the name android; a call to android.closeJs() closes this dialog.
        webView.addJavascriptInterface(new JsBridge(), "android");

        // A color of 0 is fully transparent, so the dialog's own background shows behind the page.
        webView.setBackgroundColor(0);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description,
                                        String failingUrl) {
                // Any load error shows the loading_error string as a short toast.
                Toast.makeText(activity,
                    MResource.getIdByName(activity, "string", "loading_error"), Toast.LENGTH_SHORT).show();
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // On older versions this turns image loading on once a page finishes; on KITKAT
                // and later it is already on, so nothing changes.
                if (webView.getSettings().getLoadsImagesAutomatically() == false) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this same WebView, and returning true tells the
                // WebView that the load has been handled here.
                view.loadUrl(url);
                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }
        });

        // These are the fields packed into the JSON secret; ctype, Ctext and OS take the same
        // fixed values on every request.
        HashMap<String, String> hashMap = new HashMap<String, String>();

        hashMap.put("gameid", gameId);
        hashMap.put("serverid", serverId);
        hashMap.put("uid", userId);
        hashMap.put("roleid", roleId);
        hashMap.put("ctype", "1");
        hashMap.put("Ctext", "");
        hashMap.put("OS", "1");

        JSONObject jsonObj = new JSONObject(hashMap);
        String secret = jsonObj.toString();
        LogUtil.d("secret:" + secret);
        LogUtil.d("secret:" + encrypt(jsonObj.toString().trim()));
        // The encrypted text is trimmed and then URL-encoded, so it can travel as a single query
        // parameter.
        secret = encrypt(secret);

        String url = "https://activity.gamesdk.example/kr/?secret=" + URLEncoder.encode(secret.trim());
        LogUtil.d(url);

        // The text "android" is appended directly to the default user agent, with no separator.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "android");
        webView.loadUrl(url);

    }

    /**
     * Constructing the object already builds, shows and loads the dialog, so the new instance is
     * not kept.
     */
    public static void show(Activity activity, String serverId, String roleId, String userId) {
        new RecallGiftDialog(activity, serverId, roleId, userId);
    }

    /**
     * Does nothing while dialog is null. It is called from the back key and from page script.
     */
    public void dismiss() {
        LogUtil.d("1111111111");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns Encryptor's output trimmed, or an empty string after printing the stack trace if
     * encryption throws.
     */
    private String encrypt(String content) {

        try {
            return new Encryptor().encrypt(content).trim();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Methods marked with JavascriptInterface are called on a WebView background thread, not the
     * UI thread. Dialog.dismiss posts itself to the dialog's own thread when it is called from
     * another thread.
     */
    final class JsBridge {
        @JavascriptInterface
        public void closeJs() {
            dismiss();
        }
    }
}
