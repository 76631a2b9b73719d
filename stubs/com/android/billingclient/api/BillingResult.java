// Stand-in for the Google Play Billing Library (not the real one): the response code of a call.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * This is always empty here, unlike the library's service text.
     */
    public String getDebugMessage() {
        return "";
    }
}
