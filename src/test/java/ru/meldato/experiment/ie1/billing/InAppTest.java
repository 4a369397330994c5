/*
 * Checks the in-app purchase bridge. Each buy or price request must end in a native callback, with
 * false and empty fields when no valid purchase exists. The store's answers are scripted through
 * IabHelper.putPurchase and putPrice before the call.
 */
package ru.meldato.experiment.ie1.billing;

import static org.junit.Assert.assertTrue;

import com.ralvovex.ie1.billing.IabHelper;
import com.ralvovex.ie1.billing.Purchase;
import com.ralvovex.ie1.billing.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.meldato.experiment.ApplicationDemoTest;
import ru.meldato.experiment.GameHost;

@RunWith(RobolectricTestRunner.class)
public class InAppTest {

    @Before
    public void setUp() throws Exception {
        GameHost.freshProcess();
        GameHost.captureOutput();
        ApplicationDemoTest.startGame(null);
    }

    @Test
    public void buyWhileUnpaidAnswersNoTransaction() {
        // With no purchase scripted, buyInvoke still returns true. The transaction reaches native
        // as failed, with both trailing fields empty.
        assertTrue(InApp.buyInvoke("gems_100", false));
        assertTrue(GameHost.awaitLine("nativeOnGotTransaction(false, gems_100, , )"));
    }

    @Test
    public void aPurchaseThatFailsTheKeyCheckIsRefused() throws Exception {
        // A purchase whose signature fails the key check must be reported exactly like no
        // purchase.
        IabHelper.putPurchase(new Purchase("inapp", "{\"productId\":\"gems_500\",\"orderId\":\"1\"}", "c2lnbmF0dXJl"));
        InApp.buyInvoke("gems_500", false);
        assertTrue(GameHost.awaitLine("nativeOnGotTransaction(false, gems_500, , )"));
    }

    @Test
    public void pricesTheStoreHasComeBackToTheGame() {
        IabHelper.putPrice(new SkuDetails("coins_10", 0.99, "EUR"));
        // Only coins_10 has a scripted price, so the unknown SKU is left out of both lists sent to
        // native.
        InApp.requestPricesInvoke(new String[] {"coins_10", "coins_unknown"});
        assertTrue(GameHost.awaitLine("nativeOnGotGodsData([coins_10], [0.99], EUR)"));
    }
}
