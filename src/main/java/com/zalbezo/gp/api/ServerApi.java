/*
 * Wraps every SDK backend call: each method builds a parameter map, posts it with HttpUtil to
 * AppConfig's base URL plus an endpoint path, parses the JSON reply and reports the outcome to a
 * caller-supplied listener. fetchServerUrls picks and stores the base URL, so it has to finish
 * before the calls that use getBaseUrl. PrefsUtil preferences act as shared state between calls:
 * uploadDeviceInfo stores device identifiers that the order methods read, fetchActiveInfo stores
 * flags that the is* methods read, and queryFreePurchaseStatus stores the order id that
 * refundFreePurchase needs. A reply that fails JSON parsing is printed, and the listener usually
 * gets no callback.
 */
package com.zalbezo.gp.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.zalbezo.gp.freepurchase.DialogListener;
import com.zalbezo.gp.freepurchase.PurchaseCallback;
import com.zalbezo.gp.listener.ErrorListener;
import com.zalbezo.gp.listener.FacebookLoginListener;
import com.zalbezo.gp.listener.FindPasswordListener;
import com.zalbezo.gp.listener.IMTokenListener;
import com.zalbezo.gp.listener.InfoListener;
import com.zalbezo.gp.listener.LifecycleListener;
import com.zalbezo.gp.listener.LoginListener;
import com.zalbezo.gp.listener.OnActiveListener;
import com.zalbezo.gp.listener.OnBindPhoneListener;
import com.zalbezo.gp.listener.OnCheckBindPhoneListener;
import com.zalbezo.gp.listener.OnIMCallListener;
import com.zalbezo.gp.listener.OnSdkInitListener;
import com.zalbezo.gp.listener.RegisterCallback;
import com.zalbezo.gp.listener.ResponseListener;
import com.zalbezo.gp.listener.ResultListener;
import com.zalbezo.gp.listener.StatusListener;
import com.zalbezo.gp.listener.UpdateListener;
import com.zalbezo.gp.listener.UserBindListener;
import com.zalbezo.gp.model.FacebookProfile;
import com.zalbezo.gp.model.PayParam;
import com.zalbezo.gp.ui.IMActivityV2;
import com.zalbezo.gp.ui.IMDialog;
import com.zalbezo.gp.utils.Encryptor;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.FacebookBinder;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.Md5Util;
import com.zalbezo.gp.utils.PrefsUtil;
import com.facebook.AccessToken;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All methods run on one shared instance, so the useBackupUrls field is shared by every
 * fetchServerUrls call in the process.
 */
public class ServerApi {

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static ServerApi instance;
    /**
     * Starts true and is set to false only after a backup address list with status "1" has been
     * stored. After that, a later failure of all three addresses does not query the backup
     * endpoint again.
     */
    private boolean useBackupUrls = true;

    /**
     * Double-checked creation: the null test inside the synchronized block stops two threads that
     * both saw null from each building an instance.
     */
    public static ServerApi getInstance() {
        if (instance == null) {
            synchronized (ServerApi.class) {
                if (instance == null) {
                    instance = new ServerApi();
                }
            }
        }
        return instance;
    }

