/*
 * Bridges native game code to Google Play in-app billing through an IabHelper. Native code calls
 * the static *Invoke methods, which hop onto the UI thread to buy, consume or query prices.
 * Results come back through the helper's listeners and go to the native callbacks on the GL
 * thread. One shared instance holds the activity, the helper and a map of purchases not yet
 * consumed, keyed by each purchase's original JSON. Each operation first checks that setup is done
 * and no async call is running; otherwise it restarts setup and reposts itself on a timer until
 * the helper is ready or setup has not started. createInstanceWithContext must run before any
 * *Invoke call, since those do nothing without an instance.
 */
package ru.meldato.experiment.ie1.billing;

import static ru.meldato.experiment.ie1.Utils.logCL;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralvovex.ie1.billing.IabHelper;
import com.ralvovex.ie1.billing.IabResult;
import com.ralvovex.ie1.billing.Inventory;
import com.ralvovex.ie1.billing.Purchase;
import com.ralvovex.ie1.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import ru.meldato.experiment.ie1.Utils;

/**
 * The callbacks below go through getInstance() rather than this, so after onDestroy clears the
 * shared instance, late results are dropped instead of delivered.
 */
public class InApp {
    private static final String TAG = "IabHelper_InApp";

    private Cocos2dxActivity mActivity;
    /**
     * Volatile, so a helper replaced in initService or cleared in onDestroy is seen at once by any
     * thread that reads it.
     */
    private volatile IabHelper mHelper;
    /**
     * Purchases reported to native code but not yet consumed, keyed by the purchase's original
     * JSON. Entries come from successful purchase flows and inventory queries, and leave only
     * after a successful consume.
     */
    private HashMap<String, Purchase> unfinishTransaction;
    /**
     * Bound to the main looper, so the delayed retries in buy, finishTransaction and requestPrices
     * run on the main thread, the same thread the *Invoke methods dispatch to.
     */
    private Handler mHandler;

    private static InApp sInstance = null;

    /**
     * The request code passed to both purchase flows.
     */
    private static final int sMagicNumber = 10001;

    /**
     * Reuses an existing instance and only rebinds it to the new activity, so the pending-purchase
     * map survives a new activity. The helper is rebuilt only if it is missing or disposed.
     */
    public static void createInstanceWithContext(final Cocos2dxActivity aContext) {
        if (sInstance == null) {
            sInstance = new InApp();
        }
        sInstance.init(aContext);
    }

    public static InApp getInstance() {
        return sInstance;
    }

    public InApp() {
        mActivity = null;
        mHelper = null;
        unfinishTransaction = new HashMap<String, Purchase>();
        mHandler = new Handler(Looper.getMainLooper());
        checkedCountUnfinishedTransactions = -1;
    }

    private void init(Cocos2dxActivity aActivity) {
        mActivity = aActivity;
        initService();
    }

