/*
 * Process-wide holder of the game's settings. The first getInstance reads every value from string
 * resources through load, and later calls return that same object, whatever context they pass.
 * urlList holds the three candidate servers, and the chosen one is recorded with setBaseUrl. All
 * fields are public and mutable, so callers read them and may change them directly.
 */
package com.zalbezo.gp.api;

import android.content.Context;

import com.zalbezo.gp.utils.MResource;

import java.util.ArrayList;
import java.util.List;

/**
 * What a game supplies as string resources (its id, secret and key, the store channel, the
 * currency, the three server URLs and the backup-URL service), and the request paths that follow
 * the base URL. The base URL is the server that answered first; ServerApi sets it.
 */
public class AppConfig {
    private static AppConfig instance;
    /**
     * The application context, so the singleton does not keep an activity alive.
     */
    private final Context context;

    /**
     * The game's id on the platform, read under three names.
     */
    public String gameId, clientId, appId;
    public String clientSecret;
    public String appKey;
    /**
     * "google", "onestore" or "samsung".
     */
    public String storeChannel;
    public String currencyUnit;
    /**
     * The backup-URL service, asked when none of the three server URLs answers.
     */
    public String burlPath;
    /**
     * Null until a server is chosen; ExampleRun waits on this.
     */
    public String baseUrl;
    /**
     * After load it holds exactly three entries, in url1, url2, url3 order; setUrlList can replace
     * it.
     */
    private List<String> urlList = new ArrayList<String>();

    public String loginPath = "v2/user/login.php";
    public String registerPath = "v2/user/register.php";
    public String findPasswordPath = "v2/user/find_password.php";
    public String editPwdPath = "v2/user/edit_password.php";
    public String userBindPath = "v2/user/bind_account.php";
    public String googleLoginPath = "v2/user/google_login.php";
    public String facebookBindPath = "v2/user/facebook_bind.php";
    public String facebookStorePath = "v2/user/facebook_store.php";
    public String telephoneInfoPath = "v2/user/telephone_info.php";
    public String phoneCodePath = "v2/phone/send_code.php";
    public String bindPhonePath = "v2/phone/bind.php";
    public String checkBindPhonePath = "v2/phone/check_bind.php";
    public String activeInfoPath = "v2/game/active_info.php";
    public String upgradePath = "v2/game/upgrade.php";
    public String currencyPath = "v2/game/local_currency.php";
    public String floatSharePath = "v2/game/float_share.php";
    public String giftPath = "v2/feature/gift_info.php";
    public String sharePath = "v2/feature/share.php";
    public String googleVerifyPath = "v2/payment/google_verify.php";
    public String freePurchaseStatusPath = "v2/payment/free_purchase_status.php";
    public String refundPath = "v2/payment/free_purchase_refund.php";

    private AppConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null) {
                    instance = new AppConfig(context);
                    // load runs once, inside the lock; calling it again later re-reads every
                    // resource and replaces urlList.
                    instance.load();
                }
            }
        }
        return instance;
    }

    public void load() {
        // One resource fills all three id fields.
        gameId = clientId = appId = setting("zalbezo_id");
        clientSecret = setting("zalbezo_secret");
        appKey = setting("zalbezo_key");
        storeChannel = setting("zalbezo_channel");
        currencyUnit = setting("zalbezo_currency");
        burlPath = setting("zalbezo_burl");
        urlList = new ArrayList<String>();
        urlList.add(setting("zalbezo_url1"));
        urlList.add(setting("zalbezo_url2"));
        urlList.add(setting("zalbezo_url3"));
    }

    private String setting(String name) {
        // Each setting is a string resource looked up by name at run time through MResource.
        return context.getString(MResource.getIdByName(context, "string", name));
    }

    public List<String> getUrlList() {
        // Returns the live list, not a copy, so changes the caller makes are seen here.
        return urlList;
    }

    public void setUrlList(List<String> urlList) {
        this.urlList = urlList;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
