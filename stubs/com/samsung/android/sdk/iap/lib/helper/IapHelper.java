// Stand-in for the Samsung IAP SDK (not the real one): a store where every payment is cancelled
// unless a test has set a purchase up for the item.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class IapHelper {
    private static final Set<String> setUpItems = new HashSet<>();
    private static IapHelper instance;

    private IapHelper() {
    }

    /**
     * The context is ignored and one instance is shared until dispose; Samsung's helper uses the
     * context to reach its IAP service.
     */
    public static IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /** The stand-in store behaves the same in every mode. */
    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    /** Answers the listener before returning. */
    public boolean startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        if (setUpItems.remove(itemId)) {
            listener.onPayment(new ErrorVo(HelperDefine.IAP_ERROR_NONE, ""),
                    new PurchaseVo(itemId, UUID.randomUUID().toString(), passThroughParam));
        } else {
            listener.onPayment(new ErrorVo(HelperDefine.IAP_PAYMENT_IS_CANCELED, "Payment canceled"), null);
        }
        return true;
    }

    public void dispose() {
        instance = null;
    }

    /** Test hook: the next payment for this item buys it. */
    public static void setUpPurchase(String itemId) {
        setUpItems.add(itemId);
    }

    /** Test hook: clears all store state. */
    public static void reset() {
        setUpItems.clear();
    }
}
