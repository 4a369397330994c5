/*
 * Wraps the Obrorio SDK around the single "open_offer" event and mirrors that event's offer into
 * ObrorioInfoGetter preferences. createInstanceWithContext builds the instance and clears any
 * saved offer. The SDK is initialised lazily from isOfferAvailable, which posts initApp and event
 * creation to the UI thread. The SDK's status callback then validates the offer, stores its fields
 * and sets mOfferIsAvailable last; isOfferAvailable and showOffer read that flag. setUserId only
 * records the id, which takes effect on the next isOfferAvailable call.
 */
package ru.meldato.experiment.ie1;

import android.app.Activity;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.Obrorio;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.ObrorioEventStatusChangeListener;

import org.androidannotations.annotations.EBean;

/**
 * Holds one process-wide ObroRio wrapper. Its static methods are no-ops or return 0 until
 * createInstanceWithContext has run.
 */
@EBean
public class IEObroRio {
    static IEObroRio __this = null;
    Activity mParent = null;
    /**
     * Records whether onResume has been forwarded to the SDK. initSDK forwards onResume itself
     * when it is still false, because onResume calls made before initialisation are ignored.
     */
    private boolean mResumed = false;
    private static final String sShowOfferEventName = "open_offer";
    ObrorioEvent mOfferEvent = null;
    private boolean mInitialized = false;
    /**
     * Volatile because the SDK status callback writes it while isOfferAvailable and showOffer read
     * it, possibly from other threads.
     */
    private volatile boolean mOfferIsAvailable = false;
    /**
     * Static and written by setUserId; it is cleared on the UI thread once the SDK has the current
     * id.
     */
    private static boolean sUserIdChanged = false;
    private static String sUserId = null;

    public static void createInstanceWithContext(Activity context) {
        // Only the first call creates the instance, so a later call with another Activity keeps
        // the first mParent.
        if (__this == null) {
            __this = IEObroRio_.getInstance_(context);
            __this.init(context);
        }
    }

    public void onResume() {
        if (mInitialized) {
            Obrorio.onResume(mParent);
            mResumed = true;
        }
    }

    public void onPause() {
        if (mInitialized) {
            mResumed = false;
            Obrorio.onPause();
        }
    }

    /**
     * Returns 0 while no instance exists. Otherwise each call also runs initSDK, which does the
     * first init or pushes a changed user id, so the first call normally returns 0 until the
     * status callback has marked an offer.
     */
    public static int isOfferAvailable() {
        if( __this != null) {
            __this.initSDK();   // флаг доступности будет выставлен в listener'e после ответа сервера
            if (__this.mOfferIsAvailable) {
                return 1;
            }
        }
        return 0;
    }

    public static IEObroRio Instance() {
        return __this;
    }

    /**
     * Clears the whole preferences file, including the stored availability value, not just the
     * in-memory flag.
     */
    private void resetTouchpointInfo() {
        mOfferIsAvailable = false;
        ObrorioInfoGetter.clear();
    }

    void init(Activity context) {
        // Must run before resetTouchpointInfo, because clear needs the context that getInstance
        // stores. The application context is stored rather than the Activity.
        ObrorioInfoGetter.getInstance(context.getApplicationContext());
        mParent = context;
        resetTouchpointInfo();
    }

    /**
     * Replaces any previous event with a new one and attaches the status listener so that
     * statusChanged runs for it. Stored offer data is dropped first.
     */
    private void reinitEvent() {
        resetTouchpointInfo();
        mOfferEvent = Obrorio.createEvent(sShowOfferEventName);
        mOfferEvent.setOnStatusChange(mEventStatusListener);
    }

    public static void setUserId(String userID) {
        sUserId = userID; // это сохраняется в статическом поле
        sUserIdChanged = true;
    }

    /**
     * Fires the event only after the status listener has marked a complete offer; otherwise it
     * just logs.
     */
    private void showOfferInternal() {
        if (!mOfferIsAvailable) {
            Utils.log("IEObrorio::showOffer is not available");
        } else {
            assert mOfferEvent != null;
            mOfferEvent.fire();
        }
    }

    public static void showOffer() {
        if (__this == null) {
            Utils.log("IEObrorio::showOffer Instance is not inited");
        }
        else {
            __this.showOfferInternal();
        }
    }

    /**
     * Returns null for a missing key, otherwise the value's toString.
     */
    private static String getOfferString(TouchpointInfo oi, String key) {
        Object obj = oi.get(key);
        return obj == null ? null : obj.toString();
    }

    private final Obrorio.RewardsListener mRewardsListener = new Obrorio.RewardsListener() {
        @Override
        public void onRewardAvailable() {
            Utils.log("IEObrorio::RewardsListener::onRewardAvailable");
        }

        @Override
        public void onReward(String rewardName, int amount) {
            Utils.log("IEObrorio::RewardsListener::onReward s:" + rewardName + " i: " + amount);
        }
    };

    /**
     * shouldOpen returns true for every non-null event. onUnavailable clears the stored offer only
     * for the "open_offer" event.
     */
    private final Obrorio.EventListener mEventListener = new Obrorio.EventListener() {
        @Override
        public boolean shouldOpen(ObrorioEvent event) {
            boolean result = false;
            if (event == null) {
                result = false;
            } else {
                Utils.log("IEObrorio::EventListener::shouldOpen event.name:" + event.getName());
                result = true;
            }
            return result;
        }

        @Override
        public void onClosed(ObrorioEvent event) {
            if (event != null) {
                Utils.log("IEObrorio::EventListener::onClosed event.name: " + event.getName());
            }
        }

        @Override
        public void onUnavailable(ObrorioEvent event) {
            if (event != null) {
                Utils.log("IEObrorio::EventListener::onUnavailable event.name: " + event.getName());
                if (sShowOfferEventName.equals(event.getName())) {
                    resetTouchpointInfo();
                }
            }
        }

        @Override
        public void openFlow(ObrorioEvent event, String s) {
            if (event != null) {
                Utils.log(String.format("IEObrorio::EventListener::openFlow event: '%s', s: '%s'", event.getName(), s));
            }
        }
    };

