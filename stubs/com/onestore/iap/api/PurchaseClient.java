// Stand-in for the ONE store IAP SDK (not the real one): behaves like a store app that sells
// nothing unless a test has set a purchase up. Purchases are signed with the fixed key pair whose
// public half is the SDK's onestore_public_key setting.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PurchaseClient {

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface QueryProductsListener {
        void onSuccess(List<ProductDetail> productDetailList);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();

        void onError(IapResult result);
    }

    public interface QueryPurchaseListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();

        void onError(IapResult result);
    }

    public interface PurchaseFlowListener {
        void onSuccess(PurchaseData purchaseData);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();

        void onError(IapResult result);
    }

    public interface ConsumeListener {
        void onSuccess(PurchaseData purchaseData);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();

        void onError(IapResult result);
    }

    public interface BillingSupportedListener {
        void onSuccess();

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();

        void onError(IapResult result);
    }

    public interface LoginFlowListener {
        void onSuccess();

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();

        void onError(IapResult result);
    }

    private static final String PURCHASE_ACTION = "com.onestore.iap.api.PURCHASE";
    private static final String LOGIN_ACTION = "com.onestore.iap.api.LOGIN";
    private static final String STORE_APP_PAGE = "https://onestore.example/iap-service";

    // PKCS#8 private key of the stand-in store.
    private static final String PRIVATE_KEY =
            "MIIElHBDQEWVPogbxreL5s0AFHRNPWNKJAIomkOvCcWQPqCPRVBlibeHN6YEGKjLpTWaSHircqnT/pbHu2Bg0Ml/"
            + "QFdLg6UnPNRkGjOR2SF1oRk7rwkFaxVePX4KmvMZdwfNrDo0w7i5KqCBKKyRaEYz2c+4Zv/319uVxjhzk+rEkUXq"
            + "iKUNntUc2luLzkme9EfVkO/lLRctXy30AB5OPbw5Sribf7myAdCrB5Up6A53/SqFrN2Wum+Uedw37W6f07j24hpY"
            + "OxuJYZVMBWPsXBh/GEZnws7Lu6swWN9U2u/NroadmR7iN/DuPw8SToTzqY5/Mhfy/6RwQ5o742C9gQ2T2gfqhkVr"
            + "uMK1PYH2F2aiy5ATV2GCmh2jkBbhANxrk7Q6zXYUDqYRJQHBwhYZObo7iRTH7otH5do0l+xU/M7d6OlLh2modrMg"
            + "ewqNGNX4dgAv+VPmGcq0rmeetlImV1OjnSPgGluqVVs+BUpjli5jQxgAkrk7lNoj9O3X/wuopmsKiTVGJ72bYqC6"
            + "puBTGqXXCeYFKjGC0N+wuALQsRBOKCStdwcT3bk5bznsvFgyQXZo0BIRWk67AyOGFMFnFpdSISbsgUz6NZ9fyGhW"
            + "uaUMSZOFgLB+QQp+E6Jv2WRijSrKYbJ5mfzhPVGz6mjoF9DQpwzjBGBNerY24z+69tm+t8lYGMnvFOVKkzh1j7OH"
            + "ttG3K7I6sggV2XK/3Ek/MEr2IpHdWVwm0SUL5FCAvGVObPLBycjTsZDuQXmCOuTA/4DUacetRjjS4knNr/JwoqAP"
            + "hkn1iSHp0XUfpY0ARcqGcdyX8VLmAcee8nO8+b+8IEkNBFLFFu1pnggUvkweSF10AVa3v7Puy82buP2yHMnau9MU"
            + "fYfVmuU6YytqxhbMgrRuQ/Y0IXQcY87a+5gM4tuVeSEDkAYKLgPOysaH6N4Xg9rnS9/HxgIuC0cAFiS9KJTASp5D"
            + "Z++hPAtwz817173nCwH9rGp4UbPoUDC5Lir4qVbZgW945UT0kWkHOjjBheCzV2xrpdmpum9hTHnCm5CubghHwAPA"
            + "6lOUhg33LGOnPoVRiJdKhJJgQVA5d9M/QboMqqc5EzKTtBIEiDqa8vh7cMOvMtkUECMHv8tJCDE00TV6StO3G1TX"
            + "YnjoTtQh8IKw4/u3+zV1GmQC89RdK8Ava7UPBdUB4Ys3DDQGezNAZuy2RGP3y52opGW4wf7uFj9Wq+yZFGMzK/L8"
            + "P46Cxa6YmFEzeEbjf9sXihhNurWeiJQsbWnfkZvZRyJTUSZC5zbzxVSEwOBsVkjLzib7Q09RCpmoYTnfb9aiL/+C"
            + "V8+diZcyHcdvCFbfaTaanUHgm/b8xQ2zF2/y15ELzOqXz2PiL53mWJ7DUYoY7i9YLb9Vy4S+H+aduit5EPQTtiDf"
            + "SOLmfl14KRkrVRGz9vaK8YkMJYqODe8L99tylZNEoMLNiwrxoDO/icT4E5unszvVMuTQFrM11WFijwMdQP0wSC6X"
            + "TusUBlVRiuL2BQQ6Dc8pdiLJs0O3U1uT57wWFlURRvKBUhvc5+YwSz06IyQPOmtTIJiMxxJ3Bmx87EuKGDqWT7UC"
            + "4+N3h6RBcUc0JDtt4ka9MU0k8hxxvUaPqoXEJW==";

    // Store state is static because tests set purchases up before the SDK builds its client.
    private static final Map<String, Boolean> setUpPurchases = new HashMap<>();
    private static final Map<String, List<PurchaseData>> ownedPurchases = new HashMap<>();
    // Earlier purchases a test added; they get the app's package name and are signed when first
    // queried.
    private static final Map<String, List<JSONObject>> earlierPurchases = new HashMap<>();

    private final Context context;
    private PurchaseFlowListener purchaseFlowListener;
    private String purchaseFlowProductType;
    private LoginFlowListener loginFlowListener;

    /** The public key is not used: the SDK verifies signatures itself. */
    public PurchaseClient(Context context, String base64PublicKey) {
        this.context = context;
    }

    public void connect(ServiceConnectionListener listener) {
        // Answers at once, before connect returns, where ONE store's client binds to the store
        // service and answers later.
        listener.onConnected();
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        // Always reports billing as supported, whatever the API version, without asking a store
        // app as the real client does.
        listener.onSuccess();
    }

    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        List<JSONObject> earlier = earlierPurchases.remove(productType);
        if (earlier != null) {
            for (JSONObject json : earlier) {
                own(productType, signedPurchase(json, context.getPackageName(), true));
            }
        }
        // The listener hears back before this method returns and apiVersion is ignored, unlike the
        // store's asynchronous answer.
        listener.onSuccess(new ArrayList<>(ownedPurchases.getOrDefault(productType, Collections.emptyList())), productType);
    }

    /**
     * Starts the store's purchase screen for result. Its intent carries the extras "productId" and
     * "developerPayload", and, when a test set a purchase up for the product, "purchaseData" and
     * "signature". The answer comes back through handlePurchaseData.
     */
    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName,
                                        String productType, String developerPayload, String gameUserId, boolean promotionApplicable,
                                        PurchaseFlowListener listener) {
        purchaseFlowListener = listener;
        purchaseFlowProductType = productType;
        Intent intent = new Intent(PURCHASE_ACTION)
                .putExtra("productId", productId)
                .putExtra("developerPayload", developerPayload);
        Boolean validSignature = setUpPurchases.remove(productId);
        if (validSignature != null) {
            PurchaseData purchase = signedPurchase(purchaseJson(productId, developerPayload, 0), activity.getPackageName(), validSignature);
            intent.putExtra("purchaseData", purchase.getPurchaseData())
                    .putExtra("signature", purchase.getSignature());
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public boolean handlePurchaseData(Intent data) {
        String purchaseData = data == null ? null : data.getStringExtra("purchaseData");
        String signature = data == null ? null : data.getStringExtra("signature");
        if (purchaseData == null || signature == null) {
            purchaseFlowListener.onError(IapResult.RESULT_USER_CANCELED);
            return false;
        }
        PurchaseData purchase;
        try {
            // The signature is never checked here, so a purchase set up with validSignature false
            // still reaches onSuccess; ONE store's client checks signatures against the public key
            // given to its constructor.
            purchase = new PurchaseData(purchaseData, signature);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        own(purchaseFlowProductType, purchase);
        purchaseFlowListener.onSuccess(purchase);
        return true;
    }

    /** Removes the purchase from what the store holds, so its product can be bought again. */
    public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
        for (List<PurchaseData> purchases : ownedPurchases.values()) {
            // Consumption happens at once in this process's memory and is answered before
            // returning, rather than going through the store service.
            if (purchases.removeIf(owned -> owned.getPurchaseId().equals(purchaseData.getPurchaseId()))) {
                listener.onSuccess(purchaseData);
                return;
            }
        }
        listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
    }

    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        loginFlowListener = listener;
        activity.startActivityForResult(new Intent(LOGIN_ACTION), requestCode);
    }

    public boolean handleLoginData(Intent data) {
        if (data == null) {
            return false;
        }
        // Any non-null result counts as a successful login, whatever extras it carries.
        loginFlowListener.onSuccess();
        return true;
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        // Opens a fixed web page rather than ONE store's flow that updates or installs the store
        // app.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP_PAGE)));
    }

    /** Test hook: the next purchase flow for this product buys it. */
    public static void setUpPurchase(String productId, boolean validSignature) {
        setUpPurchases.put(productId, validSignature);
    }

    /** Test hook: an earlier purchase, signed, that is still owned under this type. */
    public static void addOwnedPurchase(String productType, String productId, String developerPayload, int recurringState) {
        earlierPurchases.computeIfAbsent(productType, key -> new ArrayList<>())
                .add(purchaseJson(productId, developerPayload, recurringState));
    }

    /** Test hook: clears all store state. */
    public static void reset() {
        setUpPurchases.clear();
        ownedPurchases.clear();
        earlierPurchases.clear();
    }

    private static void own(String productType, PurchaseData purchase) {
        ownedPurchases.computeIfAbsent(productType, key -> new ArrayList<>()).add(purchase);
    }

    private static JSONObject purchaseJson(String productId, String developerPayload, int recurringState) {
        try {
            return new JSONObject()
                    .put("orderId", "ONESTORE-" + UUID.randomUUID())
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseId", UUID.randomUUID().toString())
                    .put("developerPayload", developerPayload)
                    .put("purchaseState", 0)
                    .put("recurringState", recurringState);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs the purchase text with SHA512withRSA; an invalid signature is made over other text. */
    private static PurchaseData signedPurchase(JSONObject json, String packageName, boolean validSignature) {
        try {
            String purchaseData = json.put("packageName", packageName).toString();
            Signature signer = Signature.getInstance("SHA512withRSA");
            signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            signer.update((validSignature ? purchaseData : purchaseData + " ").getBytes(StandardCharsets.UTF_8));
            return new PurchaseData(purchaseData, Base64.getEncoder().encodeToString(signer.sign()));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
