/*
 * Stand-in for the Play billing helper (the products and purchases of one query; Google Play billing can't be had here).
 */
package com.ralvovex.ie1.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, SkuDetails> mSkus = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public Map<String, SkuDetails> getAllMapSku() {
        return mSkus;
    }

    public Map<String, Purchase> getAllMapPurchases() {
        return mPurchases;
    }
}
