/*
 * Runs in-app and subscription purchases through the Play Billing client and a game server, then
 * reports the outcome to the game's listeners. A pay call stores the order fields on a single
 * shared instance, looks for an owned purchase of the SKU, and either verifies it or asks the
 * server for an order. That order id and currency go into the billing flow, which brings the
 * purchase back through purchasesListener, verifyOrder and handleRechargeResponse. Consuming the
 * purchase then ends the flow in consumeListener. A separate branch sends a pre-registration
 * purchase to a reward endpoint. initBillingClient must run before any other call, and starting a
 * new payment overwrites the fields of the last one.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.listener.CancelListener;
import com.zalbezo.gp.listener.OnPayCompleteListener;
import com.zalbezo.gp.listener.OnPrePayDialogListener;
import com.zalbezo.gp.listener.StatusListener;
import com.zalbezo.gp.utils.AnalyticsTracker;
import com.zalbezo.gp.utils.DialogUtil;
import com.zalbezo.gp.utils.Encryptor;
import com.zalbezo.gp.utils.ZalbeZoUtil;
import com.zalbezo.gp.utils.HttpCallback;
import com.zalbezo.gp.utils.HttpUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;
import com.zalbezo.gp.utils.PrefsUtil;
import com.zalbezo.gp.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one manager exists per process, so every field below holds the state of the payment in
 * progress, and later asynchronous callbacks read whatever the latest pay call wrote.
 */
public class GooglePayManager {
    private String productName;
    private String amount;
    private String cpOrderId;
    /**
     * The Activity used for dialogs, toasts and config lookups in callbacks; each pay call and
     * initBillingClient replace it.
     */
    private Activity activity;
    /**
     * Set by setPayCallback; gets onCancel or onSuccess from onPayFailed and onPaySuccess, and may
     * stay null.
     */
    private CancelListener payCallback;
    private String skuId;
    private String customText;
    private String gameId;
    private String roleId;
    private String sdkUserId;
    private String serverId;
    private String currencyUnit;
    /**
     * Per-call listener that gets onComplete when a flow ends, on success, failure or rejected
     * input alike.
     */
    private OnPayCompleteListener resultCallback;
    /**
     * Written only by queryPurchasesByType; handleRechargeResponse reads it to decide whether to
     * consume the purchase or report success at once.
     */
    private String payType;

    private static GooglePayManager instance;

    /**
     * Lazy creation with a second null check inside the lock, so threads that race on the first
     * call still share one instance.
     */
    public static GooglePayManager getInstance() {
        if (instance == null) {
            synchronized (GooglePayManager.class) {
                if (instance == null) {
                    instance = new GooglePayManager();
                }
            }
        }
        return instance;
    }

    /**
     * Built in initBillingClient; the pay, query and release methods dereference it without a null
     * check.
     */
    BillingClient billingClient;

    /**
     * Filled by SkuQueryCallback just before BillingFlowRunnable reads it on the UI thread.
     */
    SkuDetails skuDetails;
    /**
     * Price currency of the last queried SKU. BillingFlowRunnable writes it into the profile id so
     * verifyOrder can read it back.
     */
    String currencyCode = "";


