/*
 * Exercises the SDK's purchase entries for Google Play, ONE store and Samsung. Each test
 * initializes the SDK, waits for the config's base URL, primes the store client with the purchase
 * the next flow should yield, answers the SDK's requests with replies set per path, and then
 * checks the sent forms, listener counts, toasts and alert dialogs. Several requests send an
 * encrypted JSON payload, which is read back through decrypt. The free-purchase tests walk the
 * status, buy, refund and gift-pack dialogs, first with set replies and then against a
 * PlatformServer whose answers follow the earlier calls.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.onestore.iap.api.PurchaseClient;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.listener.CancelListener;
import com.zalbezo.gp.listener.OnPrePayDialogListener;
import com.zalbezo.gp.model.PayParam;
import com.zalbezo.gp.onestore.OneStorePay;
import com.zalbezo.gp.utils.MResource;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

import standin.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying, subscribing, the pre-registration reward, the subscription offer and the free
 * purchase.
 */
public class PaymentJobsTest extends SdkTestBase {
    /**
     * Request paths for each store's order, verify and callback calls.
     */
    static final String ORDER = "/v2/payment/google_order.php", VERIFY = "/v2/payment/google_verify.php";
    static final String ONE_ORDER = "/v2/payment/onestore_order.php", ONE_CALLBACK = "/v2/payment/onestore_callback.php";
    static final String SAMSUNG_ORDER = "/v2/payment/samsung_order.php", PREREG = "/v2/feature/google_prereg_reward.php";
    static final String PORTAL = "/v2/payment/subs_portal.php", FREE_STATUS = "/v2/payment/free_purchase_status.php";
    static final String REFUND = "/v2/payment/free_purchase_refund.php";

    /**
     * Counts calls rather than setting flags, so tests can check that one pay ended in exactly one
     * success or one cancel.
     */
    static class PayListener implements CancelListener {
        int success, cancel;

        public void onSuccess() {
            success++;
        }

        public void onCancel() {
            cancel++;
        }
    }

    /**
     * Returns once AppConfig has a base URL, which the tests treat as initialization being done.
     */
    private EyouSDK start() {
        EyouSDK sdk = EyouSDK.sdkInitialize(activity);
        idleUntil(() -> AppConfig.getInstance(activity).getBaseUrl() != null);
        return sdk;
    }

    /** The ONE store channel, its client built as the constructor does. */
    private EyouSDK startOneStore() {
        EyouSDK sdk = start();
        // The channel is switched after initialization, so later pay calls go the ONE store way.
        AppConfig.getInstance(activity).storeChannel = "onestore";
        sdk.oneStorePay = new OneStorePay(activity);
        return sdk;
    }

    /**
     * Every field is filled, so tests can blank a single field, such as amount, to see the SDK
     * refuse it. cpNotifyUrl is echoed into the Samsung order as cp_notify_url.
     */
    private static PayParam param(String sku) {
        PayParam p = new PayParam();
        p.serverId = "s1";
        p.roleid = "r1";
        p.sdkuid = "u1";
        p.product = "Gems";
        p.amount = "1000";
        p.cpOrderId = "cp1";
        p.googleSku = sku;
        p.ctext = "x";
        p.cpNotifyUrl = "https://cp.example/notify";
        return p;
    }

    /**
     * A successful order reply. Its ey_order_id is the id later looked for in the verify and
     * callback payloads.
     */
    private static String orderOk(String id, String sku) {
        return "{\"status\":\"1\",\"code\":\"100\",\"data\":{\"ey_order_id\":\"" + id + "\",\"cp_order_id\":\"cp1\",\"sku\":\"" + sku + "\",\"amount\":\"1000\"}}";
    }

