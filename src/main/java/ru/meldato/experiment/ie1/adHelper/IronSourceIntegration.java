/*
 * Bridges the IronSource rewarded-video and offerwall SDK to native game code. One instance is
 * created with the game activity, and native code reaches it through static entry points. init
 * sets up and starts the SDK once. The availability checks return 1 or 0, and show requests are
 * posted to the UI thread. Listener callbacks from the SDK flow the other way: each one is queued
 * onto the activity's mGLView before it reaches a native method. The pause flag is tracked even
 * before init, so that a foreground activity can be resumed in the SDK right after start.
 */
package ru.meldato.experiment.ie1.adHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import ru.meldato.experiment.R;
import ru.meldato.experiment.ie1.IEGameActivity;
import ru.meldato.experiment.ie1.Utils;

public class IronSourceIntegration implements RewardedVideoListener, OfferwallListener {

    /**
     * Set only by createInstanceWithContext. Every static entry point dereferences it, so that
     * call must come first or they throw NullPointerException.
     */
    private static IronSourceIntegration sInstance = null;

    private IEGameActivity mParent = null;

    /**
     * Becomes true only after IronSource.init returns without an exception. Until then pause and
     * resume are not forwarded, and the availability checks report 0.
     */
    private boolean mInitialized = false;
    /**
     * Starts true and follows the activity lifecycle even before the SDK starts. initIronSource
     * uses it to decide whether it must send the resume the SDK missed.
     */
    private boolean mPaused = true;

    private void init(IEGameActivity ctxt) {
        mParent = ctxt;
    }

    public void onPause() {
        if (mInitialized)
            IronSource.onPause(mParent);
        mPaused = true;
    }

    public void onResume() {
        if (mInitialized)
            IronSource.onResume(mParent);
        mPaused = false;
    }

    public static IronSourceIntegration Instance() {
        return sInstance;
    }

    public static void createInstanceWithContext(IEGameActivity curActivity) {
        // Later calls are ignored, so mParent stays the first activity passed, even if that
        // activity is recreated.
        if (sInstance == null) {
            sInstance = new IronSourceIntegration();
            sInstance.init(curActivity);
        }
    }