    /**
     * Can be called repeatedly by the retry loops: a live helper is kept, and setup starts only
     * when it has neither finished nor begun, so a second setup is not launched while one is
     * running.
     */
    private void initService() {
        if ((mHelper == null) || (mHelper.isDisposed() == true)) {
            mHelper = new IabHelper(mActivity, nativeGetKey());
        }

        if ((mHelper != null) && (mHelper.isSetupDone() == false) && (mHelper.isSetupStarting() == false)) {
            logCL(Log.INFO, TAG, "InApp starting setup service.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        logCL(Log.INFO, TAG, "Setup successful. Querying inventory.");
                    } else {
                        String msg = "Problem setting up In-app Billing, Please update Play Market application. \n\n" + result;
                        mActivity.showDialog("error", msg);
                    }
                }
            });
        }
    }

    /**
     * An item that is already bought but not yet consumed is re-reported as a success with its
     * stored receipt, instead of opening a second purchase flow.
     */
    private void buy(final String product_id, final boolean subscription) {
        logCL(Log.DEBUG, TAG, "InApp.Buy: " + product_id + ", subscription: " + subscription);
        for (Map.Entry<String, Purchase> entry : unfinishTransaction.entrySet()) {
            Purchase curr = entry.getValue();
            if ((curr != null) && (product_id.equals(curr.getSku()))) {
                logCL(Log.DEBUG, TAG, "Found the transaction for buy: " + curr.getSku());
                onGotTransactionInvoke(true, curr.getSku(), curr.getOriginalJson(), curr.getSignature());
                return;
            }
        }
        // Ready case: setup has finished and no async call is pending.
        if ((mHelper != null) && (mHelper.isSetupDone()) && (!mHelper.isAsyncProgress())) {
            logCL(Log.INFO, TAG, "InApp.Buy: READY " + product_id + ", subscription: " + subscription);
            if (subscription == true) {
                mHelper.launchSubscriptionPurchaseFlow(mActivity, product_id, sMagicNumber, mPurchaseFinishedListener);
            } else {
                mHelper.launchPurchaseFlow(mActivity, product_id, sMagicNumber, mPurchaseFinishedListener);
            }
        } else if ((mHelper == null) || (mHelper.getAsyncProgress() != 1)) {
            logCL(Log.INFO, TAG, "InApp.Buy: Init Service " + product_id + ", subscription: " + subscription);
            initService();

            // If setup is done, starting, or an async call is busy, the helper may become ready,
            // so buy reposts itself after 1000 ms. For example, a buy issued while setup is
            // starting repeats every second until isSetupDone is true and the first branch
            // launches the flow.
            if ((mHelper != null) && ((mHelper.isSetupDone()) || (mHelper.isSetupStarting()) || (mHelper.isAsyncProgress()))) {
                logCL(Log.DEBUG, TAG, "InApp.BuyPostStart(1 sec): " + product_id + ", subscription: " + subscription);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        logCL(Log.DEBUG, TAG, "InApp.BuyPostEnd(1 sec): " + product_id + ", subscription: " + subscription);
                        buy(product_id, subscription);
                    }
                }, 1000);
            } else {
                // Setup has neither finished nor started, so billing is treated as unavailable and
                // native code gets a failed transaction with empty data.
                logCL(Log.ERROR, TAG, "InApp.Buy: Error (billing is not available) " + product_id + ", subscription: " + subscription);
                mActivity.showDialog("error", "billing is not available on this version of android market");
                onGotTransactionInvoke(false, product_id, "", "");
            }
        } else {
            // Remaining case: a helper exists and is not ready, and getAsyncProgress() returns 1.
            logCL(Log.ERROR, TAG, "InApp.Buy: Error(User launched the second purchase.) " + product_id + "; isSubscription = " + subscription);
            throw new RuntimeException("User launched the second purchase.");
        }
    }

    /**
     * transaction_id must be the signed_data string native code received, because the map is keyed
     * by original JSON. An unknown id or a "subs" item returns at once, so subscriptions are never
     * consumed and stay in the map.
     */
    private void finishTransaction(final String transaction_id) {
        logCL(Log.DEBUG, TAG, "FinishTransaction: " + transaction_id);
        Purchase trans = unfinishTransaction.get(transaction_id);

        if ((trans == null) || (trans.getItemType().equals("subs"))) {
            return;
        }

        // Consumption is asynchronous. The entry is removed only in mConsumeFinishedListener on
        // success, so a failed consume leaves it for a later call.
        if ((mHelper != null) && (mHelper.isSetupDone()) && (!mHelper.isAsyncProgress())) {
            logCL(Log.INFO, TAG, "Consume purchase: " + trans.getSku());
            mHelper.consumeAsync(trans, mConsumeFinishedListener);
        } else {
            logCL(Log.INFO, TAG, "FinishTransaction: Init Service" + trans.getSku());
            initService();

            // Same retry pattern as buy, every 1500 ms. If setup has neither finished nor started,
            // the request is dropped with no callback to native code.
            if ((mHelper != null) && ((mHelper.isSetupDone()) || (mHelper.isSetupStarting()) || (mHelper.isAsyncProgress()))) {
                logCL(Log.DEBUG, TAG, "FinishTransactionPostStart(1.5 sec): " + transaction_id);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        logCL(Log.DEBUG, TAG, "FinishTransactionPostEnd(1.5 sec): " + transaction_id);
                        finishTransaction(transaction_id);
                    }
                }, 1500);
            }
        }
    }

    /**
     * The resulting inventory's SKU details and purchases arrive in mGotInventoryListener. Retries
     * every 2000 ms while setup is pending, and is dropped silently if setup has not started.
     */
    private void requestPrices(final String[] items) {
        logCL(Log.DEBUG, TAG, "RequestPrices");
        if ((mHelper != null) && (mHelper.isSetupDone()) && (!mHelper.isAsyncProgress())) {
            ArrayList<String> sl = new ArrayList<String>();
            Collections.addAll(sl, items);
            logCL(Log.DEBUG, TAG, "RequestPrices: READY " + sl.size());
            mHelper.queryInventoryAsync(true, sl, mGotInventoryListener);

        } else {
            logCL(Log.INFO, TAG, "RequestPrices: Init Service");
            initService();
            if ((mHelper != null) && ((mHelper.isSetupDone()) || (mHelper.isSetupStarting()) || (mHelper.isAsyncProgress()))) {
                logCL(Log.DEBUG, TAG, "RequestPricesPostStart(2 sec)");
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        logCL(Log.DEBUG, TAG, "RequestPricesPostEnd(2 sec)");
                        requestPrices(items);
                    }
                }, 2000);
            }
        }
    }

    /**
     * -1 until checkUnfinishedTransactions runs; after that it holds the map size recorded at the
     * last check.
     */
    private int checkedCountUnfinishedTransactions = -1;

    /**
     * Records the current map size, then re-reports every stored purchase as a successful
     * transaction.
     */
    private void checkUnfinishedTransactions() {
        checkedCountUnfinishedTransactions = unfinishTransaction.size();
        logCL(Log.INFO, TAG, "checkUnfinishedTransactions: " + checkedCountUnfinishedTransactions);
        for (Map.Entry<String, Purchase> entry : unfinishTransaction.entrySet()) {
            Purchase curr = entry.getValue();
            if (curr != null) {
                onGotTransactionInvoke(true, curr.getSku(), curr.getOriginalJson(), curr.getSignature());
            }
        }
    }

    /**
     * A failed query is only logged, so native code gets no price or purchase callback for it.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            logCL(Log.DEBUG, TAG, "Query inventory finished: " + result.getMessage());
            if (result.isFailure()) {
                logCL(Log.ERROR, TAG, "Failed to query inventory: " + result);
                return;
            }

            try {
                // Builds parallel arrays in the collection's iteration order, so store_ids[i] and
                // costs[i] describe the same SKU; two SKUs give two-element arrays. Only the first
                // SKU's currency code is sent, or "" when there is none. An inventory with no SKU
                // details makes no price callback.
                Collection<SkuDetails> gods_list = inventory.getAllMapSku().values();
                int god_count = gods_list.size();
                if (god_count > 0) {
                    String[] store_ids = new String[god_count];
                    double[] costs = new double[god_count];
                    String currencyCode = null;

                    Iterator<SkuDetails> iter = gods_list.iterator();
                    for (int i = 0; i < god_count; i++) {
                        SkuDetails curr = iter.next();
                        store_ids[i] = curr.getSku();
                        costs[i] = curr.getDoublePrice();
                        if (currencyCode == null) {
                            currencyCode = curr.getCurrenyCode();
                        }
                    }
                    onGotGodsDataInvoke(store_ids, costs, ((currencyCode == null) ? "" : currencyCode));
                }

                // Owned purchases are merged into the pending map. Because the key is the original
                // JSON, a purchase already stored overwrites itself instead of being added twice.
                for (Map.Entry<String, Purchase> entry : inventory.getAllMapPurchases().entrySet()) {
                    Purchase curr = entry.getValue();
                    if (curr != null) {
                        unfinishTransaction.put(curr.getOriginalJson(), curr);
                        Log.i(TAG, "Purchase: mGotInventoryListener " + curr.getItemType() + " " + curr.getSku());
                    }
                }

                // Pending purchases are re-reported only when a check has already recorded a count
                // and the map has grown past it. For example, a recorded count of 1 and a map of 2
                // triggers a new check.
                if ((checkedCountUnfinishedTransactions >= 0) && (checkedCountUnfinishedTransactions < unfinishTransaction.size())) {
                    checkUnfinishedTransactionsInvoke();
                }
                Log.i(TAG, "Initial inventory query finished; enabling main UI.");
            } catch (Exception e) {
                // Any exception while building the callbacks is recorded to Crashlytics and
                // swallowed, so the listener never throws back into the helper.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    };


    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Callback for when a purchase is finished
        public void onIabPurchaseFinished(IabResult result, String identifier, Purchase purchase) {
            // A success stores the purchase before reporting it, so finishTransaction can later
            // find it by its original JSON.
            if (result.isSuccess() && purchase != null) {
                Utils.logCL(Log.INFO, TAG, "Purchase successful: " + purchase.getSku());
                unfinishTransaction.put(purchase.getOriginalJson(), purchase);
                onGotTransactionInvoke(true, purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature());
            } else {
                // Failures, including a success with a null purchase, report the requested
                // identifier with empty signed data and signature.
                Utils.logCL(Log.INFO, TAG, "Failed purchase: " + result.getMessage() +
                        ", SKU: " + identifier);
                onGotTransactionInvoke(false, identifier, "", "");
            }
        }
    };


    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logCL(Log.INFO, TAG,
                    (result.isSuccess() ? "Consume successful: " : "Consume failed: ") +
                            ((purchase != null) ? (purchase.getSku()) : "(SKY is empty)") +
                            " " + result.getMessage());

            // Only a successful consume that carries a purchase removes the entry; failures keep
            // it pending.
            if (result.isSuccess() && (purchase != null)) {
                unfinishTransaction.remove(purchase.getOriginalJson());
            }
        }
    };

    /**
     * Disposes the helper and clears the shared instance. After that, the *Invoke methods only
     * log, and the result callbacks drop their data.
     */
    public void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
        sInstance = null;
    }

    /**
     * Forwards activity results to the helper so a purchase flow can complete. An
     * IllegalStateException from it is recorded to Crashlytics and not rethrown.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            try {
                mHelper.handleActivityResult(requestCode, resultCode, data);
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Supplies the key passed to each new IabHelper.
     */
    private static native String nativeGetKey();

    private static native void nativeOnGotTransaction(boolean r, String product_id, String signed_data, String signature);

    private static native void nativeOnGotGodsData(String[] store_ids, double[] costs, String iso_currency_code);

    /**
     * Delivers a transaction result to native code on the Cocos2d-x GL thread, through the current
     * shared instance's activity. The result is dropped if no instance exists.
     */
    private void onGotTransactionInvoke(final boolean r, final String product_id, final String signed_data, final String signature) {
        final InApp inst = InApp.getInstance();
        if (inst != null) {
            inst.mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InApp.nativeOnGotTransaction(r, product_id, signed_data, signature);
                }
            });
        }
    }

    /**
     * Same delivery path for price data; the arrays are handed over as built.
     */
    private void onGotGodsDataInvoke(final String[] store_ids, final double[] costs, final String iso_currency_code) {
        final InApp inst = InApp.getInstance();
        if (inst != null) {
            inst.mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    InApp.nativeOnGotGodsData(store_ids, costs, iso_currency_code);
                }
            });
        }
    }

    /**
     * Entry point from native code that queues buy on the UI thread. true means only that the call
     * was queued; the outcome arrives later through nativeOnGotTransaction. Returns false only
     * when no instance exists.
     */
    public static boolean buyInvoke(final String product_id, final boolean subscription) {
        final InApp inst = InApp.getInstance();
        if (inst != null) {
            inst.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    inst.buy(product_id, subscription);
                }
            });
        } else {
            logCL(Log.ERROR, TAG, "buyInvoke(" + product_id + ", " + subscription + "): InApp::getInstance() == null");
            return false;
        }
        return true;
    }


    /**
     * Queues finishTransaction on the UI thread; without an instance the request is only logged.
     */
    public static void finishTransactionInvoke(final String transaction_id) {
        final InApp inst = InApp.getInstance();
        if (inst != null) {
            inst.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    inst.finishTransaction(transaction_id);
                }
            });
        } else {
            logCL(Log.ERROR, TAG, "requestCostsInvoke: InApp::getInstance() == null");
        }
    }

    /**
     * Queues requestPrices on the UI thread; prices arrive later through nativeOnGotGodsData.
     */
    public static void requestPricesInvoke(final String[] items) {
        final InApp inst = InApp.getInstance();
        if (inst != null) {
            inst.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    inst.requestPrices(items);
                }
            });
        } else {
            logCL(Log.ERROR, TAG, "requestCostsInvoke: InApp::getInstance() == null");
        }
    }

    /**
     * Called from the inventory listener to run checkUnfinishedTransactions on the UI thread,
     * where the *Invoke paths also run.
     */
    private static void checkUnfinishedTransactionsInvoke() {
        final InApp inst = InApp.getInstance();
        if (inst != null) {
            inst.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    inst.checkUnfinishedTransactions();
                }
            });
        } else {
            logCL(Log.ERROR, TAG, "checkUnfinishedTransactionsInvoke: InApp::getInstance() == null");
        }
    }

}