    private static Purchase owned(String sku, String token, String orderId, boolean renewing) throws Exception {
        return new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", token).put("packageName", "com.game")
                .put("autoRenewing", renewing).put("acknowledged", true).put("obfuscatedAccountId", orderId)
                .put("obfuscatedProfileId", "USD$1000").toString(), "");
    }

    /**
     * The payload field is encrypted JSON. n picks the request to that path, counting from 0.
     */
    private JSONObject payload(String path, int n) throws Exception {
        return new JSONObject(decrypt(awaitForm(path, n).get("payload")));
    }

    private String str(String name) {
        return activity.getString(MResource.getIdByName(activity, "string", name));
    }

    /**
     * Null until some alert has been shown, so callers can poll this without a null check of their
     * own.
     */
    private String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private void awaitAlert(String message) {
        idleUntil(() -> message.equals(alert()));
    }

    private void awaitToast(String text) {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The newest shown SDK page (not a message box) other than before. */
    private Dialog awaitNewDialog(Dialog before) {
        // A one-element array lets the lambda hand the found page out. It is reset on each poll,
        // so a page that closed in the meantime is not returned.
        Dialog[] page = new Dialog[1];
        idleUntil(() -> {
            page[0] = null;
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && page[0] == null; i--) {
                if (!(shown.get(i) instanceof AlertDialog)) {
                    page[0] = shown.get(i);
                }
            }
            // Passing the previous page means a reopened page of the same kind counts only when it
            // is a new Dialog instance.
            return page[0] != null && page[0] != before && page[0].isShowing();
        });
        return page[0];
    }

    private void click(Dialog d, String id) {
        d.findViewById(MResource.getIdByName(activity, "id", id)).performClick();
    }

    @Test
    public void googlePayOrdersBuysVerifiesConsumesAndTellsTheListener() throws Exception {
        EyouSDK sdk = start();
        PayListener listener = new PayListener();
        sdk.setOnGooglePayListener(listener);
        reply(ORDER, orderOk("E1", "gem1"));
        reply(VERIFY, "{\"status\":\"1\"}");
        BillingClient.setUpPurchase("gem1");
        // Other items still owned make no extra order: one tap, one order.
        BillingClient.addOwnedPurchase("inapp", owned("gem2", "T2", "E8", false));
        BillingClient.addOwnedPurchase("inapp", owned("gem3", "T3", "E9", false));
        sdk.eyouPay(activity, param("gem1"));
        assertEquals("cp1", awaitForm(ORDER).get("cp_order_id"));
        assertTrue(awaitForm(VERIFY).get("order_info").contains("ey_order_id=E1"));
        idleUntil(() -> listener.success == 1);
        assertEquals(0, listener.cancel);
        // The two other owned items are left alone. Only the bought gem1 was consumed, so two
        // owned purchases remain.
        assertEquals(2, GooglePayManager.getInstance().billingClient.queryPurchases("inapp").getPurchasesList().size());

        // An owned purchase of the same item is verified instead of ordered anew.
        BillingClient.addOwnedPurchase("inapp", owned("gem1", "T0", "E0", false));
        sdk.eyouPay(activity, param("gem1"));
        assertTrue(awaitForm(VERIFY, 1).get("order_info").contains("ey_order_id=E0"));
        idleUntil(() -> listener.success == 2);
        // Still one order overall, because the second pay went straight to verify with E0.
        assertEquals(1, count(ORDER));
    }

    @Test
    public void googlePayCancelOrRefusalEndsInOnCancelAndLetsTheNextStart() {
        EyouSDK sdk = start();
        PayListener listener = new PayListener();
        sdk.setOnGooglePayListener(listener);
        reply(ORDER, orderOk("E1", "gem1"));
        sdk.eyouPay(activity, param("gem1"));
        // No purchase was prepared, so the flow ends without one and the listener gets onCancel.
        idleUntil(() -> listener.cancel == 1);
        // A refused order toasts the server's message and also counts as a cancel.
        reply(ORDER, "{\"status\":\"0\",\"code\":\"101\",\"message\":\"sold out\"}");
        sdk.eyouPay(activity, param("gem1"));
        awaitToast("sold out");
        assertEquals(2, listener.cancel);
        // A third pay still sends an order, which shows that neither ending left a purchase
        // running. No verify was ever sent.
        sdk.eyouPay(activity, param("gem1"));
        awaitForm(ORDER, 2);
        assertEquals(0, count(VERIFY));

        PayParam bad = param("gem1");
        bad.amount = null;
        // A null amount is refused before any request, with this exact toast.
        sdk.eyouPay(activity, bad);
        assertEquals("payParam is null", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneStorePayReportsSignedPurchasesOfItsOrderAndOwnedOnes() throws Exception {
        EyouSDK sdk = startOneStore();
        ShadowActivity game = shadowOf(activity);

        reply(ONE_ORDER, orderOk("E1", "gem1"));
        // The first flow's purchase is set up with false and the second with true. Only the true
        // one reaches the callback below.
        PurchaseClient.setUpPurchase("gem1", false);
        sdk.eyouPay(activity, param("gem1"));
        idleUntil(() -> game.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult flow = game.getNextStartedActivityForResult();
        // The ONE store flow starts an activity with request code 2001, and its result intent is
        // passed back to the SDK.
        assertEquals(2001, flow.requestCode);
        sdk.onActivityResult(2001, Activity.RESULT_OK, flow.intent);

        PurchaseClient.reset();
        reply(ONE_ORDER, orderOk("E2", "gem1"));
        PurchaseClient.setUpPurchase("gem1", true);
        sdk.eyouPay(activity, param("gem1"));
        // Index 1 is the second order, whose payload names the sku.
        assertEquals("gem1", payload(ONE_ORDER, 1).getString("sku"));
        idleUntil(() -> game.peekNextStartedActivityForResult() != null);
        sdk.onActivityResult(2001, Activity.RESULT_OK, game.getNextStartedActivityForResult().intent);
        // Only the well-signed purchase reaches the callback; the bad one would have come first.
        assertEquals("E2", payload(ONE_CALLBACK, 0).getString("ey_order_id"));

        // Now owned: the next pay reports it again instead of ordering.
        sdk.eyouPay(activity, param("gem1"));
        assertEquals("E2", payload(ONE_CALLBACK, 1).getString("ey_order_id"));
        // Two orders in total, because the third pay found gem1 owned and only reported it.
        assertEquals(2, count(ONE_ORDER));
    }

    @Test
    public void oneStoreStopsOnAnEmptyFieldConsumesBoughtItemsAndKeepsSubscriptions() throws Exception {
        EyouSDK sdk = startOneStore();
        ShadowActivity game = shadowOf(activity);
        reply(ONE_CALLBACK, "{\"status\":\"1\",\"code\":\"100\"}");
        PayParam empty = param("gem1");
        empty.amount = "";
        sdk.eyouPay(activity, empty);
        // An empty amount, unlike a null one, is refused with a different fixed toast and sends no
        // order.
        assertEquals("请检查参数类型是否正确", ShadowToast.getTextOfLatestToast());

        // A confirmed item is consumed, so the next item is bought rather than the old one reported.
        for (String sku : new String[]{"gem1", "gem2", "vip"}) {
            // Cleared so that awaitToast waits for this round's success toast and not the previous
            // one.
            ShadowToast.reset();
            reply(ONE_ORDER, orderOk("E-" + sku, sku));
            PurchaseClient.setUpPurchase(sku, true);
            if (sku.equals("vip")) {
                sdk.eyouSubPay(activity, param(sku));
            } else {
                sdk.eyouPay(activity, param(sku));
            }
            idleUntil(() -> game.peekNextStartedActivityForResult() != null);
            sdk.onActivityResult(2001, Activity.RESULT_OK, game.getNextStartedActivityForResult().intent);
            awaitToast(str("successful_recharge"));
        }
        // The second callback is gem2's own order, not gem1 reported again.
        assertEquals("E-gem2", payload(ONE_CALLBACK, 1).getString("ey_order_id"));
        assertEquals(3, count(ONE_ORDER));
        // The subscription was bought as one and is kept, so the query shows its state.
        sdk.eyouSubQuery(activity, "vip");
        // The title is checked exactly as the subscription query shows it for a kept ONE store
        // subscription.
        assertEquals("이용상태: 가입 중", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void samsungPayOrdersThenBuysAndShowsEachFailure() throws Exception {
        EyouSDK sdk = start();
        AppConfig.getInstance(activity).storeChannel = "samsung";
        // Samsung's helper is initialized after the channel switch and before the first pay.
        SamsungPayManager.getInstance().init(activity);
        reply(SAMSUNG_ORDER, orderOk("E1", "gem1"));
        IapHelper.setUpPurchase("gem1");
        sdk.eyouPay(activity, param("gem1"));
        JSONObject order = payload(SAMSUNG_ORDER, 0);
        assertEquals("https://cp.example/notify", order.getString("cp_notify_url"));
        assertEquals("KRW", order.getString("currency"));
        awaitToast(str("successful_recharge"));
        // A successful Samsung purchase also logs a recharge event under the FirebaseAnalytics
        // tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("recharge")));

        // Without a new setUpPurchase, this flow ends in the cancel toast.
        sdk.eyouPay(activity, param("gem1"));
        awaitToast("Payment canceled");
        reply(SAMSUNG_ORDER, "{\"status\":\"0\",\"code\":\"102\",\"message\":\"closed\"}");
        sdk.eyouPay(activity, param("gem1"));
        awaitToast("closed");
        // Dropping the connection after the request fails the order at network level, which shows
        // an alert rather than a toast.
        replies.put(SAMSUNG_ORDER, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        sdk.eyouPay(activity, param("gem1"));
        awaitAlert(str("network_error_request_again"));
        sdk.onDestroy();
    }

    @Test
    public void subscriptionIsBoughtAndTheQueryShowsItsState() throws Exception {
        EyouSDK sdk = start();
        // A query before any purchase must end in an alert with this fixed message.
        sdk.eyouSubQuery(activity, "vip");
        awaitAlert("이 제품은 일시적으로 사용할 수 없습니다.");

        PayListener listener = new PayListener();
        sdk.setOnGooglePayListener(listener);
        reply(ORDER, orderOk("E1", "vip"));
        reply(VERIFY, "{\"status\":\"1\"}");
        BillingClient.setUpPurchase("vip");
        sdk.eyouSubPay(activity, param("vip"));
        // A subscription goes through the same order path, with its sku sent in the form.
        assertEquals("vip", awaitForm(ORDER).get("sku"));
        idleUntil(() -> listener.success == 1);
        // The verified subscription stays with the store, so the query shows it.
        sdk.eyouSubQuery(activity, "vip");
        assertEquals("정기 결제: 구독 성공", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        // Adding an owned vip that is not auto-renewing changes the title the query shows.
        BillingClient.addOwnedPurchase("subs", owned("vip", "T1", "E0", false));
        sdk.eyouSubQuery(activity, "vip");
        assertEquals("정기 결제: 취소됨", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void preRegistrationRewardIsClaimedAndConsumedUnlessAlreadyClaimed() throws Exception {
        EyouSDK sdk = start();
        StringBuilder heard = new StringBuilder();
        OnPrePayDialogListener prepay = new OnPrePayDialogListener() {
            public void prepay() {
                heard.append("prepay ");
            }

            public void nopay() {
                heard.append("nopay ");
            }
        };
        // The first query runs while pre1 is not owned and the second after it is. The heard text
        // shows the listener got nopay and then prepay, in that order.
        sdk.queryPrepay("pre1", prepay);
        BillingClient.addOwnedPurchase("inapp", owned("pre1", "T1", "", false));
        sdk.queryPrepay("pre1", prepay);
        assertEquals("nopay prepay ", heard.toString());

        // A status-0 reply with code 240 shows an alert and leaves the reward owned, so one
        // purchase remains.
        reply(PREREG, "{\"status\":\"0\",\"code\":\"240\"}");
        sdk.eyouPrePay(activity, param("pre1"));
        JSONObject claim = payload(PREREG, 0);
        // The claim sends the owned purchase's token and the param's role id.
        assertEquals("T1", claim.getString("receipt_token"));
        assertEquals("r1", claim.getString("role_id"));
        idleUntil(() -> alert() != null && alert().startsWith("사전예약"));
        assertEquals(1, GooglePayManager.getInstance().billingClient.queryPurchases("inapp").getPurchasesList().size());

        // A successful claim consumes the reward, which empties the owned list.
        reply(PREREG, "{\"status\":\"1\"}");
        sdk.eyouPrePay(activity, param("pre1"));
        idleUntil(() -> GooglePayManager.getInstance().billingClient.queryPurchases("inapp").getPurchasesList().isEmpty());
    }

    @Test
    public void subscriptionOfferButtonSubscribesAndAFailureToasts() {
        EyouSDK sdk = start();
        // The portal reply opens the offer page. Its purchase button starts a subscription order
        // for the param's sku.
        reply(PORTAL, "{\"status\":\"1\",\"code\":\"100\",\"data\":{\"banner_url\":\"\"}}");
        reply(ORDER, orderOk("E1", "vip"));
        sdk.subPurchase(activity, param("vip"));
        click(awaitNewDialog(null), "ey_purchase_btn");
        assertEquals("vip", awaitForm(ORDER).get("sku"));

        // A portal refusal toasts the server message and opens no page.
        reply(PORTAL, "{\"status\":\"0\",\"code\":\"101\",\"message\":\"no offer\"}");
        sdk.subPurchase(activity, param("vip"));
        awaitToast("no offer");
    }

    /**
     * Builds a free-purchase status reply from the four flags, all as strings. Its
     * google_order_id, G1, is what a refund request must send.
     */
    private static String status(String purchasable, String purchased, String refund, String gift) {
        return "{\"status\":\"1\",\"code\":\"100\",\"data\":{\"banner_url\":\"\",\"is_purchasable\":\"" + purchasable
                + "\",\"purchase_status\":\"" + purchased + "\",\"refund_status\":\"" + refund
                + "\",\"giftpack_status\":\"" + gift + "\",\"google_order_id\":\"G1\"}}";
    }

    @Test
    public void freePurchaseBuysThenOffersRefundOrGiftPack() throws Exception {
        EyouSDK sdk = start();
        reply(FREE_STATUS, status("1", "0", "0", "0"));
        reply(ORDER, orderOk("E1", "free1"));
        reply(VERIFY, "{\"status\":\"1\"}");
        BillingClient.setUpPurchase("free1");
        sdk.freePurchase(activity, param("free1"));
        // Purchasable 1 with nothing bought opens the buy page.
        Dialog buy = awaitNewDialog(null);
        // The status reply is replaced before the tap, so the status request sent after buying
        // sees bought, refund and gift-pack flags all set to 1.
        reply(FREE_STATUS, status("1", "1", "1", "1"));
        click(buy, "ey_purchase_btn");
        // Once bought, the status is asked again and the refund dialog opens.
        awaitForm(FREE_STATUS, 1);
        Dialog refund = awaitNewDialog(buy);
        assertFalse(buy.isShowing());

        reply(REFUND, "{\"status\":\"1\",\"code\":\"100\"}");
        // The refund button first asks for confirmation. The request is sent only after the
        // positive button.
        click(refund, "ey_refund_btn");
        awaitAlert(str("get_refund"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject asked = payload(REFUND, 0);
        // A refund sends action 1, and the gift pack further down sends action 2.
        assertEquals("1", asked.getString("action"));
        assertEquals("G1", asked.getString("google_order_id"));
        awaitAlert(str("refund_success_text"));
        // After a refund, the gift-pack button repeats the refund-success alert and sends nothing,
        // since the next refund request, index 1, is the later action 2.
        click(refund, "ey_giftback_btn");
        assertEquals(str("refund_success_text"), alert());

        // The status reply is still the all-1 one, so the reopened page offers the gift pack
        // again.
        sdk.freePurchase(activity, param("free1"));
        refund = awaitNewDialog(refund);
        reply(REFUND, "{\"status\":\"0\",\"code\":\"101\",\"message\":\"limit\"}");
        click(refund, "ey_giftback_btn");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("2", payload(REFUND, 1).getString("action"));
        // A failed gift-pack request shows the failure text with the server message on the next
        // line.
        awaitAlert(str("giftback_fail_text") + "\nlimit");
    }

    @Test
    public void freePurchaseStatusOnThePlatformServerFollowsTheBuyAndTheRefund() throws Exception {
        PlatformServer platform = new PlatformServer();
        platform.start();
        try {
            // Routes the SDK's requests to the platform server, so each status answer follows what
            // the earlier calls did rather than a set reply.
            routeHttpTo(HttpUrl.get(platform.url()));
            EyouSDK sdk = start();
            BillingClient.setUpPurchase("free1");
            sdk.freePurchase(activity, param("free1"));
            Dialog buy = awaitNewDialog(null);
            click(buy, "ey_purchase_btn");
            Dialog refund = awaitNewDialog(buy);
            click(refund, "ey_refund_btn");
            awaitAlert(str("get_refund"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            awaitAlert(str("refund_success_text"));
            // Asked again, the server has kept the refund, which closes off the gift pack.
            sdk.freePurchase(activity, param("free1"));
            refund = awaitNewDialog(refund);
            // The gift-pack tap only repeats the refund-success alert, because the server kept the
            // refund.
            click(refund, "ey_giftback_btn");
            assertEquals(str("refund_success_text"), alert());
        } finally {
            platform.stop();
        }
    }

    @Test
    public void freePurchaseTipsFollowTheStatus() {
        EyouSDK sdk = start();
        // Purchasable 0 shows the expired alert, and a status failure shows the server's own
        // message.
        reply(FREE_STATUS, status("0", "0", "0", "0"));
        sdk.freePurchase(activity, param("free1"));
        awaitAlert(str("activity_expired"));
        reply(FREE_STATUS, "{\"status\":\"0\",\"code\":\"104\",\"message\":\"not yours\"}");
        sdk.freePurchase(activity, param("free1"));
        awaitAlert("not yours");

        // Each row gives the refund status, the gift-pack status, the button to tap and the string
        // expected. None of these taps sends a refund request.
        String[][] cases = {{"0", "0", "ey_refund_btn", "not_refund_text"}, {"3", "0", "ey_refund_btn", "not_refund_text2"},
                {"0", "2", "ey_refund_btn", "giftback_has_received_text"}, {"0", "0", "ey_giftback_btn", "giftback_not_receive_text"}};
        Dialog before = null;
        for (String[] c : cases) {
            reply(FREE_STATUS, status("1", "1", c[0], c[1]));
            sdk.freePurchase(activity, param("free1"));
            before = awaitNewDialog(before);
            click(before, c[2]);
            // The string name is the assertion message, so a failing row names itself.
            assertEquals(c[3], str(c[3]), alert());
        }
        assertEquals(0, count(REFUND));
    }
}
