/*
 * Builds and shows the dialog in the constructor, then loads a URL made of the given prefix plus
 * the URL-encoded, encrypted JSON of the game id, the player's ids, ctype, ctext and OS. The
 * page's script reaches close through the JsBridge registered as "android", which dismisses the
 * same dialog the constructor showed.
 */
package com.zalbezo.gp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.utils.Encryptor;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A web page in a dialog, opened as GiftDialog2 opens its page: the player's ids travel as one
 * encrypted "secret" query value, and the page closes the dialog with android.closeJs(). The
 * layout must hold a WebView with the id "web_page".
 */
class SecretWebPage {
    final Dialog dialog;

    SecretWebPage(Activity activity, String layout, String pageUrl, String serverId, String roleId, String uid,
                  String ctype, String ctext) {
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "custom_dialog"));
        dialog.getWindow().getAttributes().windowAnimations = MResource.getIdByName(activity, "style", "dialogAnim");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(MResource.getIdByName(activity, "layout", layout));
        dialog.show();

        WebView webView = dialog.findViewById(MResource.getIdByName(activity, "id", "web_page"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "android");
        // Links open inside the page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());

        // The keys are written as JSON field names exactly as spelled, including the capitals in
        // "Ctext" and "OS". HashMap gives the fields no fixed order.
        Map<String, String> map = new HashMap<>();
        map.put("gameid", AppConfig.getInstance(activity).gameId);
        map.put("serverid", serverId);
        map.put("uid", uid);
        map.put("roleid", roleId);
        map.put("ctype", ctype);
        map.put("Ctext", ctext);
        map.put("OS", "1");
        String secret = new JSONObject(map).toString();
        LogUtil.d("secret:" + secret);
        // Base64 text can hold '+', '/' and '=', so it is URL-encoded to travel as one query
        // value. URLEncoder.encode without a charset uses the platform default.
        String url = pageUrl + URLEncoder.encode(encrypt(secret));
        LogUtil.d(url);
        webView.loadUrl(url);
    }

    void close() {
        dialog.dismiss();
    }

    /**
     * An encryption failure is logged and gives an empty secret.
     */
    private static String encrypt(String content) {
        try {
            // trim removes any whitespace around the Base64 text before it is placed in the URL.
            return new Encryptor().encrypt(content).trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Called by the page's script on a WebView thread; Dialog.dismiss may be called from any thread.
     */
    final class JsBridge {
        @JavascriptInterface
        public void closeJs() {
            close();
        }
    }
}
