/*
 * Checks how an Obrorio offer reaches the game. The game polls IEObroRio.isOfferAvailable, after
 * which the SDK's offer event appears. Each test then sets that event's status with offer JSON and
 * reads the fields back through IEObroRio and ObrorioInfoGetter. Every test starts from a fresh
 * process with output captured and the game running. An offer lacking impression_url must stay
 * unavailable with empty fields. A user id set between two polls must be the one the SDK's init
 * receives, with no earlier SDK call.
 */
package ru.meldato.experiment.ie1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.TouchpointInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.meldato.experiment.ApplicationDemoTest;
import ru.meldato.experiment.GameHost;
import ru.meldato.experiment.ObrorioInfoGetter;

/** The offer, as the root program reaches it through Statistic, IEObroRio and ObrorioInfoGetter. */
@RunWith(RobolectricTestRunner.class)
public class IEObroRioTest {

    @Before
    public void setUp() throws Exception {
        GameHost.freshProcess();
        GameHost.captureOutput();
        ApplicationDemoTest.startGame(null);
    }

    /**
     * Offer JSON holding every field the complete-offer test reads. It is public and static so
     * other tests can reuse it or remove a field from it.
     */
    public static JSONObject completeOffer() throws Exception {
        return new JSONObject().put("title", "Free gems").put("description", "Install and play")
                .put("reward_name", "gems").put("vc_reward", 50).put("button_label", "Go")
                .put("instructions", "Reach level 5").put("impression_url", "https://offers.example/i/1")
                .put("link", "https://offers.example/o/1");
    }

    /** Asks for the offer as the game does and lets the offer SDK's server answer. */
    static void serverAnswers(JSONObject offer) {
        IEObroRio.setUserId("2001");
        // The first poll answers 0 because no status has arrived yet. It also leads to the offer
        // event that the next line waits for.
        assertEquals(0, IEObroRio.isOfferAvailable());
        GameHost.runUntil(() -> IEObroRio.Instance().mOfferEvent != null, 2000);
        // Stands in for the server's reply by setting HAS_OFFERS with the given JSON on the event.
        IEObroRio.Instance().mOfferEvent.setStatus(TPEventStatus.HAS_OFFERS, new TouchpointInfo(offer));
    }

    @Test
    public void aCompleteOfferBecomesAvailableAndShowFiresIt() throws Exception {
        serverAnswers(completeOffer());

        assertEquals(1, IEObroRio.isOfferAvailable());
        assertEquals("Free gems", ObrorioInfoGetter.getObrorioOfferTitle());
        assertEquals(50, ObrorioInfoGetter.getObrorioOfferVCReward());
        assertEquals("Reach level 5", ObrorioInfoGetter.getObrorioOfferInstructions());
        assertEquals("https://offers.example/o/1", ObrorioInfoGetter.getObrorioOfferLink());
        // No help link is given in the JSON, so it reads as an empty string.
        assertEquals("", ObrorioInfoGetter.getObrorioOfferHelpLink());
        assertEquals(1, ObrorioInfoGetter.getIsObrorioOfferAvailable());

        IEObroRio.showOffer();
        // Showing an available offer is logged as a shouldOpen with the event name open_offer.
        assertTrue(GameHost.loggedBy("lost").contains("IEObrorio::EventListener::shouldOpen event.name:open_offer"));
    }

    @Test
    public void aUserIdSetRightAfterTheFirstPollReachesTheSdkThroughItsInit() throws Exception {
        // Polls from a separate thread, as the game does, with the id changed between the two
        // polls.
        Thread game = new Thread(() -> {
            IEObroRio.isOfferAvailable();
            IEObroRio.setUserId("2002");
            IEObroRio.isOfferAvailable();
        });
        game.start();
        game.join(2000);
        GameHost.runUntil(() -> IEObroRio.Instance().mOfferEvent != null, 2000);
        // An extra wait so any later SDK call would show in the log before the exact comparison.
        GameHost.runUntil(() -> false, 100);

        // The Obrorio log must hold exactly one line: an init carrying id 2002, with no call made
        // under an earlier id.
        assertEquals("initApp YOUR_OBRORIO_APP_KEY sid 2002\n", GameHost.loggedBy("Obrorio"));
    }

    @Test
    public void anOfferMissingARequiredFieldStaysUnavailable() throws Exception {
        JSONObject offer = completeOffer();
        // Without impression_url the offer must not count as available.
        offer.remove("impression_url");
        serverAnswers(offer);

        assertEquals(0, IEObroRio.isOfferAvailable());
        assertEquals(0, ObrorioInfoGetter.getIsObrorioOfferAvailable());
        // An unavailable offer exposes an empty title.
        assertEquals("", ObrorioInfoGetter.getObrorioOfferTitle());
        IEObroRio.showOffer();
        assertTrue(GameHost.loggedBy("lost").contains("IEObrorio::showOffer is not available"));
    }
}
