/*
 * Stand-in for the Play billing helper (a purchase: the store's signed JSON; Google Play billing can't be had here).
 */
package com.ralvovex.ie1.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
