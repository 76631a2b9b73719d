/*
 * Stand-in for the SDK's platform server (accounts, orders, purchase checks, switches, the IM token,
 * the backup-URL service and Facebook's ids lookup), which can't be had here. A small local HTTP
 * server on the JDK's own HttpServer: it answers each path the SDK calls, in the JSON forms its
 * callers parse, computed from each request and from what earlier requests stored (accounts,
 * orders, verified purchases, phone codes). Encrypted "payload" fields are read with the key the
 * protocol shares with the SDK's Encryptor. Not part of the SDK; the example run and tests start it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlatformServer {
    private static final byte[] KEY = "zalbezo-sdk-2024".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "zalbezo-iv-00001".getBytes(StandardCharsets.UTF_8);

    /**
     * The switches the server gives out (upgrade and activation replies); a run may change them.
     */
    public final Map<String, String> settings = new ConcurrentHashMap<>();

    private final HttpServer http;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, String> orderUsers = new ConcurrentHashMap<>();
    // Verified purchases by user and SKU: {google order id, refund_status, giftpack_status}, the
    // states in RefundDialog's meaning (1 claimable, 2 received, 0 not available).
    private final Map<String, String[]> purchases = new ConcurrentHashMap<>();
    private final Map<String, String[]> phoneCodes = new ConcurrentHashMap<>();
    private final Map<String, String> boundPhones = new ConcurrentHashMap<>();
    private final Set<String> claimedRewards = new HashSet<>();
    private final Set<String> sharedEvents = new HashSet<>();
    private final Random random = new Random();
    private int nextUid = 100001;
    private int nextOrder = 1;

    private static class Account {
        String uid, name, password, email;
    }

    public PlatformServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        for (String off : new String[]{"isUpdate", "show_bbs", "show_ques", "isShowNavBBS", "isshowtv", "isShowBBS", "isShowCafe"}) {
            settings.put(off, "0");
        }
        for (String on : new String[]{"isShowFloat", "isShowContact", "paymentflag", "fbflag", "rateflag"}) {
            settings.put(on, "1");
        }
        settings.put("Status", "0");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The base URL the SDK is pointed at, ending with "/".
     */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    /**
     * Reads an encrypted payload as the server protocol needs.
     */
    public static String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> in = parse(exchange.getRequestURI().getRawQuery());
        in.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String reply;
        try {
            if (in.containsKey("payload")) {
                JSONObject payload = new JSONObject(decrypt(in.get("payload")));
                for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    in.put(key, payload.optString(key));
                }
            }
            if (in.containsKey("order_info")) {
                in.putAll(parse(in.get("order_info")));
            }
            synchronized (this) {
                reply = answer(path, in).toString();
            }
        } catch (Exception e) {
            reply = "{\"status\":\"0\",\"Status\":\"0\",\"message\":" + JSONObject.quote(e.toString()) + "}";
        }
        System.out.println("[platform server] " + exchange.getRequestMethod() + " " + path + " -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String path, Map<String, String> in) throws JSONException {
        JSONObject out = new JSONObject();
        switch (path) {
            case "/":
                return out.put("Status", "1");
            case "/v2/burl.php":
                return out.put("status", "1").put("url1", url()).put("url2", url()).put("url3", url());
            case "/v2/user/register.php":
                return register(in, out);
            case "/v2/user/login.php": {
                Account account = accounts.get(in.get("Username"));
                if (account == null) {
                    return out.put("Status", "0").put("Code", "101").put("Msg", "no such account");
                }
                if (!account.password.equals(decryptOrEmpty(in.get("Password")))) {
                    return out.put("Status", "0").put("Code", "103").put("Msg", "wrong password");
                }
                return out.put("Status", "1").put("Code", "100").put("Uid", account.uid);
            }
            case "/v2/user/find_password.php": {
                Account account = accounts.get(in.get("username"));
                boolean known = account != null && account.email.equals(in.get("email")) && !account.email.isEmpty();
                return out.put("Status", known ? "1" : "0").put("Code", known ? "100" : "102");
            }
            case "/v2/user/edit_password.php": {
                Account account = byUid(in.get("uid"));
                if (account == null || !account.password.equals(in.get("old_pwd"))) {
                    return out.put("Status", "0").put("Code", "103").put("info", "wrong password");
                }
                account.password = in.get("new_pwd");
                return out.put("Status", "1").put("Code", "100").put("uid", account.uid);
            }
            case "/v2/user/bind_account.php": {
                Account old = accounts.get(in.get("OldUsername"));
                if (old == null || !old.uid.equals(in.get("Userid")) || !old.password.equals(in.get("OldPassword"))) {
                    return out.put("Status", "0").put("Code", "103");
                }
                if (accounts.containsKey(in.get("Username"))) {
                    return out.put("Status", "0").put("Code", "401");
                }
                accounts.remove(old.name);
                old.name = in.get("Username");
                old.password = in.get("Password");
                accounts.put(old.name, old);
                return out.put("Status", "1").put("Code", "100");
            }
            case "/v2/user/google_login.php": {
                boolean isNew = !accounts.containsKey("google:" + in.get("userid"));
                Account account = account("google:" + in.get("userid"), "", in.get("usermail"));
                return out.put("Status", "1").put("Sdkuid", account.uid).put("isnew", isNew ? "1" : "0");
            }
            case "/me/ids_for_business": {
                // Any token gets an id, derived from its hash, where Facebook's Graph API checks
                // the token first.
                String user = "fb" + Math.abs(String.valueOf(in.get("access_token")).hashCode());
                JSONObject app = new JSONObject().put("id", "app" + settings.getOrDefault("facebook_app", "1"));
                return out.put("data", new JSONArray().put(new JSONObject().put("id", user).put("app", app)));
            }
            case "/v2/user/facebook_bind.php": {
                String key = "facebook:" + in.getOrDefault("fb_id_0", in.get("user_token"));
                boolean isNew = !accounts.containsKey(key);
                return out.put("Status", "2").put("Code", "100").put("Uid", account(key, "", "").uid).put("Is_new", isNew ? "1" : "0");
            }
            case "/v2/user/facebook_store.php":
            case "/v2/user/telephone_info.php":
                return out.put("Status", "1");
            case "/v2/phone/send_code.php": {
                String token = "tk" + random.nextInt(1000000);
                // The code is only printed to standard output and never sent to the phone, so a
                // run reads it from the log to bind.
                String code = String.valueOf(100000 + random.nextInt(900000));
                phoneCodes.put(token, new String[]{in.get("uid"), in.get("area") + in.get("phone"), code});
                System.out.println("[platform server] code for +" + in.get("area") + " " + in.get("phone") + ": " + code);
                return out.put("Status", "1").put("Code", "100").put("token", token);
            }
            case "/v2/phone/bind.php": {
                String[] sent = phoneCodes.get(String.valueOf(in.get("token")));
                if (sent == null || !sent[2].equals(in.get("code"))) {
                    return out.put("Status", "0").put("Code", "102").put("info", "wrong code");
                }
                boundPhones.put(in.get("uid"), sent[1]);
                return out.put("Status", "1").put("Code", "100");
            }
            case "/v2/phone/check_bind.php":
                return boundPhones.containsKey(in.get("uid")) ? out.put("status", "0").put("code", "109") : out.put("status", "1").put("code", "100");
            case "/v2/game/upgrade.php":
            case "/v2/game/active_info.php":
                for (Map.Entry<String, String> setting : settings.entrySet()) {
                    out.put(setting.getKey(), setting.getValue());
                }
                return path.endsWith("active_info.php") ? out.put("Status", "1") : out.put("urlBuildid", in.get("currentbuildid"));
            case "/v2/game/local_currency.php":
                return out.put("Status", "1").put("Code", settings.getOrDefault("localc", "1"));
            case "/v2/game/float_share.php": {
                JSONObject info = new JSONObject().put("sharepic", url() + "share.png").put("content", "game " + in.get("Client_id"))
                        .put("url", url() + "game").put("appurl", url() + "app").put("cafe_url", url() + "cafe");
                return out.put("Status", "1").put("Code", "100").put("info", info.toString());
            }
            case "/v2/feature/gift_info.php":
                return out.put("Status", "1").put("Code", "100").put("Share", "2").put("Invite", "2").put("Likelink", url() + "like");
            case "/v2/feature/share.php": {
                String event = in.get("uid") + "/" + in.get("roleid");
                if ("1".equals(in.get("sendpack"))) {
                    sharedEvents.add(event);
                }
                return out.put("Status", "2").put("id", "1").put("title", "share").put("sharelink", url() + "share/1")
                        .put("sharepic", url() + "share.png").put("isend", sharedEvents.contains(event) ? "1" : "0")
                        .put("shareExplain", "Share the game to get the gift.");
            }
            case "/getToken":
                return out.put("status", "1").put("code", "100").put("token", "im" + Math.abs((in.get("userid") + in.get("rtime")).hashCode()));
            case "/v2/payment/google_order.php":
            case "/v2/payment/onestore_order.php":
            case "/v2/payment/samsung_order.php": {
                String orderId = "EY" + (nextOrder++);
                JSONObject data = new JSONObject().put("ey_order_id", orderId).put("cp_order_id", in.get("cp_order_id"))
                        .put("sku", in.get("sku")).put("amount", in.get("amount"));
                orders.put(orderId, data);
                orderUsers.put(orderId, String.valueOf(in.get("user_id")));
                return out.put("status", "1").put("code", "100").put("message", "ok").put("data", data);
            }
            case "/v2/payment/google_verify.php":
            case "/v2/payment/onestore_callback.php": {
                String orderId = String.valueOf(in.get("ey_order_id"));
                // Any order this server created is accepted once, with no purchase token or
                // receipt checked.
                JSONObject order = orders.remove(orderId);
                if (order == null) {
                    return out.put("status", "0").put("code", "404").put("message", "unknown order");
                }
                purchases.put(orderUsers.get(orderId) + "/" + order.getString("sku"), new String[]{"GPA." + orderId, "1", "1"});
                return out.put("status", "1").put("code", "100").put("message", "ok").put("AfTrack", "0");
            }
            case "/v2/payment/onestore_manage_subs.php":
                return out.put("status", "1").put("code", "100");
            case "/v2/payment/free_purchase_refund.php": {
                // action 1 takes the refund, 2 the gift pack; either closes off the other
                boolean refund = "1".equals(in.get("action"));
                for (Map.Entry<String, String[]> purchase : purchases.entrySet()) {
                    String[] bought = purchase.getValue();
                    if (purchase.getKey().startsWith(in.get("user_id") + "/") && bought[0].equals(in.get("google_order_id"))) {
                        if (!"1".equals(bought[refund ? 1 : 2])) {
                            return out.put("status", "0").put("code", "102").put("message", "not available");
                        }
                        bought[1] = refund ? "2" : "0";
                        bought[2] = refund ? "0" : "2";
                        return out.put("status", "1").put("code", "100");
                    }
                }
                return out.put("status", "0").put("code", "404").put("message", "unknown order");
            }
            case "/v2/feature/google_prereg_reward.php":
                return claimedRewards.add(in.get("role_id") + "/" + in.get("sku")) ? out.put("status", "1").put("code", "100")
                        : out.put("status", "0").put("code", "240").put("message", "already claimed");
            case "/v2/payment/subs_portal.php":
                return out.put("status", "1").put("code", "100").put("data", new JSONObject().put("banner_url", url() + "banner/" + in.get("sku")).toString());
            case "/v2/payment/free_purchase_status.php": {
                String[] bought = purchases.getOrDefault(in.get("user_id") + "/" + in.get("sku"), new String[]{"", "0", "0"});
                JSONObject data = new JSONObject().put("banner_url", url() + "banner/" + in.get("sku"))
                        .put("is_purchasable", "1").put("purchase_status", bought[0].isEmpty() ? "0" : "1")
                        .put("refund_status", bought[1]).put("giftpack_status", bought[2]).put("google_order_id", bought[0]);
                return out.put("status", "1").put("code", "100").put("data", data.toString());
            }
            default:
                return out.put("status", "0").put("Status", "0").put("code", "404").put("message", "no such path " + path);
        }
    }

    private JSONObject register(Map<String, String> in, JSONObject out) throws JSONException {
        String name = in.getOrDefault("Username", "");
        String password = in.getOrDefault("Password", "");
        if (name.isEmpty()) {
            return out.put("Status", "0").put("Code", "101");
        }
        if (password.length() < 6) {
            return out.put("Status", "0").put("Code", "103");
        }
        if (accounts.containsKey(name)) {
            return out.put("Status", "0").put("Code", "401");
        }
        return out.put("Status", "1").put("Code", "100").put("Uid", account(name, password, in.getOrDefault("Email", "")).uid);
    }

    private Account account(String name, String password, String email) {
        Account account = accounts.get(name);
        if (account == null) {
            account = new Account();
            account.uid = String.valueOf(nextUid++);
            account.name = name;
            account.password = password;
            account.email = email == null ? "" : email;
            accounts.put(name, account);
        }
        return account;
    }

    private Account byUid(String uid) {
        for (Account account : accounts.values()) {
            if (account.uid.equals(uid)) {
                return account;
            }
        }
        return null;
    }

    private static String decryptOrEmpty(String encrypted) {
        try {
            return decrypt(encrypted);
        } catch (Exception e) {
            return "";
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