    /**
     * Must run before the pay and query methods, because they use billingClient directly.
     */
    public void initBillingClient(Context mContext) {
        // The cast requires an Activity; any other Context throws ClassCastException here.
        activity = (Activity) mContext;
        // Pending purchases are enabled, and purchasesListener is registered so every billing-flow
        // result comes back into this class.
        billingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(purchasesListener).build();
        // The connection is only logged. The pay methods check isReady later and do nothing when
        // it is false.
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        LogUtil.d("onBillingSetupFinished");
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    LogUtil.d("onBillingServiceDisconnected");
                }
            });
        }

    }

    /**
     * Entry point after launchBillingFlow. A successful batch is acknowledged and each purchase is
     * sent to the server; a cancel or error ends the flow as failed.
     */
    PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // A null list with an OK code falls through to the final else branch and is treated as
            // a failure.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                LogUtil.d("正常购买成功");
                for (Purchase purchase : purchases) {
                    LogUtil.d("正常购买成功" + purchase.isAcknowledged());
                    // Acknowledgement matters most for subscriptions, which are never consumed.
                    // Its result is only logged, and verification goes ahead either way.
                    if (!purchase.isAcknowledged()) {

                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                LogUtil.d("billingResult" + billingResult.getResponseCode());
                            }
                        };

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                    }
                    // Verification runs even for purchases that were already acknowledged, so a
                    // purchase reported again is sent to the server again.
                    verifyOrder(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                LogUtil.d("用户取消");
                // A user cancel and every other error code both end the flow as failed; the two
                // branches differ only in their log text.
                onPayFailed();
                // Handle an error caused by a user cancelling the purchase flow.
            } else {
                LogUtil.d("其他");
                onPayFailed();
                // Handle any other error codes.
            }
        }
    };

    /**
     * Shared by every consumeAsync call in this class. A consumed purchase is the only path to
     * onPaySuccess for in-app items.
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                LogUtil.d("消费成功");
                onPaySuccess();
            } else {
                LogUtil.d("返回");
                onPayFailed();
            }
        }

    };


    /**
     * Pre-registration entry point. It checks the same inputs as the pay methods, then looks for
     * an owned purchase of skuId to claim a reward, and never creates an order.
     */
    public void startPrePay(Activity mContext, String serverId, String roleId, String sdkUserId, final String skuId, OnPayCompleteListener _resultCallback) {
        activity = mContext;
        // Unlike payInApp, a non-null customText left over from an earlier payment is kept here.
        if (customText == null) customText = "";
        resultCallback = _resultCallback;
        gameId = AppConfig.getInstance(mContext).gameId;
        currencyUnit = AppConfig.getInstance(mContext).currencyUnit;
        this.roleId = roleId;
        this.sdkUserId = sdkUserId;
        this.serverId = serverId;
        this.skuId = skuId;
        LogUtil.d("googlePrePay sku" + this.skuId);
        LogUtil.d("Gameid: " + gameId + "roleId:" + roleId + " sdkUid:" + sdkUserId + " serverId:" + serverId);
        // A SKU of "0" counts as missing; the listener is completed before the toast, so the
        // caller sees the flow end at once.
        if (TextUtils.isEmpty(skuId) || skuId.equals("0")) {
            if (resultCallback != null) resultCallback.onComplete();
            DialogUtil.showToast(mContext, "sku不能为0或则NULL");
            return;
        }
        // Only these three ids are required here; amount and cpOrderId play no part in the reward
        // request.
        if (TextUtils.isEmpty(roleId) || TextUtils.isEmpty(sdkUserId) || TextUtils.isEmpty(serverId)) {
            if (resultCallback != null) resultCallback.onComplete();
            DialogUtil.showToast(mContext, "请检查参数类型是否正确");

            return;
        }
        // When the client is not ready or the feature check fails, nothing happens and no listener
        // is told.
        if (billingClient.isReady()) {
            LogUtil.d("billingClient 准备好开始支付");
            BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The stored this.serverId is passed, while the other ids come from the
                // parameters; both hold the same values after the assignments above.
                resumePendingPurchase(gameId, this.serverId, roleId, sdkUserId);
            }
        }

    }

    // 检查有无在支付页面关闭的订单
    public void checkPrePurchase(String sku, OnPrePayDialogListener prepayListener) {
        // Looks up owned in-app purchases; the query is attempted even when the client is not
        // ready, and only a log line marks that case.
        if (billingClient != null) {
            if (!billingClient.isReady()) {
                LogUtil.d("queryPurchases:billingClient未准备好");
            }
            // Synchronous query of the local purchase cache; a null result or list produces no
            // callback at all.
            Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
            if (result != null && result.getPurchasesList() != null) {
                if (result.getPurchasesList().size() > 0) {
                    LogUtil.d("queryPurchases:消耗商品数量" + result.getPurchasesList().size());
                    for (Purchase purchase : result.getPurchasesList()) {
                        // One callback fires per owned purchase, prepay for a match and nopay
                        // otherwise, so a list of two purchases triggers two calls.
                        if (purchase.getSku().equals(sku)) {
                            prepayListener.prepay();
                        } else {
                            prepayListener.nopay();
                        }
                    }

                } else {
                    // With no owned purchases the pay listeners are told of failure before nopay
                    // is called.
                    onPayFailed();
                    prepayListener.nopay();
                }
            }
        }
    }


    /**
     * 检查有无在支付页面关闭的订单
     */
    public void queryPendingPurchase(String gameID, String serverID, String roleID, String uID) {
        // Works like checkPrePurchase but compares against the skuId field stored by startPrePay,
        // and sends each match to the reward endpoint.
        if (billingClient != null) {
            if (!billingClient.isReady()) {
                LogUtil.d("pre queryPurchases:billingClient未准备好");
            }
            Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
            if (result != null && result.getPurchasesList() != null) {
                if (result.getPurchasesList().size() > 0) {
                    LogUtil.d("pre queryPurchases:消耗商品数量" + result.getPurchasesList().size());
                    for (Purchase purchase : result.getPurchasesList()) {
                        // A purchase of any other SKU is skipped silently, so with no match the
                        // flow ends without calling any listener.
                        if (purchase.getSku().equals(skuId)) {
                            reportPrePayReward(purchase, gameID, serverID, roleID, uID);
                        }
                    }
                }
            }
        }
    }

    /**
     * Currently just forwards to queryPendingPurchase with the same arguments.
     */
    public void resumePendingPurchase(String gameID, String serverID, String roleID, String uID) {
        queryPendingPurchase(gameID, serverID, roleID, uID);
    }


    /**
     * 查询是否已经订阅
     */
    public void querySubscriptions(Activity context, String sku) {
        // Only informs the user: a dialog per owned subscription of this SKU, with no server call
        // and no listener callback.
        LogUtil.d("querySub");
        if (billingClient != null) {
            if (!billingClient.isReady()) {
                LogUtil.d("querySub:billingClient未准备好");
            }
            // Unlike the in-app queries, this one asks for the subscription type through the
            // library constant.
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (result == null) {
                LogUtil.d("result为NULL");
            } else {
                if (result.getPurchasesList() != null) {
                    if (result.getPurchasesList().size() > 0) {
                        for (Purchase purchase : result.getPurchasesList()) {
                            if (purchase.getSku().equals(sku)) {
                                long time = purchase.getPurchaseTime();
                                String payTime = TimeUtil.getInstance().formatTime(time);
                                String message;
                                String title;
                                // An auto-renewing purchase gets the active message with its
                                // formatted purchase time; a subscription that will not renew gets
                                // the cancelled message.
                                if (purchase.isAutoRenewing()) {
                                    title = "정기 결제: 구독 성공";
                                    message = "고객님은\t" + payTime + "\t정기 결제 구독 서비스를 시작하셨습니다. 원하신다면 언제든지 구글플레이 스토어에서 취소하실 수 있습니다.";
                                } else {
                                    title = "정기 결제: 취소됨";
                                    message = "고객님의 정기 구독 서비스는 취소된 상태입니다. 원하신다면 언제든지 구글플레이 스토어에서 정기 결제 구독 서비스를 다시 시작하실 수 있습니다.";
                                }
                                DialogUtil.showDialog(context, title, message);
                            }
                        }

                    } else {
                        // A dialog appears only when the list is empty; a null list shows nothing.
                        DialogUtil.showDialog(context, "이 제품은 일시적으로 사용할 수 없습니다.");
                    }
                }
            }
        }
    }


    /**
     * 查询指定类型的购买记录，没有对应购买时创建订单
     *
     * @param payType 支付类型 消耗型商品："inapp"  。 订阅型商品：”subs“
     */
    public void queryPurchasesByType(Activity context, String sku, String payType) {
        // The decision point between reusing an owned purchase and asking the server for a new
        // order; used by payInApp and paySubscription.
        LogUtil.d("querypurchases");
        // Stored before any early return, so handleRechargeResponse reads the type of the most
        // recent call.
        this.payType = payType;
        if (billingClient != null) {
            if (!billingClient.isReady()) {
                LogUtil.d("queryPurchases:billingClient未准备好");
            }
            // The payType string goes to the library as the purchase type, so it must be "inapp"
            // or "subs".
            Purchase.PurchasesResult result = billingClient.queryPurchases(payType);
            if (result == null) {
                LogUtil.d("result为NULL");
            } else {
                if (result.getPurchasesList() != null) {
                    if (result.getPurchasesList().size() > 0) {
                        // An owned purchase of the same SKU is verified instead of opening a new
                        // order, because an in-app item cannot be bought again until it is
                        // consumed. When no owned purchase is of this SKU, one new order is
                        // requested after the loop.
                        boolean owned = false;
                        for (Purchase purchase : result.getPurchasesList()) {
                            if (purchase.getSku().equals(sku)) {
                                owned = true;
                                // For a subscription the user also sees its renewal state, while
                                // verification below runs for both types.
                                if (payType.equals(BillingClient.SkuType.SUBS)) {
                                    long time = purchase.getPurchaseTime();
                                    String payTime = TimeUtil.getInstance().formatTime(time);
                                    String message;
                                    String title;
                                    if (purchase.isAutoRenewing()) {
                                        title = "정기 결제: 구독 성공";
                                        message = "고객님은\t" + payTime + "\t정기 결제 구독 서비스를 시작하셨습니다. 원하신다면 언제든지 구글플레이 스토어에서 취소하실 수 있습니다.";
                                    } else {
                                        title = "정기 결제: 취소됨";
                                        message = "고객님의 정기 구독 서비스는 취소된 상태입니다. 원하신다면 언제든지 구글플레이 스토어에서 정기 결제 구독 서비스를 다시 시작하실 수 있습니다.";
                                    }
                                    DialogUtil.showDialog(activity, title, message);
                                }
                                verifyOrder(purchase);
                            }
                        }
                        if (!owned) {
                            requestPrePayOrder(context, sku, payType);
                        }
                    } else {
                        requestPrePayOrder(context, sku, payType);
                    }
                }
            }
        }
    }

    /**
     * Sends the fields stored by the last pay call to the game server; the result reaches
     * OrderResponseHandler, which carries payType through to the SKU query.
     */
    public void requestPrePayOrder(Activity mContext, String sku, String payType) {
        ServerApi.getInstance().createGoogleOrder(mContext,
                gameId, serverId, roleId, sdkUserId, productName, amount, cpOrderId,
                sku, currencyUnit, customText, new OrderResponseHandler(this, payType, mContext));
    }


    /**
     * Google pay in game
     *
     * @param _productName 商品名称
     * @param amount       商品金额
     * @param cpOrderId    游戏厂商CP订单号
     * @param skuId        商品sku 在谷歌服务器创建的唯一商品编号
     * @param serverId     服务器ID
     * @param roleId       角色ID
     * @param sdkUserId    SDK用户ID
     */
    public void payInApp(Activity context, String serverId, String roleId, String sdkUserId, String _productName, String amount, String cpOrderId,
                         final String skuId, String _customText, OnPayCompleteListener _resultCallback) {
        // Every argument is copied into shared fields before validation, so a rejected call still
        // overwrites the previous payment's state.
        this.activity = context;
        // A null custom text becomes empty, so the server request never carries null for it.
        if (_customText == null) _customText = "";
        resultCallback = _resultCallback;
        gameId = AppConfig.getInstance(context).gameId;
        currencyUnit = AppConfig.getInstance(context).currencyUnit;
        this.productName = _productName;
        this.roleId = roleId;
        this.sdkUserId = sdkUserId;
        this.amount = amount;
        this.cpOrderId = cpOrderId;
        this.serverId = serverId;
        this.customText = _customText;
        this.skuId = skuId;
        LogUtil.d("sku" + this.skuId);
        LogUtil.d("Gameid: " + gameId + "roleId:" + roleId + " sdkUid:" + sdkUserId + " serverId:" + serverId + " coOrderId:" + cpOrderId + " amount:" + amount + " product:" + productName + "coin" + currencyUnit + "Ctext" + customText);
        // Same SKU rule as startPrePay: empty, null or "0" ends the flow at once with a toast.
        if (TextUtils.isEmpty(skuId) || skuId.equals("0")) {
            if (resultCallback != null) resultCallback.onComplete();
            DialogUtil.showToast(context, "sku不能为0或则NULL");
            return;
        }
        // All five ids must be non-empty, because the server order request below carries amount
        // and cpOrderId.
        if (TextUtils.isEmpty(roleId) || TextUtils.isEmpty(sdkUserId) || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(cpOrderId) || TextUtils.isEmpty(amount)) {
            if (resultCallback != null) resultCallback.onComplete();
            DialogUtil.showToast(context, "请检查参数类型是否正确");

            return;
        }

        // When the client is not ready the call returns with no toast and no listener callback.
        if (billingClient.isReady()) {
            LogUtil.d("billingClient 准备好开始支付");
            BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The in-app type makes the purchase consumable, so it is consumed after the
                // server confirms it.
                queryPurchasesByType(context, skuId, BillingClient.SkuType.INAPP);
            }
        }

    }


    /**
     * This listener persists across payments, unlike resultCallback, which each pay call replaces.
     */
    public void setPayCallback(CancelListener callback) {
        payCallback = callback;
    }

    /**
     * Google pay subscription
     *
     * @param _productName 商品名称
     * @param amount       商品金额
     * @param cpOrderId    游戏厂商CP订单号
     * @param skuId        商品sku 在谷歌服务器创建的唯一商品编号
     * @param serverId     服务器ID
     * @param roleId       角色ID
     * @param sdkUserId    SDK用户ID
     */
    public void paySubscription(Activity context, String serverId, String roleId, String sdkUserId, String _productName, String amount, String cpOrderId,
                                final String skuId, String _customText, OnPayCompleteListener _resultCallback) {
        // Same steps and checks as payInApp; only the purchase type passed below differs.
        this.activity = context;
        if (_customText == null) _customText = "";
        resultCallback = _resultCallback;
        gameId = AppConfig.getInstance(context).gameId;
        currencyUnit = AppConfig.getInstance(context).currencyUnit;
        this.productName = _productName;
        this.roleId = roleId;
        this.sdkUserId = sdkUserId;
        this.amount = amount;
        this.cpOrderId = cpOrderId;
        this.serverId = serverId;
        this.customText = _customText;
        this.skuId = skuId;
        LogUtil.d("sku" + this.skuId);
        LogUtil.d("Gameid: " + gameId + "roleId:" + roleId + " sdkUid:" + sdkUserId + " serverId:" + serverId + " coOrderId:" + cpOrderId + " amount:" + amount + " product:" + productName + "coin" + currencyUnit + "Ctext" + customText);
        if (TextUtils.isEmpty(skuId) || skuId.equals("0")) {
            if (resultCallback != null) resultCallback.onComplete();
            DialogUtil.showToast(context, "sku不能为0或则NULL");
            return;
        }
        if (TextUtils.isEmpty(roleId) || TextUtils.isEmpty(sdkUserId) || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(cpOrderId) || TextUtils.isEmpty(amount)) {
            if (resultCallback != null) resultCallback.onComplete();
            DialogUtil.showToast(context, "请检查参数类型是否正确");

            return;
        }

        if (billingClient.isReady()) {
            LogUtil.d("billingClient 准备好开始支付");
            BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The subscription type makes handleRechargeResponse report success without
                // consuming the purchase.
                queryPurchasesByType(context, skuId, BillingClient.SkuType.SUBS);
            }
        }

    }

    /**
     * Sends a purchase to the game server for crediting. The account identifier carries the server
     * order id and the profile id carries "currency$amount", both written by BillingFlowRunnable.
     */
    private void verifyOrder(final Purchase purchase) {
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        // This is the platform order id that BillingFlowRunnable set on the billing flow.
        String myOrderId = accountIdentifiers.getObfuscatedAccountId();
        // The "$" is escaped because split takes a regex. For example "KRW$1200" gives ["KRW",
        // "1200"], where index 0 is the currency and index 1 the amount.
        String[] payData = accountIdentifiers.getObfuscatedProfileId().split("\\$");
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("package_name", purchase.getPackageName());
        tempMap.put("receipt_token", purchase.getPurchaseToken());
        // split always returns at least one element, so index 0 exists even when the profile id
        // holds no "$".
        tempMap.put("pay_account_region", ZalbeZoUtil.getCurrencyCode(payData[0]));
        tempMap.put("ey_order_id", myOrderId);
        String payparam = ZalbeZoUtil.spliceParam(tempMap);
        Map<String, String> params = new HashMap<String, String>();
        params.put("order_info", payparam);
        // The endpoint is the configured base URL joined with the verify path, both read from
        // AppConfig for the current activity.
        String newUrl = AppConfig.getInstance(activity).getBaseUrl() + AppConfig.getInstance(activity).googleVerifyPath;
        // The response handler decides whether to consume; on a network failure nothing is
        // consumed, so the purchase stays owned and the next pay call for this SKU verifies it
        // again.
        HttpUtil.post(newUrl,  params, new HttpCallback() {
            @Override
            public void onResponse(String info, int arg1) {
                handleRechargeResponse(info, purchase);
            }

            @Override
            public void onFailure(Call arg0, Exception arg1, int arg2) {
                // The listeners are told of failure before the retry dialog is shown.
                onPayFailed();
                LogUtil.d("SECOND_REQUEST " + "Call" + arg0 + "Exception " + arg1.toString() + "arg2 " + arg2);
                LogUtil.d("支付成功，提交服务器失败,尝试重新请求");
                DialogUtil.showDialog(activity, MResource.getIdByName(activity, "string", "network_error_request_again"));
            }
        });
    }

    /**
     * Builds a JSON record of the ids and purchase token, encrypts it and posts it as a single
     * "payload" field to a fixed reward endpoint.
     */
    private void reportPrePayReward(Purchase purchase, String gameId, String serverID, String roleID, String uID) {

        try {
            // Key names here must match what the reward endpoint expects; sku and package come
            // from the purchase, the ids from the caller.
            JSONObject object = new JSONObject();
            object.put("game_id", gameId);
            object.put("user_id", uID);
            object.put("server_id", serverID);
            object.put("role_id", roleID);
            object.put("sku", purchase.getSku());
            object.put("package_name", purchase.getPackageName());
            object.put("receipt_token", purchase.getPurchaseToken());
            String pay_param = object.toString().trim();
            // If encryption fails this becomes an empty string and the request is still sent.
            String encrypt_param = encryptPayload(pay_param);
            Map<String, String> params = new HashMap<>();
            params.put("payload", encrypt_param);
            // Unlike verifyOrder, this URL is fixed and does not come from AppConfig.
            HttpUtil.post("https://apikr.sdk-host.example/v2/feature/google_prereg_reward.php",  params, new HttpCallback() {
                @Override
                public void onResponse(String info, int arg1) {
                    handlePreRegResponse(info, purchase);
                }

                @Override
                public void onFailure(Call arg0, Exception arg1, int arg2) {
                    onPayFailed();
                    LogUtil.d("SECOND_REQUEST " + "Call" + arg0 + "Exception " + arg1.toString() + "arg2 " + arg2);
                    LogUtil.d("支付成功，提交服务器失败,尝试重新请求");
                    DialogUtil.showDialog(activity, MResource.getIdByName(activity, "string", "network_error_request_again"));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles the server's order response. A success starts an asynchronous SKU lookup whose
     * callback launches the billing flow, all through nested classes that reach back into the
     * manager's fields.
     */
    static class OrderResponseHandler implements StatusListener {

        /**
         * The purchase type, "inapp" or "subs", reused as the SKU details query type.
         */
        final String type;
        final GooglePayManager manager;
        final Activity activity;

        OrderResponseHandler(GooglePayManager manager, String type, Activity activity) {
            this.manager = manager;
            this.type = type;
            this.activity = activity;
        }

        @Override
        public void onStart() {
            manager.onPayFailed();
        }

        /**
         * The order response is parsed here. Status "1" with code "100" means an order was
         * created; any other pair fails the flow and shows the server message.
         */
        @Override
        public void onError(String response) {
            try {
                JSONObject resultJ = new JSONObject(response);
                String status = resultJ.optString("status");
                String code = resultJ.optString("code");
                String message = resultJ.optString("message");
                // Both values are compared as strings, so a numeric 1 in the JSON still matches,
                // because optString converts it.
                if (status.equals("1") && code.equals("100")) {
                    // The data field is itself a JSON object or string; a missing field gives "",
                    // and parsing "" throws the JSONException caught below.
                    String data = resultJ.optString("data");
                    JSONObject dataJ = new JSONObject(data);
                    String platformOrderId = dataJ.optString("ey_order_id");
                    // The SKU, order id and amount come from the server reply rather than from the
                    // stored call arguments.
                    String gameProductSKU = dataJ.optString("sku");
                    String amount = dataJ.optString("amount");
                    //获取商品详情
                    List<String> skuList = new ArrayList<>();
                    skuList.add(gameProductSKU);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(type);
                    // The callback keeps the order id and amount for the billing flow, and the
                    // message for an empty-result toast.
                    manager.billingClient.querySkuDetailsAsync(params.build(), new SkuQueryCallback(this, platformOrderId, amount, message));
                } else {
                    // A rejected order shows the server's message text.
                    manager.onPayFailed();
                    DialogUtil.showToast(activity, "" + message);
                }
            } catch (JSONException e) {
                // A malformed reply is only printed, so no listener hears that the flow ended.
                e.printStackTrace();
            }
        }

        /**
         * Takes the SKU lookup result, stores the first match on the manager and hands the launch
         * over to the UI thread.
         */
        static class SkuQueryCallback implements SkuDetailsResponseListener {

            private final OrderResponseHandler handler;
            private final String platformOrderId;
            private final String amount;
            private final String message;

            SkuQueryCallback(OrderResponseHandler handler, String platformOrderId, String amount, String message) {
                this.handler = handler;
                this.platformOrderId = platformOrderId;
                this.amount = amount;
                this.message = message;
            }

            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                LogUtil.d("querypurchases 准备开始查询商品详情");
                // A non-OK result or a null list does nothing, so the flow stays open with no
                // callback.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    // Only the first entry is used; one SKU was requested, so at most one is
                    // expected.
                    if (skuDetailsList.size() > 0) {
                        // Saved both on the manager, for the billing flow below, and in
                        // preferences under "currency_code".
                        handler.manager.currencyCode = skuDetailsList.get(0).getPriceCurrencyCode();
                        PrefsUtil.put(handler.activity, "currency_code", handler.manager.currencyCode);
                        handler.manager.skuDetails = skuDetailsList.get(0);
                        // launchBillingFlow must run on the main thread, and this callback may
                        // arrive on another one.
                        handler.activity.runOnUiThread(new BillingFlowRunnable(this));
                    } else {
                        handler.manager.onPayFailed();
                        DialogUtil.showToast(handler.activity, "" + message);
                    }
                }
            }

            /**
             * Launches the purchase screen, writing the order id and "currency$amount" into the
             * purchase so verifyOrder can read them back.
             */
            static class BillingFlowRunnable implements Runnable {
                private final SkuQueryCallback callback;

                BillingFlowRunnable(SkuQueryCallback callback) {
                    this.callback = callback;
                }

                @Override
                public void run() {
                    LogUtil.d("repadload2 " + callback.platformOrderId);
                    // With currency "KRW" and amount "1200", the profile id becomes "KRW$1200";
                    // the result later arrives in purchasesListener.
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(callback.handler.manager.skuDetails)
                            .setObfuscatedAccountId(callback.platformOrderId)
                            .setObfuscatedProfileId(callback.handler.manager.currencyCode + "$" + callback.amount)
                            .build();
                    // Only the immediate launch result is logged; the purchase outcome comes later
                    // through purchasesListener.
                    BillingResult billingResult = callback.handler.manager.billingClient.launchBillingFlow(callback.handler.activity, billingFlowParams);
                    LogUtil.d("billingResult1" + billingResult.getResponseCode());
                    LogUtil.d("billingResult1" + billingResult.getDebugMessage());
                    LogUtil.d("currency_code" + callback.handler.manager.currencyCode);
                }
            }
        }
    }

    /**
     * Handles the reward endpoint's reply with the same status and code rules as
     * handleRechargeResponse, but with no analytics and no subscription case.
     */
    private void handlePreRegResponse(String info, Purchase purchase) {
        // An empty or blank reply counts as an order error and fails the flow without consuming.
        if (info == null || "".equals(info.trim())) {
            DialogUtil.showDialog(activity, MResource.getIdByName(activity, "string", "request_order_error"));
            onPayFailed();
            return;
        }
        LogUtil.d("服务器返回数据 : " + info);
        String status;
        String message;
        String code;
        try {
            JSONObject resultJ = new JSONObject(info);
            status = resultJ.optString("status");
            message = resultJ.optString("message");
            code = resultJ.optString("code");
            // Status "1" means the reward was granted, so consuming the purchase finishes the flow
            // through consumeListener.
            if (status.equals("1")) {
                LogUtil.d("开始消费");
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.consumeAsync(consumeParams, consumeListener);
            } else {
                // Any other status first fails the flow; for codes 409 and 466 the purchase is
                // still consumed so it does not stay owned.
                onPayFailed();
                if (code.equals("409")) {
                    LogUtil.d("服务端已加过元宝");
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.consumeAsync(consumeParams, consumeListener);
                } else if (code.equals("466")) {
                    LogUtil.d("黑名单支付失败");
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.consumeAsync(consumeParams, consumeListener);
                } else if(code.equals("240")){
                    // Code 240 only shows a fixed message; the purchase is not consumed.
                    DialogUtil.showDialog(activity, "사전예약 보상을 이미 수령하셨습니다. 1개의 캐릭터당 1회 수령 가능합니다. 궁금한 사항이 있으시면 고객센터로 문의하세요.");
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the verify endpoint's reply. Status "1" credits the purchase, then consumes it or,
     * for a subscription, reports success; codes 409 and 466 consume without success.
     */
    private void handleRechargeResponse(String info, Purchase purchase) {
        // A blank reply leaves the purchase unconsumed, so the next query of its SKU finds it and
        // verifies it again.
        if (info == null || "".equals(info.trim())) {
            DialogUtil.showDialog(activity, MResource.getIdByName(activity, "string", "request_order_error"));
            onPayFailed();
            return;
        }
        LogUtil.d("服务器返回数据 : " + info);
        String status;
        String message;
        String code;
        String aftrack;
        try {
            JSONObject resultJ = new JSONObject(info);
            status = resultJ.optString("status");
            message = resultJ.optString("message");
            code = resultJ.optString("code");
            aftrack = resultJ.optString("AfTrack");
            // On success the dialog is shown and the amount is reported before consuming. The
            // listeners hear about success only once consumption finishes, in consumeListener;
            // a subscription is kept (it was acknowledged in onPurchasesUpdated) and reported at once.
            if (status.equals("1")) {//充值成功
                DialogUtil.showDialog(activity, MResource.getIdByName(activity, "string", "successful_recharge"));
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                // Index 1 exists only when the profile id holds a "$", as BillingFlowRunnable
                // writes it; otherwise the exception is caught below and the purchase is neither
                // consumed nor reported.
                String[] payData = accountIdentifiers.getObfuscatedProfileId().split("\\$");
                LogUtil.d("payData.length" + payData.length);
                // Client-side AF tracking is off unless the "af_report_topup" preference is "1";
                // the default "0" skips it.
                String isReportAf = (String) PrefsUtil.get(activity, "af_report_topup", "0");
                if (isReportAf.equals("1")) {
                    LogUtil.d("开启客户端AF打点");
                    // payData[1] is the amount string from the billing flow, e.g. "1200" from
                    // "KRW$1200".
                    AnalyticsTracker.getInstance().trackAfRecharge(activity, payData[1]);
                }
                // This recharge event is recorded for every successful verification, whatever the
                // AF preference says.
                AnalyticsTracker.getInstance().trackRecharge(activity, payData[1]);
                // The constant is compared against payType rather than the other way round, so a
                // null payType (from startPrePay) simply counts as in-app.
                if (BillingClient.SkuType.SUBS.equals(payType)) {
                    onPaySuccess();
                    return;
                }
                LogUtil.d("开始消费");
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.consumeAsync(consumeParams, consumeListener);

            } else {
                // A failed verification ends the flow first; only codes 409 and 466 then consume
                // the purchase, and any other code leaves it owned.
                onPayFailed();
                // Code 409 is consumed so an already credited purchase stops appearing as owned.
                if (code.equals("409")) {
                    LogUtil.d("服务端已加过元宝");
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.consumeAsync(consumeParams, consumeListener);
                } else if (code.equals("466")) {
                    LogUtil.d("黑名单支付失败");
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.consumeAsync(consumeParams, consumeListener);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Failure path shared by every branch: the persistent listener gets onCancel, then the
     * per-call listener is completed.
     */
    final void onPayFailed() {
        if (payCallback != null) {
            payCallback.onCancel();
        }
        if (resultCallback != null) resultCallback.onComplete();
    }

    /**
     * Reached only from consumeListener and the subscription branch of handleRechargeResponse; it
     * calls onSuccess, then completes the per-call listener.
     */
    private void onPaySuccess() {
        if (payCallback != null) {
            payCallback.onSuccess();
        }

        if (resultCallback != null) resultCallback.onComplete();
    }


    /**
     * Closes the billing connection. billingClient must already exist, and a client that is not
     * ready is left as it is.
     */
    public void release() {
        // After endConnection the same client cannot be reused; initBillingClient must build a new
        // one before further payments.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Wraps the shared Encryptor; any exception is printed and turned into the empty-string
     * fallback below.
     */
    private String encryptPayload(String payload) {
        try {
            Encryptor encryptor = new Encryptor();
            return encryptor.encrypt(payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Callers cannot tell this fallback from a real result, because the request goes out
        // either way.
        return "";
    }
}