    /**
     * Every status change first drops the previous offer. For HAS_OFFERS, each required field is
     * checked in turn, and the first missing one returns with nothing stored and the flag false.
     * Example: a VC reward of 0 logs "no vc_amount" and leaves isOfferAvailable at 0.
     */
    private final ObrorioEventStatusChangeListener mEventStatusListener = new ObrorioEventStatusChangeListener() {
        @Override
        public void statusChanged(ObrorioEvent event, TPEventStatus status) {
            if (event != null) {
                resetTouchpointInfo();
                boolean hasOffers = TPEventStatus.HAS_OFFERS.equals(status);
                Utils.log(String.format("IEObroRio event: '%s', total offers: %d", event.getName(), hasOffers ? event.getOfferCount() : 0));
                if (hasOffers) {
                    final TouchpointInfo oi = event.getTouchpointInfo();
                    if (oi == null) {
                        Utils.log("IEObrorio no touchpoint info");
                        return;
                    }
                    final String title = oi.getTitle();
                    if (title == null || title.isEmpty()) {
                        Utils.log("IEObrorio no title");
                        return;
                    }
                    final String description = oi.getDescription();
                    if (description == null || description.isEmpty()) {
                        Utils.log("IEObrorio no description");
                        return;
                    }
                    final String reward_name = oi.getRewardName();
                    if (reward_name == null || reward_name.isEmpty()) {
                        Utils.log("IEObrorio no reward_name");
                        return;
                    }
                    final int vc_amount = oi.getVcReward();
                    if (vc_amount <= 0) {
                        Utils.log("IEObrorio no vc_amount");
                        return;
                    }
                    final String button_label = oi.getButtonLabel();
                    if (button_label == null || button_label.isEmpty()) {
                        Utils.log("IEObrorio no button_label");
                        return;
                    }
                    // instructions and impression_url have no typed getter, so they are read by
                    // raw key from the TouchpointInfo.
                    final String instructions = getOfferString(oi, "instructions");
                    if (instructions == null || instructions.isEmpty()) {
                        Utils.log("IEObrorio no instructions");
                        return;
                    }
                    final String impression_url = getOfferString(oi, "impression_url");
                    if (impression_url == null || impression_url.isEmpty()) {
                        Utils.log("IEObrorio no impression_url");
                        return;
                    }
                    ObrorioInfoGetter.setObrorioOfferTitle(title);
                    ObrorioInfoGetter.setObrorioOfferDescription(description);
                    ObrorioInfoGetter.setObrorioOfferRewardName(reward_name);
                    ObrorioInfoGetter.setObrorioOfferVCReward(vc_amount);
                    ObrorioInfoGetter.setObrorioOfferInstructions(instructions);
                    ObrorioInfoGetter.setObrorioImpressionUrl(impression_url);
                    ObrorioInfoGetter.setObrorioOfferButtonLabel(button_label);

                    // link and help are optional and stored only when present; otherwise their
                    // getters return "".
                    final String link = getOfferString(oi, "link");
                    if (link != null) {
                        ObrorioInfoGetter.setObrorioOfferLink(link);
                    }
                    final String help = getOfferString(oi, "help");
                    if (help != null) {
                        ObrorioInfoGetter.setObrorioOfferHelpLink(help);
                    }

                    // mOfferIsAvailable initializing as very end for read access from other thread.
                    ObrorioInfoGetter.setIsObrorioOfferAvailable(1);
                    mOfferIsAvailable = true;
                }
            }
        }
    };

    /**
     * mInitialized is set before the SDK work runs on the UI thread, so repeat calls do not post a
     * second init. A user id change is applied on the UI thread too, after that init.
     */
    private void initSDK() {
        // The first call posts the full SDK init; later calls only push a changed user id.
        if (!mInitialized) {
            mInitialized = true;
            mParent.runOnUiThread(new Runnable() {
                public void run() {
                    // Cleared before initApp reads sUserId, so an id set before this runnable runs
                    // is taken here and the later update runnable exits early.
                    sUserIdChanged = false;
                    Obrorio.initApp(mParent, "YOUR_OBRORIO_APP_KEY", sUserId);
                    Obrorio.setRewardsListener(mRewardsListener);
                    Obrorio.setEventListener(mEventListener);
                    reinitEvent();

                    // Covers the case where the Activity resumed before init, when onResume
                    // skipped the SDK.
                    if (!mResumed) {
                        Obrorio.onResume(mParent);
                    }

                }
            });
        }
        else {
            // Posts an update only when setUserId ran since the last time the id was applied.
            if( sUserIdChanged ) {
                mParent.runOnUiThread(new Runnable() {
                    public void run() {
                        if (!sUserIdChanged) return; // the init above took the new id already
                        // user id changed after init: update the sid and recreate the offer event
                        Obrorio.setSid(sUserId);

                        // The event is recreated for the new user, which also clears the stored
                        // offer until a new status arrives.
                        reinitEvent();

                        sUserIdChanged = false;
                    }
                });
            }
        }
    }
}
