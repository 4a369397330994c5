/*
 * Tests the ie2 game activity and the static helpers the native game calls: launch, crash flag,
 * deep links, shell calls, Facebook, statistics, attribution, push, offers and the rate prompt.
 * setUp only resets the process and captures output. Each test then starts the activity itself
 * through start, since several depend on what the launch intent carries. Assertions read captured
 * native calls, logs, shadowed intents, notifications, dialogs and preferences. Facebook token and
 * sign-in state set by a test is cleared in finally blocks.
 */
package ru.meldato.experiment.ie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.obrorio.android.TPEventStatus;
import com.obrorio.android.TouchpointInfo;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.meldato.experiment.ApplicationDemoTest;
import ru.meldato.experiment.GameHost;
import ru.meldato.experiment.LaunchActivity;
import ru.meldato.experiment.RootHelpersTest;
import ru.meldato.experiment.ie1.IEObroRioTest;
import ru.meldato.experiment.ie1.billing.InApp;
import ru.meldato.experiment.ie2.alarm.LostAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class IE2GameActivityTest {

    @Before
    public void setUp() throws Exception {
        GameHost.freshProcess();
        GameHost.captureOutput();
    }

    /** Starts the screen by an explicit intent, as the system starts a declared activity. */
    static ActivityController<IEGameActivity> start(Intent extras) {
        // An explicit component intent, as the system uses for a declared activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IEGameActivity.class);
        if (extras != null) {
            // putExtras(Intent) copies only the extras bundle, so the data URI is copied
            // separately for deep-link tests.
            intent.putExtras(extras).setData(extras.getData());
        }
        // setup drives the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(IEGameActivity.class, intent).setup();
    }

    @Test
    public void startFoldsTheNativeCrashScalesAndCreatesTheHelpers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stores the native crash flag before the launch so the activity sees it.
        IEApplication.setNdkWasCrashed(true, app);
        IEGameActivity activity = start(new Intent().putExtra("NotifName", "harvest")).get();

        // The activity takes the flag over as 1 and clears the stored one.
        assertEquals(1, IEGameActivity.getWasCrashed());
        assertFalse(IEApplication.getNdkWasCrashed(app));
        ((IEApplication) app).onCreate();
        // A later application onCreate resets the activity's copy to 0.
        assertEquals("the next start clears it", 0, IEGameActivity.getWasCrashed());

        GameHost.assertScaleSent(activity);
        assertNotNull(Statistic.Instance());
        assertNotNull(InApp.getInstance());
        assertNotNull(LostAlarmManager.Instance());
        assertNotNull(TTFacebook.Instance());
        assertNotNull(GameHost.singleton(Splash.class));
        // The NotifName extra "harvest" reaches native as a posted notification.
        assertTrue(GameHost.awaitLine("nativePostNotification(harvest)"));
        // The splash views in the flipper are expected to be removed within the bound of 10000.
        assertTrue(GameHost.runUntil(() -> activity.mFlipper.getChildCount() == 0, 10000));
    }

    @Test
    public void deepLinkAndAdjustAttributionReachNativeOnceTheSurfaceExists() {
        // The ref value goes to native as a notification name. The adjust_tracker value fills both
        // tt and tn, and cp is null because the link has no campaign parameter.
        start(new Intent().setData(Uri.parse("https://gamehost.example/deeplink?ref=guild3&adjust_tracker=abc1")));
        assertTrue(GameHost.awaitLine("nativePostNotification(guild3)"));
        assertTrue(GameHost.awaitLine("nativePostAdjustAttribution(tt:abc1 tn:abc1 cp:null)"));
        assertEquals("abc1", AdReferralGetter.getAdjustRef());
    }

    @Test
    public void aPauseRightAfterTheResumeKeepsTheGlViewPaused() {
        ActivityController<IEGameActivity> controller = start(null);
        // Pauses right after setup, waits 800, and the GL view must still be paused.
        controller.pause();
        GameHost.runUntil(() -> false, 800);
        assertFalse(ApplicationDemoTest.glViewResumed(controller.get().mGLView));
    }

    @Test
    public void shellCallsFromTheGame() throws Exception {
        IEGameActivity activity = start(null).get();

        // An empty URL returns 0 and starts nothing, because the next started activity must be the
        // one for the valid URL.
        assertEquals(0, IEGameActivity.openUrl(""));
        assertEquals(1, IEGameActivity.openUrl("https://gamehost.example/"));
        assertEquals("https://gamehost.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        IEGameActivity.openFBGroup();
        assertEquals("https://www.facebook.com/pages/Sample-Game/YOUR_FB_PAGE_ID",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The dialog appears asynchronously, so the test waits for it.
        IEGameActivity.showInputUserIdDialog(new String[] {"Id", "hint", "Enter"});
        GameHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Types into the dialog's only edit text and presses the positive button. The text is
        // expected at native.
        ApplicationDemoTest.findEditText(dialog.getWindow().getDecorView()).setText("p-9");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(GameHost.awaitLine("nativeOnTextEntered(p-9)"));

        // An empty clipboard pastes as "".
        assertEquals("", IEGameActivity.pasteTextFromClipboard());
        IEGameActivity.copyTextToClipboard("copied");
        GameHost.runUntil(() -> false, 50);
        assertEquals("copied", IEGameActivity.pasteTextFromClipboard());

        // The scale is xdpi divided by 150. For example, xdpi 160 gives about 1.0667.
        assertEquals(activity.getResources().getDisplayMetrics().xdpi / 150, IEGameActivity.getContentScale(), 1e-6);
        IEGameActivity.closeApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void facebookLoginInvitesEventsAndTheOpenUrl() {
        // The launch data is held until Statistic.onNativInited below, which sends it as
        // nativeOnHandleOpenURL.
        IEGameActivity activity = start(new Intent().setData(Uri.parse("experiment://gift?id=5"))).get();
        TTFacebook.onLogin();
        // Nobody is signed in, so native gets an empty token.
        assertTrue(GameHost.awaitLine("nativeSetFacebookToken()"));

        // Only the current token is set for the invites. Of the groups "4" and "5,6", the last one
        // is awaited.
        AccessToken.setCurrentAccessToken(new AccessToken("token-3", "user-3",
                Collections.singletonList("public_profile"), new Date(System.currentTimeMillis() + 3600000)));
        try {
            TTFacebook.onInviteFriends("Help", new String[] {"4", "5,6"}, "askfor", "wood", "");
            assertTrue(GameHost.awaitLine("nativeFriendsInvited(5,6)"));
        } finally {
            AccessToken.setCurrentAccessToken(null);
        }
        com.facebook.login.LoginManager.setSignedInUser(new AccessToken("token-4", "user-4",
                Collections.singletonList("public_profile"), new Date(System.currentTimeMillis() + 3600000)));
        try {
            // A signed-in user who declines publish_actions is asked for publishing once and still
            // gets token-4.
            assertEquals(1, ru.meldato.fb.TTFacebookTest.publishAsksOfADecliningUser(TTFacebook::onLogin));
            assertTrue("a user who declines publishing gets the token", GameHost.awaitLine("nativeSetFacebookToken(token-4)"));
        } finally {
            com.facebook.login.LoginManager.setSignedInUser(null);
            // Resets the declined permissions too, so later logins are not treated as declining.
            com.facebook.login.LoginManager.setDeclinedPermissions(Collections.<String>emptySet());
            AccessToken.setCurrentAccessToken(null);
        }
        TTFacebook.onPostChestOpen("chest", 2);
        GameHost.runUntil(() -> false, 50);
        // The chest event is written to the AppEventsLogger log under its name.
        assertTrue(GameHost.loggedBy("AppEventsLogger").contains("event chest"));

        Statistic.onNativInited();
        assertTrue(GameHost.awaitLine("nativeOnHandleOpenURL(experiment://gift?id=5)"));
    }

    @Test
    public void statisticSendsEventsUserAndTheReferralCampaign() {
        IEGameActivity activity = start(null).get();
        Statistic.onPostEvent("build", new String[] {"house", "2"});
        assertTrue(GameHost.loggedBy("GAv3").contains("Flurry Event=build"));

        // A referrer that arrives before the user id posts no campaign yet.
        RootHelpersTest.receiveReferrer(activity, "utm_source=fb&utm_medium=social&utm_campaign=winter");
        assertFalse(GameHost.output().contains("nativePostGoogleAdCampaign"));
        Statistic.onPostUser("31");
        assertEquals("31", activity.getSharedPreferences("Statistic", 0).getString("userId", null));
        // After onPostUser the campaign reaches native in the order campaign, source, medium:
        // utm_campaign=winter, utm_source=fb, utm_medium=social.
        assertTrue(GameHost.awaitLine("nativePostGoogleAdCampaign(winter, fb, social)"));
    }

    @Test
    public void attributionAndDeviceDataStatics() {
        // The ADXID query value becomes the AdX reference.
        start(new Intent().setData(Uri.parse("experiment://open?ADXID=adx9")));
        // The advertiser id arrives asynchronously, so the test waits up to 5000 for it.
        assertTrue(GameHost.runUntil(() -> !AdReferralGetter.getAdvertiserId().isEmpty(), 5000));
        assertEquals("adx9", AdReferralGetter.getAdxRef());
        AdReferralGetter.postLaunch();
        // postLaunch appends "Launch;" to the events string in the AdXConnect preferences.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("AdXConnect", 0)
                .getString("events", "").endsWith("Launch;"));

        RootHelpersTest.receiveReferrer(RuntimeEnvironment.getApplication(), "utm_source=ads");
        // The referrer is kept unparsed and returned exactly as received.
        assertEquals("utm_source=ads", DeviceData.getRawAdIntent());
        assertEquals("1.0", DeviceData.getVersion());
        assertEquals(Build.MODEL, DeviceData.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, DeviceData.getOsVersion());
        assertEquals('.', DeviceData.getDecimalDelimiterCode());
        // isOnline reports 1 under the test environment's connectivity.
        assertEquals(1, DeviceData.isOnline());
    }

    @Test
    public void pushMessageBecomesANotificationAndTheTokenReachesTheRunningGame() {
        IEGameActivity activity = start(null).get();
        Bundle push = new Bundle();
        // This push uses body and title keys, unlike the ie1 service's message key.
        push.putString("body", "Come back!");
        push.putString("title", "Island");
        Robolectric.buildService(IEGcmListenerService.class, new Intent().putExtras(push)).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Island", shadowOf(notification).getContentTitle());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
        // The tap intent opens LaunchActivity and carries the whole push bundle as the "push"
        // extra.
        assertEquals("Come back!", open.getBundleExtra("push").getString("body"));

        Intent registration = new Intent(activity, IERegistrationIntentService.class);
        Robolectric.buildIntentService(IERegistrationIntentService.class, registration).create().get().onHandleIntent(registration);
        // Only the prefix is checked, since the token value is not fixed here.
        assertTrue(GameHost.awaitLine("nativePostNewPushId("));
    }

    @Test
    public void pushWithoutTextIsDropped() {
        IEGameActivity activity = start(null).get();
        // A push with only a title and no body must post no notification.
        Robolectric.buildService(IEGcmListenerService.class, new Intent().putExtra("title", "only a title")).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void offerFromTheStartedScreen() throws Exception {
        start(null);
        // Polls from a separate thread, as the game does, with the id changed between the two
        // polls.
        Thread game = new Thread(() -> {
            assertEquals(0, IEObroRio.isOfferAvailable());
            IEObroRio.setUserId("2002");
            assertEquals(0, IEObroRio.isOfferAvailable());
        });
        game.start();
        game.join(2000);
        GameHost.runUntil(() -> IEObroRio.Instance().mOfferEvent != null, 2000);
        assertEquals("the SDK is first called by its init, with the new id",
                "initApp YOUR_OBRORIO_APP_KEY sid 2002\n", GameHost.loggedBy("Obrorio"));
        // Answers the SDK's offer event with the complete offer from the ie1 test.
        IEObroRio.Instance().mOfferEvent.setStatus(TPEventStatus.HAS_OFFERS, new TouchpointInfo(IEObroRioTest.completeOffer()));
        assertEquals(1, IEObroRio.isOfferAvailable());
        assertEquals("Free gems", ObrorioInfoGetter.getObrorioOfferTitle());
    }

    @Test
    public void ratePromptYesOpensTheStore() {
        IEGameActivity activity = start(null).get();
        AppUpdater.setup(0, 1, "Like it?", "Rate", "Yes", "No", "Later");
        GameHost.onGlThread(activity, AppUpdater::sendAppLaunched);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RootHelpersTest.clickButton(dialog, "Yes");
        // Yes opens the store page for this app through a market details URI and closes the
        // dialog.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        assertFalse(dialog.isShowing());
    }
}