    private void initIronSource(String userId, int level, int isPaying) {
        // Repeated calls do nothing once the SDK has started. After a failed attempt the flag
        // stays false, so a later call tries again.
        if (mInitialized)
            return;
        try {
            // The listeners are registered before IronSource.init so that no early callback is
            // lost.
            IronSource.setRewardedVideoListener(this);
            IronSource.setOfferwallListener(this);

            IronSource.setUserId(userId);
            IronSource.setDynamicUserId(userId);

            IronSourceSegment ironSourceSegment = new IronSourceSegment();
            ironSourceSegment.setIsPaying(isPaying > 0);
            // userId must be a decimal long. "1234" has low bit 0 and goes to splitGroup even,
            // while "1235" goes to odd. A non-numeric id throws NumberFormatException, which the
            // catch below handles, and the SDK is not started.
            boolean isEven = (Long.parseLong(userId) & 1) == 0;
            ironSourceSegment.setLevel(level);
            ironSourceSegment.setCustom("splitGroup", isEven ? "even" : "odd");
            IronSource.setSegment(ironSourceSegment);

            IronSource.init(mParent, mParent.getString(R.string.IronSourceAppKey), IronSource.AD_UNIT.OFFERWALL, IronSource.AD_UNIT.REWARDED_VIDEO);
            Utils.log("IronSource started successfully");

            // If onResume ran before init (mPaused is false), the SDK never saw it, so the resume
            // is forwarded here.
            if (!mPaused)
                IronSource.onResume(mParent);
            mInitialized = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * A null or empty placement skips the cap check, so the result then depends only on the SDK
     * having a video ready.
     */
    private boolean isRewardedVideoAvailable(String placement) {
        return mInitialized && IronSource.isRewardedVideoAvailable()
                && (placement == null || placement.isEmpty() || !IronSource.isRewardedVideoPlacementCapped(placement));
    }

    private boolean checkOfferwallAvailable() {
        return mInitialized && IronSource.isOfferwallAvailable();
    }

    public static void init(String userId, int level, int isPaying) {
        IronSourceIntegration.Instance().initIronSource(userId, level, isPaying);
    }

    /**
     * Returns 1 or 0 rather than a boolean, for the native callers of these static methods.
     */
    public static int isVideoAvailable(String placementName) {
        return IronSourceIntegration.Instance().isRewardedVideoAvailable(placementName) ? 1 : 0;
    }

    public static int isOfferwallAvailable() {
        return IronSourceIntegration.Instance().checkOfferwallAvailable() ? 1 : 0;
    }

    public static void showVideo(String placement) {
        IronSourceIntegration.Instance().showVideoInternal(placement);
    }

    public static void showOfferwall(String placement) {
        IronSourceIntegration.Instance().showOfferwallInternal(placement);
    }

    /**
     * The show request is posted to the activity's UI thread and returns at once. Its outcome
     * arrives later through the listener callbacks: opened, closed, rewarded or show failed.
     */
    private void showVideoInternal(final String placement) {
        mParent.runOnUiThread(new Runnable() {
            public void run() {
                IronSource.showRewardedVideo(placement);
            }
        });
    }

    private void showOfferwallInternal(final String placement) {
        mParent.runOnUiThread(new Runnable() {
            public void run() {
                IronSource.showOfferwall(placement);
            }
        });
    }

    /**
     * Each runNative helper captures its arguments in final locals and queues the native call
     * through mGLView.queueEvent. Native code is therefore entered on that view's queue, not on
     * the thread the SDK called back on.
     */
    private void runNativeVideoRewarded(final String placementName, final String rewardName, final int reward) {
        mParent.mGLView.queueEvent(new Runnable() {
            public void run() {
                nativeVideoRewarded(placementName, rewardName, reward);
            }
        });
    }

    private void runNativeVideoOpen(final boolean isOpen) {
        mParent.mGLView.queueEvent(new Runnable() {
            public void run() {
                nativeVideoOpen(isOpen);
            }
        });
    }

    private void runNativeOfferwallOpen(final boolean isOpen) {
        mParent.mGLView.queueEvent(new Runnable() {
            public void run() {
                nativeOfferwallOpen(isOpen);
            }
        });
    }

    private void runNativeVideoAvailabilityChanged(final boolean isAvailable) {
        mParent.mGLView.queueEvent(new Runnable() {
            public void run() {
                nativeVideoAvailabilityChanged(isAvailable);
            }
        });
    }

    private void runNativeOfferwallAvailabilityChanged(final boolean isAvailable) {
        mParent.mGLView.queueEvent(new Runnable() {
            public void run() {
                nativeOfferwallAvailabilityChanged(isAvailable);
            }
        });
    }

    private void runNativeVideoClosed() {
        mParent.mGLView.queueEvent(new Runnable() {
            public void run() {
                nativeVideoClosed();
            }
        });
    }

    private void runNativeOfferwallClosed() {
        mParent.mGLView.queueEvent(new Runnable() {
            public void run() {
                nativeOfferwallClosed();
            }
        });
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Utils.log("IronSource video ad opened");
        runNativeVideoOpen(true);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Utils.log("IronSource video ad closed");
        runNativeVideoClosed();
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        Utils.log(String.format("IronSource video ad available: %s", available ? "YES" : "NO"));
        runNativeVideoAvailabilityChanged(available);
    }

    /**
     * Start, end and click events are only logged. Native code hears only about open, close,
     * availability, reward and show failure.
     */
    @Override
    public void onRewardedVideoAdStarted() {
        Utils.log("IronSource video ad started");
    }

    @Override
    public void onRewardedVideoAdEnded() {
        Utils.log("IronSource video ad ended");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        Utils.log(String.format("IronSource video ad rewarded with %s", placement.toString()));
        // The placement name, reward name and amount are taken from the Placement the SDK passes
        // and forwarded unchanged. This class keeps no reward state.
        runNativeVideoRewarded(placement.getPlacementName(), placement.getRewardName(), placement.getRewardAmount());
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        Utils.log(String.format("IronSource video ad failed with %s", ironSourceError.toString()));
        // A failed show reaches native code as nativeVideoOpen(false), the same entry that reports
        // a successful open with true.
        runNativeVideoOpen(false);
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        Utils.log(String.format("IronSource video ad clicked with placement: %s", placement.toString()));
    }

    @Override
    public void onOfferwallAvailable(boolean available) {
        runNativeOfferwallAvailabilityChanged(available);
    }

    @Override
    public void onOfferwallOpened() {
        runNativeOfferwallOpen(true);
    }

    @Override
    public void onOfferwallShowFailed(IronSourceError ironSourceError) {
        Utils.log(String.format("IronSource offerwall failed with %s", ironSourceError.toString()));
        runNativeOfferwallOpen(false);
    }

    /**
     * Returns true and forwards nothing, so offerwall credits never reach native code through this
     * class.
     */
    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        return true;
    }

    @Override
    public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
        Utils.log(String.format("IronSource offerwall failed with %s", ironSourceError.toString()));
    }

    @Override
    public void onOfferwallClosed() {
        runNativeOfferwallClosed();
    }


    /**
     * Implemented in native code. In this class they are called only from runnables queued on
     * mGLView.
     */
    static native void nativeVideoRewarded(String placementName, String rewardName, int reward);

    static native void nativeVideoOpen(boolean isOpen);
    static native void nativeOfferwallOpen(boolean isOpen);

    static native void nativeVideoAvailabilityChanged(boolean isAvailable);
    static native void nativeOfferwallAvailabilityChanged(boolean isAvailable);

    static native void nativeVideoClosed();
    static native void nativeOfferwallClosed();
}
