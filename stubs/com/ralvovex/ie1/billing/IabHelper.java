/*
 * Stand-in for the Play billing helper (the store answers unpaid: a purchase is owned only when a caller's putPurchase gave it, and only a purchase whose signature verifies against the app's key counts; prices are only those putPrice gave; Google Play billing can't be had here).
 */
package com.ralvovex.ie1.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Prices and owned purchases sit in static maps shared by every helper, and each call answers once
 * through a callback posted to the main looper instead of the Play billing service.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String identifier, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;

    private static final Map<String, SkuDetails> sPrices = new HashMap<String, SkuDetails>();
    private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

    private final String mKey;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupStarting;
    private boolean mSetupDone;
    private boolean mDisposed;
    private boolean mAsyncInProgress;

    public IabHelper(Context context, String base64PublicKey) {
        mKey = base64PublicKey;
    }

    /** The store's price list. */
    public static void putPrice(SkuDetails details) {
        sPrices.put(details.getSku(), details);
    }

    /** A purchase the store holds for this user. */
    public static void putPurchase(Purchase purchase) {
        sOwned.put(purchase.getSku(), purchase);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mSetupStarting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSetupStarting = false;
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isSetupStarting() {
        return mSetupStarting;
    }

    public boolean isAsyncProgress() {
        return mAsyncInProgress;
    }

    public int getAsyncProgress() {
        return mAsyncInProgress ? 1 : 0;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        purchase(sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        purchase(sku, listener);
    }

    /**
     * Unlike the helper it imitates, there is no check that setup has finished or that no other
     * async call is running, so overlapping calls never throw.
     */
    private void purchase(final String sku, final OnIabPurchaseFinishedListener listener) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                Purchase purchase = sOwned.get(sku);
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), sku, null);
                } else if (!verified(purchase)) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku), sku, null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), sku, purchase);
                }
            }
        });
    }

    private boolean verified(Purchase purchase) {
        if (mKey == null || mKey.isEmpty()) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes());
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                Inventory inventory = new Inventory();
                for (String sku : skus) {
                    if (sPrices.containsKey(sku)) {
                        inventory.mSkus.put(sku, sPrices.get(sku));
                    }
                }
                for (Purchase purchase : sOwned.values()) {
                    if (verified(purchase)) {
                        inventory.mPurchases.put(purchase.getSku(), purchase);
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mAsyncInProgress = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                // Drops the purchase locally; the real helper consumes it through the billing
                // service, where it can fail.
                sOwned.remove(purchase.getSku());
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    /**
     * Always false here, since results come through the posted callback, while the real helper
     * parses the returned intent for its request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
    }
}