    /**
     * Sends the user id with both the new and the old credentials in plain form fields. On success
     * the listener receives the Status value itself, "1". Otherwise it receives the server's Code.
     */
    public void changeAccountBinding(final Context context, final String uid, final String newName, String newPassword, String oldName,String oldPassword, final UserBindListener listener) {//用户ID和唯一标识（新的账号与密码/旧的账号与密码)
        Map map = new HashMap();
        map.put("Userid", uid);
        map.put("Username", newName);
        map.put("Password", newPassword);
        map.put("OldUsername", oldName);
        map.put("OldPassword", oldPassword);
        // Logs only the parameter names, so the passwords do not reach the log.
        LogUtil.d("getUserBind"+ map.keySet());

        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).userBindPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("getPhonecode response:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("Status");//状态
                    String code = json.optString("Code");
                    // optString returns "" for a missing Status, so a reply without that field
                    // goes to the failure branch with whatever Code holds, possibly "".
                    if (status.equals("1")) {
                        listener.success(status);
                    } else {
                        listener.onFailure(code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.onFailure("No network, please check");
            }
        });
    }

    /**
     * The order fields go into one JSON object. That object is encrypted and sent as a single
     * "payload" form field, so the server sees no plain order fields.
     */
    public void createSamsungOrder(final Context context, String gameId, String serverId, String roleId,
                                   String userId, String productName, String amount, String cpOrderID,
                                   String sku, String currency, String ctext, String cpNotifyUrl, final StatusListener listener) {
        try {
            Map orderMap = new HashMap();
            orderMap.put("game_id", gameId);
            orderMap.put("user_id", userId);
            orderMap.put("server_id", serverId);
            orderMap.put("role_id", roleId);
            orderMap.put("cp_order_id", cpOrderID);
            orderMap.put("sku", sku);
            orderMap.put("product_name", productName);
            orderMap.put("amount", amount);
            orderMap.put("currency", currency);
            orderMap.put("ctext", ctext);
            orderMap.put("cp_notify_url", cpNotifyUrl);
            JSONObject obj = new JSONObject(orderMap);
            // encrypt returns "" when Encryptor throws, so the request is still sent, with an
            // empty payload.
            String payloadString = encrypt(obj.toString());
            Map map = new HashMap();
            map.put("payload", payloadString);

            HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + "v2/payment/samsung_order.php", map, new HttpCallback() {

                @Override
                public void onResponse(String response, int id) {
                    LogUtil.i("谷歌下单接口： " + response);
                    listener.onError(response);
                }

                @Override
                public void onFailure(Call call, Exception e, int id) {
                    listener.onStart();
                }
            });


        } catch (Exception e) {
            // Any exception while building the request ends the call here: nothing is posted and
            // the listener gets no callback.
            e.printStackTrace();
        }

    }

    /**
     * Builds the same encrypted payload as createSamsungOrder and adds three device identifiers
     * (hdid, advertiserid, appsflyer_id) read from preferences and the AppsFlyer library.
     * cp_notify_url is not included.
     */
    public void createOnestoreOrder(final Context context, final String gameId, final String serverId, final String roleId, String userId,String productName, final String amount, final String cpOrderId, final String sku, final String currency, String ctext, final StatusListener listener) {
        try {
            Map orderMap = new HashMap();
            orderMap.put("game_id", gameId);
            orderMap.put("user_id", userId);
            orderMap.put("server_id", serverId);
            orderMap.put("role_id", roleId);
            orderMap.put("cp_order_id", cpOrderId);
            orderMap.put("sku", sku);
            orderMap.put("product_name", productName);
            orderMap.put("amount", amount);
            orderMap.put("ctext", ctext);
            orderMap.put("currency", currency);

            // Concatenating with "" turns the stored Object into a String. The key is the one
            // uploadDeviceInfo writes.
            String hdid = "" + PrefsUtil.get(context, "android_device_id", "");
            orderMap.put("hdid", hdid);

            // The cast assumes the "advertId" preference holds a String. The default "" is used
            // when the key has never been written.
            String advertId = (String) PrefsUtil.get(context.getApplicationContext(), "advertId", "");
            orderMap.put("advertiserid", advertId);
            String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            orderMap.put("appsflyer_id", appsFlyerId);

            JSONObject obj = new JSONObject(orderMap);
            String payloadString = encrypt(obj.toString());
            Map map = new HashMap();
            map.put("payload", payloadString);
            // Logged before encryption, so the log shows the plain order fields.
            LogUtil.d("onestoreOrder order map=" + orderMap);
            HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + "v2/payment/onestore_order.php", map, new HttpCallback() {

                @Override
                public void onResponse(String response, int id) {
                    LogUtil.i("谷歌下单接口： " + response);
                    listener.onError(response);
                }

                @Override
                public void onFailure(Call call, Exception e, int id) {
                    listener.onStart();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Unlike the other order methods, sends the fields as plain form parameters rather than an
     * encrypted payload. It also adds the app version and uses the capitalised key "Ctext".
     */
    public void createGoogleOrder(final Context context, final String gameId, final String serverId, final String roleId, String userId, String productName, final String amount, final String cpOrderId, final String sku, final String currency, String ctext, final StatusListener listener) {
        try {
            Map orderMap = new HashMap();
            orderMap.put("game_id", gameId);
            orderMap.put("user_id", userId);
            orderMap.put("server_id", serverId);
            orderMap.put("role_id", roleId);
            orderMap.put("cp_order_id", cpOrderId);
            orderMap.put("sku", sku);
            orderMap.put("product_name", productName);
            orderMap.put("amount", amount);
            orderMap.put("currency", currency);
            String version = ZalbeZoUtil.getVersionName(context);//版本号
            orderMap.put("version", version);
            String hdid = "" + PrefsUtil.get(context, "android_device_id", "");
            orderMap.put("Ctext", ctext);

            orderMap.put("hdid", hdid);

            String advertId = (String) PrefsUtil.get(context.getApplicationContext(), "advertId", "");
            orderMap.put("advertiserid", advertId);
            String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            orderMap.put("appsflyer_id", appsFlyerId);
            // spliceParam runs before "order_info" is put, so the spliced string covers every
            // other field but not itself. Moving the put earlier would change the string the
            // server receives.
            String orderinfo = ZalbeZoUtil.spliceParam(orderMap);
            orderMap.put("order_info", orderinfo);
            LogUtil.d("google order map=" + orderMap);
            HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + "v2/payment/google_order.php", orderMap, new HttpCallback() {

                @Override
                public void onResponse(String response, int id) {
                    LogUtil.i("谷歌下单接口： " + response);
                    listener.onError(response);
                }

                @Override
                public void onFailure(Call call, Exception e, int id) {
                    listener.onStart();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fetches the floating-menu share settings for this client id, stores two of the URLs, and
     * passes all five values to the listener.
     */
    public void fetchFloatShare(final Context context, final LoginListener listener) {
        Map map = new HashMap();
        map.put("Client_id", AppConfig.getInstance(context).clientId);
        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).floatSharePath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("getFloatShare response:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("Status");//状态
                    if (status.equals("1")) {
                        String info = json.optString("info");
                        // optString yields the text of "info" whether the server sent a nested
                        // object or a string, and that text is parsed again. A missing "info"
                        // gives "", which throws JSONException, so the listener gets nothing.
                        JSONObject infoJson = new JSONObject(info);
                        String sharePic = infoJson.optString("sharepic");
                        String content = infoJson.optString("content");
                        String url = infoJson.optString("url");
                        String appUrl = infoJson.optString("appurl");
                        String cafeUrl = infoJson.optString("cafe_url");
                        // Persisted so that code reading "appurl" and "cafe_url" later has them
                        // without repeating this request.
                        PrefsUtil.put(context, "appurl", appUrl);
                        PrefsUtil.put(context, "cafe_url", cafeUrl);
                        listener.onResult(sharePic, content, url, appUrl, cafeUrl);
                    } else {
                        listener.onFailure("Network connection error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.onFailure("Network connection error");
            }
        });
    }

    /**
     * Requests an IM token for the role, then starts IMActivityV2 with the server, role, uid and
     * token as extras. The listener hears success before the activity is started.
     */
    public void openIMActivity(final Activity activity, final String serverId, final String roleId, final String uid, final IMTokenListener listener) {
        // Unix time in whole seconds; the same value goes into both the signature and the "rtime"
        // field.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        HashMap<String, String> map = new HashMap<String, String>();
        // The signature covers clientId, Android id, roleId, time, serverId and uid in that fixed
        // order, followed by a constant. For clientId 10, Android id "abc", role 5, time 100,
        // server 2 and uid 9, the prefix is "10abc510029". Reordering the parts changes the hash.
        String signSource = AppConfig.getInstance(activity).clientId + getAndroidId(activity) + roleId + time + serverId + uid + "IM_SIGN_SECRET_KEY";
        map.put("userid", uid);
        map.put("serverid", serverId);
        map.put("roleid", roleId);
        map.put("hdinfo", getAndroidId(activity));
        map.put("gameid", AppConfig.getInstance(activity).clientId);
        map.put("rtime", time);
        // trim removes leading and trailing whitespace from the source before hashing, so a value
        // with trailing spaces signs the same as without them.
        map.put("sign", Md5Util.md5(signSource.trim()));
        // Posts to a fixed IM host and port instead of getBaseUrl, so the address chosen by
        // fetchServerUrls has no effect here.
        HttpUtil.post("https://imserver.gamesdk.example:12333/getToken", map, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("getIMTonken: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    // getString throws when "status" or "code" is absent. Such a reply lands in
                    // the catch and neither listener method runs.
                    String status = json.getString("status");
                    String code = json.getString("code");
                    String token = json.optString("token");
                    if ("1".equals(status) && "100".equals(code)) {
                        listener.onSuccess();
                        Intent intent = new Intent();
                        intent.putExtra("serverid", serverId);
                        intent.putExtra("roleid", roleId);
                        intent.putExtra("sdkuid", uid);
                        intent.putExtra("token", token);
                        intent.setClass(activity, IMActivityV2.class);
                        activity.startActivity(intent);
                    } else {
                        listener.onFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.onFailure();
            }
        });
    }

    /**
     * Sends the same signed token request as openIMActivity. On success it shows IMDialog inside
     * the current activity instead of starting a new one, and hands imCallListener through to the
     * dialog.
     */
    public void openIMDialog(final Activity activity, final String serverId, final String roleId, final String uid, final IMTokenListener listener, final OnIMCallListener imCallListener) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        HashMap<String, String> map = new HashMap<String, String>();
        String signSource = AppConfig.getInstance(activity).clientId + getAndroidId(activity) + roleId + time + serverId + uid + "IM_SIGN_SECRET_KEY";
        map.put("userid", uid);
        map.put("serverid", serverId);
        map.put("roleid", roleId);
        map.put("hdinfo", getAndroidId(activity));
        map.put("gameid", AppConfig.getInstance(activity).clientId);
        map.put("rtime", time);
        map.put("sign", Md5Util.md5(signSource.trim()));
        HttpUtil.post("https://imserver.gamesdk.example:12333/getToken", map, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("getIMTonken: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String code = json.getString("code");
                    String token = json.optString("token");
                    if ("1".equals(status) && "100".equals(code)) {
                        listener.onSuccess();
                        IMDialog.show(activity, serverId, roleId, uid, token, "", imCallListener);
                    } else {
                        listener.onFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.onFailure();
            }
        });
    }

    /**
     * Tries three base addresses in turn, each from preferences and falling back to AppConfig's
     * list. The first one that answers becomes the base URL and is reported to the listener.
     */
    public void fetchServerUrls(final Context context, final OnSdkInitListener listener) {//依次请求地址，全部失败时获取备用地址后重新请求
        // The default argument is evaluated even when the preference exists, so AppConfig's list
        // must hold at least three entries for the later fallbacks not to throw.
        final String url = (String) PrefsUtil.get(context, "urllist0", AppConfig.getInstance(context).getUrlList().get(0));
        HttpUtil.get(url, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("response" + url);
                // Any onResponse counts as reachable; the body is not inspected.
                AppConfig.getInstance(context).setBaseUrl(url);
                listener.onSuccess(url);
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                // Runs only after the first address failed at the transport level.
                final String url1 = (String) PrefsUtil.get(context, "urllist1", AppConfig.getInstance(context).getUrlList().get(1));
                HttpUtil.get(url1, new HttpCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        AppConfig.getInstance(context).setBaseUrl(url1);
                        listener.onSuccess(url1);
                    }

                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        // Third and last address before the backup list is consulted.
                        final String url2 = (String) PrefsUtil.get(context, "urllist2", AppConfig.getInstance(context).getUrlList().get(2));
                        HttpUtil.get(url2, new HttpCallback() {
                            @Override
                            public void onResponse(String response, int id) {
                                AppConfig.getInstance(context).setBaseUrl(url2);
                                listener.onSuccess(url2);
                            }

                            @Override
                            public void onFailure(Call call, Exception e, int id) {
                                // When the flag is false, or the backup request fails, the chain
                                // ends without calling the listener at all.
                                if (useBackupUrls) {
                                    HttpUtil.get(AppConfig.getInstance(context).burlPath, new HttpCallback() {
                                        @Override
                                        public void onResponse(String response, int id) {
                                            LogUtil.d("BURL" + response);
                                            try {
                                                JSONObject json = new JSONObject(response);
                                                String status = json.optString("status");//状态
                                                if (status.equals("1")) {
                                                    String url1 = json.optString("url1");
                                                    String url2 = json.optString("url2");
                                                    String url3 = json.optString("url3");
                                                    String suffix = "/";
                                                    if (url1.substring(8).lastIndexOf("/") != -1) {
                                                        suffix = "";
                                                    }
                                                    LogUtil.d("BURL111" + url1 + suffix);

                                                    List<String> urlList = new ArrayList<String>();
                                                    urlList.add(0, url1 + suffix);
                                                    urlList.add(1, url2 + suffix);
                                                    urlList.add(2, url3 + suffix);
                                                    // The new addresses are written to preferences
                                                    // before the recursive call, because fetchServerUrls
                                                    // reads "urllist0" to "urllist2" from preferences
                                                    // first. Without these writes the retry would use
                                                    // the old addresses.
                                                    PrefsUtil.put(context, "urllist0", url1 + suffix);
                                                    PrefsUtil.put(context, "urllist1", url2 + suffix);
                                                    PrefsUtil.put(context, "urllist2", url3 + suffix);
                                                    AppConfig.getInstance(context).setUrlList(urlList);
                                                    // Restarts the whole three-address chain with the
                                                    // new list, using the same listener.
                                                    fetchServerUrls(context, listener);
                                                    useBackupUrls = false;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // A failed backup request is ignored, so the caller of
                                        // fetchServerUrls is never notified.
                                        @Override
                                        public void onFailure(Call call, Exception e, int id) {
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });

    }

    /**
     * Sends both passwords together with the phone token and verification code. On success the
     * listener gets the server's Code; on failure it gets the "info" message.
     */
    public void changePassword(final Context context, final String uid, String areaCode, String phoneNumber, String oldPassword, String newPassword, String token, String code, final ResultListener listener) {
        Map map = new HashMap();
        map.put("area", areaCode);
        map.put("uid", uid);
        map.put("phone", phoneNumber);
        map.put("old_pwd", oldPassword);
        map.put("new_pwd", newPassword);
        map.put("token", token);
        map.put("code", code);
        LogUtil.d("aesString" + map.keySet());


        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).editPwdPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("editPwd response:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("Status");//状态
                    String code = json.optString("Code");
                    String info = json.optString("info");
                    if (status.equals("1")) {
                        listener.success(code);
                    } else {
                        listener.onError(info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.onError("Network connection error");
            }
        });
    }

    /**
     * Binds a phone number to the user's role on a server, using the token and code from the phone
     * verification step.
     */
    public void bindPhone(final Context context, String serverid, String roleid, String uid, String areaCode, String phoneNumber, String token, String code, final OnBindPhoneListener listener) {
        Map map = new HashMap();
        map.put("gameid", AppConfig.getInstance(context).clientId);
        map.put("serverid", serverid);
        map.put("roleid", roleid);
        map.put("uid", uid);
        map.put("phone", phoneNumber);
        map.put("token", token);
        map.put("code", code);
        map.put("area", areaCode);
        LogUtil.d("aesString" + map);


        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).bindPhonePath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("bindPhone response:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("Status");//状态
                    String code = json.optString("Code");
                    String info = json.optString("info");
                    if (status.equals("1")) {
                        listener.success(code);
                    } else {
                        listener.faile(code, info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                // A transport failure is reported through the same faile callback as a server
                // refusal, with code "101", so callers tell the two apart only by the code.
                listener.faile("101", "No network, please check");
            }
        });
    }

    /**
     * Asks the server to send a verification code to the phone and returns the token from the
     * reply through listener.success.
     */
    public void fetchPhoneToken(final Context context, String uid, String phoneNumber, String areaCode, final ResponseListener listener) {
        Map map = new HashMap();
        // The signature source is area, phone and uid in that order, followed by a fixed suffix.
        // For example, area "82", phone "10", uid "7" give the prefix "82107".
        String signSource = areaCode + phoneNumber + uid + "PHONE_SIGN_SALT";
        map.put("uid", uid);
        map.put("phone", phoneNumber);
        map.put("area", areaCode);
        map.put("sign", Md5Util.md5(signSource));
        LogUtil.d("aesString" + map);


        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).phoneCodePath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("getPhonecode response:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("Status");//状态
                    String token = json.optString("token");
                    String info = json.optString("info");
                    if (status.equals("1")) {
                        listener.success(token);
                    } else {
                        listener.onError(info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.onError("No network, please check");
            }
        });
    }

    /**
     * Creates an account, sending the credentials with the client id and secret. Os "1" is the
     * same platform marker the other requests send.
     */
    public void register(final Context context, String username, final String password, String email, final RegisterCallback listener) {
        Map map = new HashMap();
        map.put("Username", username);
        map.put("Password", password);
        map.put("Email", email);
        map.put("Os", "1");
        map.put("Client_id", AppConfig.getInstance(context).clientId);
        map.put("Client_secret", AppConfig.getInstance(context).clientSecret);
        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).registerPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("Status");
                    String code = json.getString("Code");
                    // Both Status "1" and Code "100" are required; any other pair hands the Code
                    // to onFailure.
                    if ("1".equals(status) && "100".equals(code)) {
                        String uid = json.optString("Uid");
                        listener.onSuccess(uid);
                    } else {
                        listener.onFailure(code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.onFailure(e.toString());
            }
        });
    }

    /**
     * The password is encrypted before sending, while the client id, secret and username go as
     * plain fields.
     */
    public void loginWithPassword(final Context context, String clientId, String clientSecret, String username, String password, final InfoListener listener) {
        HashMap loginParams = new HashMap();
        loginParams.put("Client_id", clientId);
        loginParams.put("Client_secret", clientSecret);
        loginParams.put("Username", username);
        String pwd = encrypt(password);
        loginParams.put("Password", pwd);
        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).loginPath, loginParams, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("原生登录接口:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("Status");
                    String uid = json.optString("Uid");
                    String code = json.getString("Code");
                    String msg = json.optString("Msg");
                    if ("1".equals(status) && "100".equals(code)) {
                        listener.onError(uid);
                    } else {
                        listener.onInfo(code, msg);
                    }
                } catch (JSONException e) {
                    // Unlike most methods here, a parse failure is also reported, through onInfo
                    // with the exception text and an empty message.
                    e.printStackTrace();
                    listener.onInfo(e.toString(), "");
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.onInfo(e.toString(), "");
            }
        });
    }

    /**
     * Links a Google account id and email to an SDK user and reports the returned Sdkuid and
     * "isnew" flag through onUpdate.
     */
    public void loginWithGoogle(final Context context, String gameId, String googleId, String email, final UpdateListener listener) {
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map dataMap = new HashMap();
        // The signature is the MD5 of the trimmed ciphertext of googleId, clientId and the
        // timestamp concatenated in that order. The server must rebuild the same string with the
        // "time" field sent below.
        String needEncryption = googleId + AppConfig.getInstance(context).clientId + timeStamp;
        String encryptedUserInfo = encrypt(needEncryption);
        LogUtil.d("aesString" + encryptedUserInfo);
        // Concatenating with "" turns a null id or email into the text "null" rather than leaving
        // the field out.
        dataMap.put("userid", "" + googleId);
        dataMap.put("usermail", "" + email);
        dataMap.put("android_id", "" + getAndroidId(context));
        dataMap.put("os", "1");
        dataMap.put("gameid", AppConfig.getInstance(context).clientId);
        dataMap.put("time", timeStamp);
        dataMap.put("sign", Md5Util.md5(encryptedUserInfo.trim()));
        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).googleLoginPath, dataMap, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("谷歌登录接口: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("Status");
                    String isNew = json.optString("isnew");
                    String uid = json.optString("Sdkuid");
                    if (status.equals("1")) {
                        listener.onUpdate(uid, isNew);
                    } else {
                        listener.onFailure(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.onFailure(e.toString());
            }
        });

    }

    /**
     * First asks the Facebook Graph API for the user's business-scoped ids, then posts them with
     * the access token to the bind endpoint. A Facebook access token must already be current:
     * getCurrentAccessToken() is dereferenced with no null check.
     */
    public void loginWithFacebook(final Context context, final String clientId, final String clientSecret, final FacebookLoginListener listener) {
        final String facebook_api = "https://graph.facebook.com/me/ids_for_business?access_token=" + AccessToken.getCurrentAccessToken().getToken();

        HttpUtil.get(facebook_api, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {

                // The map is final so that the nested bind callback can pass it on to
                // FacebookBinder after success.
                final Map map = new HashMap();
                map.put("Client_id", clientId);
                map.put("Client_secret", clientSecret);
                map.put("android_id", "" + getAndroidId(context));
                map.put("advertiserid", PrefsUtil.get(context.getApplicationContext(), "advertId", ""));
                String accessToken = AccessToken.getCurrentAccessToken().getToken();
                map.put("user_token", accessToken);
                map.put("os", "1");

                try {
                    JSONObject responseJson = new JSONObject(response);
                    JSONArray dataList = responseJson.optJSONArray("data");
                    // Each entry adds an indexed pair. For example, two entries produce fb_id_0,
                    // app_id_0, fb_id_1 and app_id_1.
                    for (int i = 0; i < dataList.length(); i++) {
                        JSONObject data = dataList.optJSONObject(i);

                        String fbid = data.optString("id");
                        map.put("fb_id_" + i, fbid);

                        JSONObject appinfo = data.optJSONObject("app");
                        map.put("app_id_" + i, appinfo.optString("id"));
                    }
                    HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).facebookBindPath, map, new HttpCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            LogUtil.i("关联Facebook接口： " + response);
                            // A null body ends the call silently, and the listener is not told.
                            if (response == null) {
                                return;
                            }
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                String code = responseJson.getString("Code");
                                String msg = responseJson.optString("Msg");
                                String status = responseJson.optString("Status");//2-associated success
                                // Only Status "2" counts as success for this endpoint. Any other
                                // Status passes Code and Msg to onFailure.
                                if ("2".equals(status)) {
                                    String uid = responseJson.optString("Uid");
                                    String isNew = responseJson.optString("Is_new");
                                    // FacebookBinder receives the same parameter map that was just
                                    // accepted, including any fb_id_ and app_id_ entries.
                                    new FacebookBinder(context.getApplicationContext(), map).bind();

                                    listener.onSuccess(uid, isNew);

                                } else {
                                    listener.onFailure(code, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call call, Exception e, int id) {
                            listener.onFailure(e.toString(), "0");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                // When the Graph request fails, the bind is still attempted with the same base
                // fields but no fb_id_ or app_id_ entries.
                final Map map = new HashMap();
                map.put("Client_id", clientId);
                map.put("Client_secret", clientSecret);
                map.put("android_id", "" + getAndroidId(context));
                map.put("advertiserid", PrefsUtil.get(context.getApplicationContext(), "advertId", ""));
                String accessToken = AccessToken.getCurrentAccessToken().getToken();
                map.put("user_token", accessToken);
                map.put("os", "1");

                HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).facebookBindPath, map, new HttpCallback() {

                    @Override
                    public void onResponse(String response, int id) {
                        LogUtil.i(" onError 关联Facebook接口： " + response);
                        if (response == null) {
                            return;
                        }
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            String code = responseJson.getString("Code");
                            String msg = responseJson.optString("Msg");
                            String status = responseJson.optString("Status");//2-associated success
                            if ("2".equals(status)) {
                                String uid = responseJson.optString("Uid");
                                String isNew = responseJson.optString("Is_new");
                                new FacebookBinder(context.getApplicationContext(), map).bind();

                                listener.onSuccess(uid, isNew);

                            } else {
                                listener.onFailure(code, msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, Exception e, int id) {
                        listener.onFailure(e.toString(), "0");
                    }
                });
            }
        });
    }


    /**
     * Uploads Facebook profile fields as a fire-and-forget request: nothing is returned, and the
     * outcome is only logged.
     */
    public void uploadFacebookProfile(Context context, FacebookProfile profile) {
        Map map = new HashMap();
        map.put("Client_id", profile.getClientId());
        map.put("Client_secret", profile.getClientSecret());
        map.put("id", profile.getId());
        map.put("Os", "1");
        // Optional profile fields are added only when non-null, so the server never gets an
        // explicit null for them.
        if (profile.getEmail() != null) {
            map.put("email", profile.getEmail());
        }
        if (profile.getFirstName() != null) {
            map.put("first_name", profile.getFirstName());
        }
        if (profile.getGender() != null) {
            map.put("gender", profile.getGender());
        }
        if (profile.getLastName() != null) {
            map.put("last_name", profile.getLastName());
        }
        if (profile.getLink() != null) {
            map.put("link", profile.getLink());
        }
        if (profile.getLocale() != null) {
            map.put("locale", profile.getLocale());
        }
        if (profile.getName() != null) {
            map.put("name", profile.getName());
        }
        if (profile.getTimezone() != null) {
            map.put("timezone", profile.getTimezone());
        }
        if (profile.getVerified() != null) {
            map.put("verified", profile.getVerified());
        }
        if (profile.getUpdatedTime() != null) {
            map.put("updated_time", profile.getUpdatedTime());
        }

        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).facebookStorePath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("FACEBOOK_STORE" + response);
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                LogUtil.d("FACEBOOK_STORE error" + e);
            }
        });

    }

    /**
     * Asks the server which currency mode applies and stores the answer under "localc". There is
     * no listener, so readers of "localc" see the new value only after this reply arrives.
     */
    public void fetchLocalCurrency(final Context context, String gameId) {
        Map map = new HashMap();
        map.put("gameid", gameId);
        map.put("isios", "0");
        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).currencyPath
                , map
                , new HttpCallback() {
                               @Override
                               public void onResponse(String response, int id) {
                                   LogUtil.i("货币类型接口： " + response);
                                   try {
                                       JSONObject responseJson = new JSONObject(response);
                                       String status = responseJson.optString("Status");//1-ok ,0-fail
                                       // With Status "1", Code "0", "1" or "2" is stored as it is;
                                       // any other Code leaves the previous value unchanged.
                                       if ("1".equals(status)) {
                                           String code = responseJson.optString("Code");
                                           if ("1".equals(code)) {
                                               PrefsUtil.put(context, "localc", "1");
                                           } else if ("2".equals(code)) {
                                               PrefsUtil.put(context, "localc", "2");
                                           } else if ("0".equals(code)) {
                                               PrefsUtil.put(context, "localc", "0");
                                           }
                                       } else if ("0".equals(status)) {
                                           // An explicit failure Status "0" stores "1" rather than
                                           // leaving the previous value.
                                           PrefsUtil.put(context, "localc", "1");
                                           LogUtil.i("检测不到local失败 ");
                                       }


                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                   }
                               }
                               @Override
                               public void onFailure(Call call, Exception e, int id) {
                                   LogUtil.i("获取getlocalcurrency失败" + e.getMessage());
                               }
                       }

        );
    }

    /**
     * Returns the device's Android id string from the content resolver. uploadDeviceInfo reads the
     * same id through Settings.Secure.
     */
    public String getAndroidId(Context context) {

        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reports the session start for a role and receives the server's feature switches. Each switch
     * is stored in preferences, and the listener then gets their boolean form.
     */
    public void fetchActiveInfo(final Context context, String gameId, String gameKey, final String serverId, final String roleId, String uid, final OnActiveListener listener) {

        Map params = new HashMap();
        params.put("gameid", gameId);
        params.put("gamekey", gameKey);
        params.put("uid", uid);
        params.put("serverid", serverId);
        params.put("roleid", roleId);
        params.put("os", "1");
        // storeChannel must be non-null, because equals is called on it. "onestore" maps to source
        // "1", "samsung" to "2", and everything else to "0".
        if (AppConfig.getInstance(context).storeChannel.equals("onestore")){
            params.put("source", "1");
        }else if (AppConfig.getInstance(context).storeChannel.equals("samsung")){
            params.put("source", "2");
        }else {
            params.put("source", "0");
        }

        String version = ZalbeZoUtil.getVersionName(context);//版本号
        params.put("version", version);
        // Concatenating with "" turns a missing push token into the text "null".
        String pushToken = "" + FirebaseInstanceId.getInstance().getToken();
        String advertId = (String) PrefsUtil.get(context.getApplicationContext(), "advertId", "");
        String androidId = getAndroidId(context);
        LogUtil.d("token" + pushToken);
        params.put("dtoken", pushToken);
        params.put("advertiserid", advertId);
        params.put("android_id", androidId);
        String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        params.put("appsflyer_id", appsFlyerId);
        LogUtil.d("map" + params);

        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).activeInfoPath, params, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("getActiveinfo response:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("Status");//状态
                    String fbShare = json.optString("Share");
                    String fbInvite = json.optString("Invite");
                    String fbLike = json.optString("Like");
                    String cnPaymentFlag = json.optString("cnpaymentflag");

                    String rateFlag = json.optString("rateflag");
                    String paymentFlag = json.optString("paymentflag");
                    // getString throws when "show_ques" is absent. That discards the whole reply,
                    // even when Status is "1", and no flags are stored.
                    String showQues = json.getString("show_ques");
                    String fbFlag = json.optString("fbflag");

                    // Flags are written only on Status "1", so a failed reply leaves the previous
                    // values for the is* methods to read.
                    if (status.equals("1")) {
                        PrefsUtil.put(context, "show_ques", showQues);
                        String onestorepayflag = json.optString("onestorepayflag");
                        PrefsUtil.put(context, "onestorepayflag", onestorepayflag);
                        String rewardflag = json.optString("rewardflag");
                        PrefsUtil.put(context, "rewardflag", rewardflag);
                        String isshowtv = json.optString("isshowtv");
                        PrefsUtil.put(context, "isshowtv", isshowtv);
                        String show_bbs = json.optString("show_bbs");
                        PrefsUtil.put(context, "show_bbs", show_bbs);
                        String dailygift = json.optString("dailygift");

                        PrefsUtil.put(context, "fbshare", fbShare);
                        PrefsUtil.put(context, "fbinvite", fbInvite);
                        PrefsUtil.put(context, "fblike", fbLike);
                        PrefsUtil.put(context, "cnpaymentflag", cnPaymentFlag);

                        PrefsUtil.put(context, "rateflag", rateFlag);
                        PrefsUtil.put(context, "paymentflag", paymentFlag);
                        PrefsUtil.put(context, "fbflag", fbFlag);
                        PrefsUtil.put(context, "dailygift", dailygift);

                        // The listener is optional. Its values are read back from the preferences
                        // just written, through the is* methods, so they match what later is*
                        // calls return.
                        if (listener != null) {
                            listener.onSuccess(isFbEnabled(context), isPaymentEnabled(context), isFbActionDone(context), isRateEnabled(context), isShowTv(context), isShowQuestionnaire(context));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Transport failure is silent: no flags change and the listener is not called.
            @Override
            public void onFailure(Call call, Exception e, int id) {
            }
        });


    }

    /**
     * Sends the game id, app version and package name. UpgradeCallback then stores the display
     * switches and shows the upgrade dialog when one is due.
     */
    public void checkUpgrade(Context context, LifecycleListener listener) {
        Map map = new HashMap();
        map.put("gameid",AppConfig.getInstance(context).clientId);
        map.put("version",ZalbeZoUtil.getVersionName(context));
        map.put("currentbuildid",context.getPackageName());
        map.put("isios","0");
        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).upgradePath, map, new UpgradeCallback(this, context, listener));

    }

    /**
     * Stores device identifiers and the encrypted password in preferences, and uploads them unless
     * the stored state says they were already gathered.
     */
    public void uploadDeviceInfo(final Context context, final String gameId, final String username, final String password, final String userId) {
        // The work runs on a new thread because getAdvertisingIdInfo blocks and throws
        // IllegalStateException on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                // Each caught exception leaves adInfo null, and the advertising id is then left
                // out of the upload.
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                String androidid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                String macaddress = wifiManager.getConnectionInfo().getMacAddress();
                String version = android.os.Build.VERSION.RELEASE;


                if ((PrefsUtil.get(context, "android_device_id", "").equals("")) && (PrefsUtil.get(context, "android_mac_address", "").equals(macaddress))) {
                    // device info was already gathered: only refresh the stored username and password
                    PrefsUtil.put(context, "username", username);
                    PrefsUtil.put(context, "password", encrypt(password));
                } else {
                    Map map = new HashMap();
                    if (adInfo != null) {
                        String advertisingId = adInfo.getId();
                        if (advertisingId != null) {
                            map.put("android_advertising_id", advertisingId);
                            PrefsUtil.put(context, "android_advertising_id", advertisingId);
                        }
                    }
                    // Stored under "android_device_id", the key the order methods read back as
                    // "hdid".
                    String deviceID = "";//获取不到imei
                    map.put("android_device_id", deviceID);
                    PrefsUtil.put(context, "android_device_id", deviceID);

                    // Each identifier is added to both the map and preferences only when non-null,
                    // so a missing value keeps any earlier stored one.
                    if (androidid != null) {
                        map.put("android_android_id", androidid);
                        PrefsUtil.put(context, "android_android_id", androidid);
                    }
                    if (macaddress != null) {
                        map.put("android_mac_address", macaddress);
                        PrefsUtil.put(context, "android_mac_address", macaddress);

                    }
                    if (username != null) {
                        map.put("username", username);
                        PrefsUtil.put(context, "username", username);
                    }
                    if (userId != null) {
                        map.put("userid", userId);
                        PrefsUtil.put(context, "userid", userId);
                    }
                    if (gameId != null) {
                        map.put("gameid", gameId);
                        PrefsUtil.put(context, "gameid", gameId);
                    }
                    // A fixed device-type marker, sent with every upload.
                    map.put("devicetype", "2");
                    if (version != null) {
                        map.put("version", version);
                        PrefsUtil.put(context, "version", version);
                    }
                    // The password is stored only in encrypted form, in both branches of the check
                    // above.
                    PrefsUtil.put(context, "password", encrypt(password));

                    // send the device info:
                    LogUtil.d("TELPHONE_INFO=========" + map);
                    // Fire-and-forget: both callbacks are empty, so a failed upload is neither
                    // retried nor reported.
                    HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).telephoneInfoPath, map, new HttpCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                        }

                        @Override
                        public void onFailure(Call call, Exception e, int id) {
                        }
                    });
                }
            }

        }).start();

    }


    /**
     * Asks the server to start password recovery for the username and email. Success needs Status
     * "1" and Code "100"; any other pair reports the Code.
     */
    public void findPassword(Context context, String username, String email, final FindPasswordListener listener) {
        Map map = new HashMap();
        map.put("username", username);
        map.put("email", email);

        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).findPasswordPath, map, new HttpCallback() {
            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("findMyWord onResponse :" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("Status");
                    String code = json.getString("Code");
                    if ("1".equals(status) && "100".equals(code)) {
                        listener.onSuccess();
                    } else {
                        listener.onFailure(code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.onFailure(e.toString());
            }
        });
    }

    /**
     * All encryption goes through here. Any exception from Encryptor is printed and turned into
     * "", so callers never see it and send an empty value instead.
     */
    private String encrypt(String input) {
        try {
            return new Encryptor().encrypt(input);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * True only when fetchActiveInfo last stored exactly "1". Before its first success, the
     * default "0" gives false.
     */
    public Boolean isPaymentEnabled(Context context) {//接口配置是否支付
        String paymentflag = (String) PrefsUtil.get(context, "paymentflag", "0");
        LogUtil.d("paymentflag＝＝＝＝＝＝＝" + paymentflag);
        if ("1".equals(paymentflag)) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as isPaymentEnabled, applied to the "fbflag" preference.
     */
    public Boolean isFbEnabled(Context context) {//接口配置是否Facebook
        String fbflag = (String) PrefsUtil.get(context, "fbflag", "0");
        LogUtil.d("fbflag＝＝＝＝＝＝＝" + fbflag);
        if ("1".equals(fbflag)) {
            return true;
        }
        return false;
    }

    /**
     * Same rule, applied to the "show_ques" preference.
     */
    public Boolean isShowQuestionnaire(Context context) {//接口配置个人信息问卷
        String showQues = (String) PrefsUtil.get(context, "show_ques", "0");
        LogUtil.d("show_ques＝＝＝＝＝＝＝" + showQues);
        if ("1".equals(showQues)) {
            return true;
        }
        return false;
    }

    /**
     * Same rule, applied to the "isshowtv" preference.
     */
    public Boolean isShowTv(Context context) {//接口配置是否展示TV
        String isShowTv = (String) PrefsUtil.get(context, "isshowtv", "0");
        LogUtil.d("isshowtv＝＝＝＝＝＝＝" + isShowTv);
        if ("1".equals(isShowTv)) {
            return true;
        }
        return false;
    }

    /**
     * True when any of the three preferences equals "1". The "isLiked" default is "1", so with
     * nothing stored the result is true.
     */
    public Boolean isFbActionDone(Context context) {//Facebook分享、邀请或点赞是否开启
        String isShared = (String) PrefsUtil.get(context, "fbshare", "0");
        String isInvited = (String) PrefsUtil.get(context, "fbinvite", "0");
        String isLiked = (String) PrefsUtil.get(context, "isLiked", "1");
        if ("1".equals(isShared)
                || "1".equals(isInvited)
                || "1".equals(isLiked)
                ) {
            return true;
        }
        return false;
    }

    /**
     * Same rule, applied to the "rateflag" preference.
     */
    public Boolean isRateEnabled(Context context) {//接口配置是否可以评分
        String rateflag = (String) PrefsUtil.get(context, "rateflag", "0");
        LogUtil.d("rateflag＝＝＝＝＝＝＝" + rateflag);
        if ("1".equals(rateflag)) {
            return true;
        }
        return false;
    }

    /**
     * Asks whether a subscription offer exists for the SKU and passes its banner URL to
     * listener.onResult.
     */
    public void queryFreePurchase(final Activity context, PayParam param, final ErrorListener listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("game_id", AppConfig.getInstance(context).clientId);//游戏在平台上分配的ID
            json.put("os", "1");
            json.put("sku", param.googleSku);//订购商品的唯一标识
            String payloadString = encrypt(json.toString().trim());
            Map orderMap = new HashMap();
            orderMap.put("payload", payloadString);
            // Posts to a fixed host instead of getBaseUrl, so fetchServerUrls' choice of address
            // does not apply here.
            HttpUtil.post("https://apikr.gamesdk.example/v2/payment/subs_portal.php", orderMap, new HttpCallback() {
                @Override
                public void onResponse(String response, int id) {
                    LogUtil.d("FreePurchase:" + response);
                    try {
                        JSONObject result = new JSONObject(response);
                        // An empty JSON object triggers no callback at all. Lowercase "code" and
                        // "status" are read with getString, so a missing key ends in the catch,
                        // also silently.
                        if (result.length() != 0) {
                            String code = result.getString("code");
                            String status = result.getString("status");
                            if (code.equals("100") && status.equals("1")) {
                                String data = result.getString("data");
                                // A success reply with an empty "data" string calls neither
                                // listener method.
                                if (data != null && data.length() != 0) {
                                    JSONObject dataJson = new JSONObject(data);
                                    String banner_url = dataJson.getString("banner_url");
                                    listener.onResult(banner_url);
                                }
                            } else {
                                String message = result.getString("message");
                                listener.onFailure(message);
                                LogUtil.d("GetFreePurchaseInfo:" + message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, Exception e, int id) {
                    LogUtil.d("GetFreePurchaseInfo Fail:" + e.toString());
                    listener.onFailure(e.toString());
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server whether the role's account has a phone bound and routes the answer to
     * unbind, bind or error.
     */
    public void checkBindPhone(Context context, String serverId, String roleId, String uid, final OnCheckBindPhoneListener listener) {
        Map map = new HashMap();
        map.put("Client_id", AppConfig.getInstance(context).clientId);
        map.put("serverid", serverId);
        map.put("roleid", roleId);
        map.put("uid", uid);


        HttpUtil.post(AppConfig.getInstance(context).getBaseUrl() + AppConfig.getInstance(context).checkBindPhonePath, map, new HttpCallback() {

            @Override
            public void onResponse(String response, int id) {
                LogUtil.d("checkbindphone response:" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("status");//状态
                    String code = json.optString("code");
                    // Status "1" with code "100" calls unbind, and status "1" with any other code
                    // calls nothing. Any other status with code "109" calls bind; all remaining
                    // cases call error.
                    if (status.equals("1")) {
                        if (code.equals("100")) {
                            listener.unbind();
                        }
                    } else if (code.equals("109")) {
                        listener.bind();
                    } else {
                        listener.error();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                listener.error();
            }
        });
    }

    /**
     * Fetches the subscription state for the user's role, stores five fields in preferences, and
     * tells the listener which state applies.
     */
    public void queryFreePurchaseStatus(final Activity context, PayParam param, final DialogListener listener) {
        try {
            JSONObject json = new JSONObject();
            json.put("game_id", AppConfig.getInstance(context).clientId);//游戏在平台上分配的ID
            json.put("user_id", param.sdkuid);//第三方游戏的用户ID
            json.put("server_id", param.serverId);
            json.put("role_id", param.roleid);//角色ID
            json.put("sku", param.googleSku);//订购商品的唯一标识
            // The host language defaults to "en-US" when no "lang" preference has been stored.
            String host_lang = (String) PrefsUtil.get(context, "lang", "en-US");
            json.put("host_lang", host_lang);
            String payloadString = encrypt(json.toString().trim());
            Map orderMap = new HashMap();
            orderMap.put("payload", payloadString);
            // Reads the baseUrl field directly rather than through getBaseUrl(), unlike most
            // methods here.
            HttpUtil.post(AppConfig.getInstance(context).baseUrl + AppConfig.getInstance(context).freePurchaseStatusPath, orderMap, new HttpCallback() {
                @Override
                public void onResponse(String response, int id) {
                    LogUtil.d("FreePurchase:" + response);
                    try {
                        JSONObject result = new JSONObject(response);
                        if (result.length() != 0) {
                            String code = result.getString("code");
                            String status = result.getString("status");
                            if (code.equals("100") && status.equals("1")) {
                                String data = result.getString("data");
                                if (data != null && data.length() != 0) {
                                    JSONObject dataJson = new JSONObject(data);
                                    String banner_url = dataJson.getString("banner_url");
                                    String is_purchasable = dataJson.getString("is_purchasable");
                                    String purchase_status = dataJson.getString("purchase_status");
                                    String refund_status = dataJson.getString("refund_status");
                                    String giftpack_status = dataJson.getString("giftpack_status");
                                    String google_order_id = dataJson.getString("google_order_id");
                                    // "google_order_id" is stored here so that refundFreePurchase
                                    // can find it. A refund therefore needs a successful status
                                    // query first.
                                    PrefsUtil.put(context, "is_purchasable", is_purchasable);//1/0是否可购买
                                    PrefsUtil.put(context, "purchase_status", purchase_status);//是否已订购
                                    PrefsUtil.put(context, "giftpack_status", giftpack_status);
                                    PrefsUtil.put(context, "refund_status", refund_status);
                                    PrefsUtil.put(context, "google_order_id", google_order_id);
                                    // purchase_status "0" with is_purchasable "0" calls onStart.
                                    // "0" with any other is_purchasable calls onFail. "1" calls
                                    // onComplete. Any other value calls nothing, although the
                                    // fields are still stored.
                                    if ( purchase_status!=null) {
                                        if (purchase_status.equals("0")) {
                                            if (is_purchasable.equals("0")) {
                                                listener.onStart();
                                            } else {
                                                listener.onFail(purchase_status, banner_url);
                                            }
                                        } else if (purchase_status.equals("1")) {
                                            listener.onComplete(purchase_status, banner_url);
                                        }
                                    }

                                }
                            } else {
                                String message = result.getString("message");
                                listener.onError(message);
                                LogUtil.d("GetFreePurchaseInfo:" + message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, Exception e, int id) {
                    LogUtil.d("GetFreePurchaseInfo Fail:" + e.toString());
                    listener.onError(e.toString());
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a refund request for the order id stored by queryFreePurchaseStatus, with the caller's
     * action passed through unchanged.
     */
    public void refundFreePurchase(final Activity context, PayParam param, String action,final PurchaseCallback listener) {
        try {
            String google_order_id = (String) PrefsUtil.get(context, "google_order_id", "");
            // Fails fast, without a network call, when no order id has been stored yet.
            if (ZalbeZoUtil.isNullOrEmpty(google_order_id)) {
                listener.onFailure("google_order_id is null");
                return;
            }
            JSONObject json = new JSONObject();
            json.put("game_id", AppConfig.getInstance(context).clientId);//游戏在平台上分配的ID
            json.put("user_id", param.sdkuid);//第三方游戏的用户ID
            json.put("server_id", param.serverId);//区ID
            json.put("role_id", param.roleid);//角色ID
            json.put("google_order_id", google_order_id);//谷歌订单id
            json.put("action", action);
            String host_lang = (String) PrefsUtil.get(context, "lang", "en-US");
            json.put("host_lang", host_lang);

            String payloadString = encrypt(json.toString().trim());
            Map orderMap = new HashMap();
            orderMap.put("payload", payloadString);


            HttpUtil.post(AppConfig.getInstance(context).baseUrl + AppConfig.getInstance(context).refundPath, orderMap, new HttpCallback() {
                @Override
                public void onResponse(String response, int id) {
                    LogUtil.d("freePurchaseRefund:" + response);
                    try {
                        JSONObject result = new JSONObject(response);
                        if (result.length() != 0) {
                            String code = result.getString("code");
                            String status = result.getString("status");
                            if (code.equals("100") && status.equals("1")) {
                                // The listener receives the fixed text "success" rather than any
                                // field from the reply.
                                listener.onSuccess( "success");

                            } else {
                                String message = result.getString("message");
                                listener.onFailure(message);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, Exception e, int id) {
                    listener.onFailure(e.toString());
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }




}
