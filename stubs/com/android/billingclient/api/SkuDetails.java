// Stand-in for the Google Play Billing Library (not the real one): one product the store offers.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    final String type;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String type, String priceCurrencyCode) {
        this.sku = sku;
        this.type = type;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
