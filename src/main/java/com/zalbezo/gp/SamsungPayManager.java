/*
 * Runs a purchase in two steps. pay asks the platform server for an order, and only a reply with
 * status 1 and code 100 leads to startPayment. startPayment opens the Samsung IAP purchase for the
 * product's sku with the server's ey_order_id attached. init must run before any purchase, since
 * startPayment uses the IapHelper it sets; dispose releases that helper and clears the field. One
 * instance serves the whole process through getInstance.
 */
package com.zalbezo.gp;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.zalbezo.gp.api.AppConfig;
import com.zalbezo.gp.api.ServerApi;
import com.zalbezo.gp.listener.StatusListener;
import com.zalbezo.gp.model.PayParam;
import com.zalbezo.gp.utils.AnalyticsTracker;
import com.zalbezo.gp.utils.DialogUtil;
import com.zalbezo.gp.utils.LogUtil;
import com.zalbezo.gp.utils.MResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Samsung channel payments: a server order, then the Samsung IAP purchase with the order id as its
 * pass-through parameter, which the server uses to match the store's notice to the order.
 */
public class SamsungPayManager {
    private static SamsungPayManager instance;
    /**
     * Set by init and cleared by dispose; null outside that span.
     */
    private IapHelper iapHelper;

    public static SamsungPayManager getInstance() {
        if (instance == null) {
            synchronized (SamsungPayManager.class) {
                if (instance == null) {
                    instance = new SamsungPayManager();
                }
            }
        }
        return instance;
    }

    private SamsungPayManager() {
    }

    public void init(Context context) {
        // Production mode sends purchases to the live store rather than the library's test mode.
        iapHelper = IapHelper.getInstance(context);
        iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
    }

    public void pay(final Activity activity, final PayParam payParam) {
        AppConfig config = AppConfig.getInstance(activity);
        // As with the other order calls, the server's reply arrives in onError and a network
        // failure in onStart.
        ServerApi.getInstance().createSamsungOrder(activity, config.gameId, payParam.serverId, payParam.roleid,
                payParam.sdkuid, payParam.product, payParam.amount, payParam.cpOrderId, payParam.googleSku,
                config.currencyUnit, payParam.ctext, payParam.cpNotifyUrl, new StatusListener() {
                    @Override
                    public void onError(String response) {
                        try {
                            JSONObject resultJ = new JSONObject(response);
                            String status = resultJ.optString("status");
                            String code = resultJ.optString("code");
                            String message = resultJ.optString("message");
                            // Both values are compared as strings; a reply with status 1 but any
                            // other code shows its message instead of starting a purchase.
                            if (status.equals("1") && code.equals("100")) {
                                // data arrives as a JSON string inside the reply and is parsed a
                                // second time. If it is missing, optString gives an empty string,
                                // the parse throws JSONException, and that is only printed.
                                JSONObject dataJ = new JSONObject(resultJ.optString("data"));
                                startPayment(activity, payParam, dataJ.optString("ey_order_id"));
                            } else {
                                DialogUtil.showToast(activity, "" + message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStart() {
                        // Request failure: the player sees a retry hint, and pay is not repeated
                        // here.
                        DialogUtil.showDialog(activity, MResource.getIdByName(activity, "string", "network_error_request_again"));
                    }
                });
    }

    private void startPayment(final Activity activity, final PayParam payParam, String eyOrderId) {
        LogUtil.d("samsung pay sku:" + payParam.googleSku + " ey_order_id:" + eyOrderId);
        iapHelper.startPayment(payParam.googleSku, eyOrderId, new OnPaymentListener() {
            @Override
            public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
                // Only IAP_ERROR_NONE counts as success. The recharge reported to analytics uses
                // the amount from payParam, not a value from the store.
                if (errorVo.getErrorCode() == HelperDefine.IAP_ERROR_NONE) {
                    LogUtil.d("samsung purchase " + purchaseVo.getPurchaseId());
                    Toast.makeText(activity, MResource.getIdByName(activity, "string", "successful_recharge"), Toast.LENGTH_SHORT).show();
                    AnalyticsTracker.getInstance().trackRecharge(activity, payParam.amount);
                } else {
                    LogUtil.d("samsung pay error " + errorVo.getErrorCode());
                    // Any other store result shows the store's error text; nothing is sent back to
                    // the server from here.
                    DialogUtil.showToast(activity, "" + errorVo.getErrorString());
                }
            }
        });
    }

    /**
     * Safe when init never ran; EyouSDK.onDestroy calls it on every channel.
     */
    public void dispose() {
        if (iapHelper != null) {
            iapHelper.dispose();
            // Clearing the field makes a second dispose a no-op.
            iapHelper = null;
        }
    }
}
