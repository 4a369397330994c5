/*
 * Stand-in for the Play billing helper (a product and its price; Google Play billing can't be had here).
 */
package com.ralvovex.ie1.billing;

public class SkuDetails {

    private final String mSku;
    private final double mPrice;
    private final String mCurrencyCode;

    public SkuDetails(String sku, double price, String currencyCode) {
        mSku = sku;
        mPrice = price;
        mCurrencyCode = currencyCode;
    }

    public String getSku() {
        return mSku;
    }

    public double getDoublePrice() {
        return mPrice;
    }

    public String getCurrenyCode() {
        return mCurrencyCode;
    }
}
