// Stand-in for the Google Play Billing Library (not the real one): hears the consume result and
// the purchase token it was for.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
