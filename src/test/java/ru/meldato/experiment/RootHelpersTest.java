/*
 * Exercises the app's shared helpers under Robolectric: referral parsing, device data, the in-game
 * browser and its JavaScript bridge, video, statistics, ad attribution, the rate prompt, rewarded
 * video, local notifications and push registration. Most tests start the game activity through
 * ApplicationDemoTest.startGame and then call the helpers' static entry points the way the native
 * game calls them. Results are checked through Robolectric shadows or through output lines read
 * back with GameHost. Work that runs asynchronously is waited for with GameHost.runUntil or
 * awaitLine. setUp runs the GameHost preparation and output capture before every test.
 */
package ru.meldato.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.meldato.experiment.ie2.alarm.AlarmReceiver;
import ru.meldato.experiment.ie2.alarm.LostAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RootHelpersTest {

    @Before
    public void setUp() throws Exception {
        // freshProcess is also called in the middle of
        // aWarningFromBeforeARestartIsClearedOnResume, where it marks the restart between
        // scheduling and starting again.
        GameHost.freshProcess();
        // Capture starts before any test body runs, so the lines later read through awaitLine,
        // count, output and loggedBy include everything the test triggers.
        GameHost.captureOutput();
    }

    /**
     * Builds the install-referrer broadcast intent with the string in its referrer extra and hands
     * it straight to a new TTReferralReceiver, so the receiver runs synchronously on the calling
     * thread and its results can be read on the next line.
     */
    public static void receiveReferrer(Context context, String referrer) {
        new TTReferralReceiver().onReceive(context,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    }

    @Test
    public void referralReceiverKeepsTheReferrerAndItsUtmValues() {
        Context context = RuntimeEnvironment.getApplication();
        // Before any referrer arrives, getAdSource returns an empty map rather than null.
        assertTrue(TTReferralReceiver.getAdSource(context).isEmpty());

        // The campaign value is URL-encoded and gclid is not a utm key, so this one referrer
        // checks both decoding and which keys are kept.
        receiveReferrer(context, "utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale&gclid=1");
        Map<String, String> source = TTReferralReceiver.getAdSource(context);
        // rawIntent keeps the referrer exactly as received, still encoded.
        assertEquals("utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale&gclid=1", source.get("rawIntent"));
        assertEquals("google", source.get("utm_source"));
        assertEquals("cpc", source.get("utm_medium"));
        // spring%20sale is decoded to spring sale in the parsed value.
        assertEquals("spring sale", source.get("utm_campaign"));
        // gclid is left out of the map and survives only inside rawIntent.
        assertFalse(source.containsKey("gclid"));
    }

    @Test
    public void deviceDataDescribesTheDevice() throws Exception {
        ApplicationDemo activity = ApplicationDemoTest.startGame(null);
        // The referrer arrives after the game has started, and getRawAdIntent still returns it.
        receiveReferrer(activity, "utm_source=news");

        assertEquals("1.0", DeviceData.getVersion());
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID), DeviceData.getAndroidID());
        // The device id is the same value as ANDROID_ID.
        assertEquals(DeviceData.getAndroidID(), DeviceData.getDeviceId());
        // Compared as a char, not as a string.
        assertEquals('.', DeviceData.getDecimalDelimiterCode());
        assertEquals(Build.VERSION.RELEASE, DeviceData.getOsVersion());
        assertEquals(Build.MODEL, DeviceData.getDeviceModel());
        // IMEI comes back empty, not null, under the test environment.
        assertEquals("", DeviceData.getImei());
        assertEquals("utm_source=news", DeviceData.getRawAdIntent());
        assertEquals(ApplicationDemo.getStrIntent(), DeviceData.getIntenetJson());
        // isOnline and getIsWiFi return ints, 1 or 0, not booleans; Robolectric's default active
        // network counts as online.
        assertEquals(1, DeviceData.isOnline());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network is not Wi-Fi, so the result is 0 until a connected Wi-Fi NetworkInfo
        // is installed below.
        assertEquals(0, DeviceData.getIsWiFi());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, DeviceData.getIsWiFi());
        // With no active network, isOnline drops to 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(0, DeviceData.isOnline());
    }

    @Test
    public void browserOpensShowsHidesAndReportsPages() throws Exception {
        ApplicationDemo activity = ApplicationDemoTest.startGame(null);
        // Both calls come from the GL thread, the way the game makes them; the assertions below
        // only hold once the Browser has loaded the page and attached its WebView.
        GameHost.onGlThread(activity, () -> {
            Browser.openURL("http://game-site.example/news");
            Browser.show();
        });
        Browser browser = Browser.singleton();
        assertEquals("http://game-site.example/news", shadowOf(browser.mWebView).getLastLoadedUrl());
        assertTrue(browser.isOpen());
        // Showing the browser places its WebView directly inside the activity's flipper.
        assertTrue(browser.mWebView.getParent() == activity.mFlipper);

        // A link on the same site returns true and is loaded by the Browser itself in the same
        // WebView.
        assertTrue(browser.shouldOverrideUrlLoading(browser.mWebView, "http://game-site.example/events"));
        assertEquals("http://game-site.example/events", shadowOf(browser.mWebView).getLastLoadedUrl());
        // Cleared so that the next started activity read below is the one this link causes.
        shadowOf(activity).clearNextStartedActivities();
        // A link to another host also returns true, but goes to the system as an ACTION_VIEW
        // intent instead of being loaded in the page.
        assertTrue(browser.shouldOverrideUrlLoading(browser.mWebView, "https://elsewhere.example/"));
        assertEquals("another site is not loaded in the game's page",
                "http://game-site.example/events", shadowOf(browser.mWebView).getLastLoadedUrl());
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/", outside.getDataString());

        // The WebView callbacks are driven by hand; each one is expected to report to native code,
        // as the three awaited lines show.
        browser.onPageStarted(browser.mWebView, "http://game-site.example/news", null);
        browser.onPageFinished(browser.mWebView, "http://game-site.example/news");
        browser.onClose();
        assertTrue(GameHost.awaitLine("nativeStartOpenPage(http://game-site.example/news)"));
        assertTrue(GameHost.awaitLine("nativePageOpend(http://game-site.example/news)"));
        assertTrue(GameHost.awaitLine("nativePageClosed()"));

        // runUntil with a condition that is never true simply spends its 50 ms timeout, giving
        // queued work time to run before isOpen is checked.
        Browser.hide();
        GameHost.runUntil(() -> false, 50);
        assertFalse(browser.isOpen());

        CookieManager.getInstance().setCookie("http://game-site.example", "session=1");
        // cleanCookies removes the cookie set just above, so getCookie finds none.
        Browser.cleanCookies();
        assertNull(CookieManager.getInstance().getCookie("http://game-site.example"));
    }

    @Test
    public void runJsReturnsWhatThePageHandsBack() throws Exception {
        ApplicationDemoTest.startGame(null);
        Browser browser = Browser.singleton();
        AtomicReference<Thread> loader = new AtomicReference<Thread>();
        // The WebView is swapped for a subclass that records which thread calls loadUrl, so the
        // last assertion can check that runJS moves the load to the UI thread.
        browser.mWebView = new android.webkit.WebView(browser.mWebView.getContext()) {
            @Override
            public void loadUrl(String url) {
                loader.set(Thread.currentThread());
                super.loadUrl(url);
            }
        };
        AtomicReference<String> result = new AtomicReference<String>();
        // runJS blocks until the page answers, so it runs on its own thread in the game's place
        // while the main thread keeps the looper going and supplies the answer.
        Thread game = new Thread(() -> result.set(Browser.runJS("var res = document.title;")));
        game.start();
        // Waits up to 2 s for a javascript: URL to be loaded, which shows runJS has posted its
        // script.
        GameHost.runUntil(() -> shadowOf(browser.mWebView).getLastLoadedUrl() != null
                && shadowOf(browser.mWebView).getLastLoadedUrl().startsWith("javascript:"), 2000);
        // The script is wrapped so that its res variable is passed to window.HTMLOUT.processHTML;
        // the caller's script must therefore set res.
        assertEquals("javascript:var res = document.title;window.HTMLOUT.processHTML( res );",
                shadowOf(browser.mWebView).getLastLoadedUrl());
        // Calling the bridge directly plays the page's reply, which releases the waiting runJS.
        browser.mJSI.processHTML("News");
        // Joined with a timeout so that a runJS that never returns fails the assertion instead of
        // hanging.
        game.join(2000);
        assertEquals("News", result.get());
        assertEquals("the page is called on the UI thread", android.os.Looper.getMainLooper().getThread(), loader.get());
    }

    @Test
    public void videoReportsItsEndOnce() throws Exception {
        ApplicationDemoTest.startGame(null);
        // onPlay sets up the player asynchronously, so mVideo is polled until it exists.
        Video.onPlay("teaser");
        GameHost.runUntil(() -> Video.singleton().mVideo != null, 2000);
        assertTrue(Video.singleton().mDialog.isShowing());

        // Completion and then an explicit close both happen, yet nativeFinished must appear once;
        // the 300 ms wait gives any duplicate report time to show up.
        shadowOf(Video.singleton().mVideo).getOnCompletionListener().onCompletion(null);
        Video.onClose();
        GameHost.runUntil(() -> false, 300);
        assertEquals(1, GameHost.count("nativeFinished()"));
    }

    @Test
    public void statisticSendsEventsUserTransactionsAndTheCampaign() throws Exception {
        ApplicationDemo activity = ApplicationDemoTest.startGame(null);

        // Event parameters are a flat array of name, value pairs: {level, 5} gives level=5.
        Statistic.onPostEvent("level_up", new String[] {"level", "5"});
        assertTrue(GameHost.loggedBy("GAv3").contains("level=5"));
        assertTrue(GameHost.loggedBy("GAv3").contains("Flurry Event=level_up"));

        // Four entries make two pairs, chest=gold and count=3; this path completes asynchronously,
        // hence the 50 ms wait before checking.
        Statistic.onPostEventToAppTracker("chest_open", new String[] {"chest", "gold", "count", "3"});
        GameHost.runUntil(() -> false, 50);
        assertTrue(GameHost.loggedBy("GAv3").contains("Flurry Event=chest_open"));
        assertTrue(GameHost.loggedBy("GAv3").contains("chest=gold"));
        assertTrue(GameHost.loggedBy("GAv3").contains("count=3"));

        Statistic.onPostUser("12345");
        // The user id is kept in the preferences file named by Statistic.TAG under the key userId.
        assertEquals("12345", activity.getSharedPreferences(Statistic.TAG, 0).getString("userId", null));

        // An amount of 4.5 shows up as 4.50 in the AdWords log, so it is written with two
        // decimals.
        Statistic.onPostTransactionToAppTracker("gems", 4.5);
        GameHost.runUntil(() -> false, 50);
        assertTrue(GameHost.loggedBy("GAv3").contains("&ic=gems"));
        assertTrue(GameHost.loggedBy("AdWords").contains("4.50"));

        receiveReferrer(activity, "utm_source=google&utm_medium=cpc&utm_campaign=spring");
        // The campaign is not reported when the referrer arrives; it goes out only after
        // onNativInited, in the order campaign, source, medium.
        assertFalse(GameHost.output().contains("nativePostGoogleAdCampaign"));
        Statistic.onNativInited();
        assertTrue(GameHost.awaitLine("nativePostGoogleAdCampaign(spring, google, cpc)"));
    }

    @Test
    public void attributionKeepsTheAdxReferralLaunchAndAdvertisingId() {
        // The launch deep link carries ADXID=adx42 in its query.
        Robolectric.buildActivity(LaunchActivity.class,
                LaunchActivityTest.launcherIntent().setData(Uri.parse("experiment://open?ADXID=adx42"))).setup();
        // The advertiser id lookup is asynchronous; waits up to 5 s for it to become non-empty.
        assertTrue(GameHost.runUntil(() -> !AdReferralGetter.getAdvertiserId().isEmpty(), 5000));

        assertEquals("adx42", AdReferralGetter.getAdxRef());
        AdReferralGetter.postLaunch();
        // postLaunch appends Launch; to the events string kept in the AdXConnect preferences.
        String events = RuntimeEnvironment.getApplication().getSharedPreferences("AdXConnect", 0).getString("events", "");
        assertTrue(events, events.endsWith("Launch;"));
    }

    @Test
    public void ratePromptComesAfterTheLaunchesAndYesOpensTheStoreOnce() throws Exception {
        ApplicationDemo activity = ApplicationDemoTest.startGame(null);
        // Read with the steps below, the second argument is the number of launches before the
        // prompt: with 2 the first sendAppLaunched shows nothing and the second shows the dialog,
        // while with 1 the first already does.
        AppUpdater.setup(0, 2, "Like it?", "Rate", "Yes", "No", "Later");

        GameHost.onGlThread(activity, AppUpdater::sendAppLaunched);
        assertNull(ShadowDialog.getLatestDialog());

        GameHost.onGlThread(activity, AppUpdater::sendAppLaunched);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Yes opens the store page for the app's own package and closes the dialog.
        clickButton(dialog, "Yes");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=ru.meldato.experiment", store.getDataString());
        assertFalse(dialog.isShowing());

        // Forgets the earlier dialog so that a null below means no dialog was created on this
        // launch.
        ShadowDialog.reset();
        GameHost.onGlThread(activity, AppUpdater::sendAppLaunched);
        assertNull("never asks again", ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptLaterOnlyCloses() throws Exception {
        ApplicationDemo activity = ApplicationDemoTest.startGame(null);
        AppUpdater.setup(0, 1, "Like it?", "Rate", "Yes", "No", "Later");
        GameHost.onGlThread(activity, AppUpdater::sendAppLaunched);
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Later closes the dialog without opening the store and leaves dontshowagain false.
        clickButton(dialog, "Later");
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.getSharedPreferences("AppUpdater", 0).getBoolean("dontshowagain", false));
    }

    /**
     * Finds views by their visible text anywhere in the dialog's window and clicks the first
     * match; with no view carrying that label, get(0) throws IndexOutOfBoundsException.
     */
    public static void clickButton(Dialog dialog, String label) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, label, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void rewardedVideoEndsWithAReward() throws Exception {
        ApplicationDemoTest.startGame(null);
        IEAdColony.onShowVideo();
        // Under the test the ad video reports a finished, rewarded playback, and a failed start
        // must not appear.
        assertTrue(GameHost.awaitLine("nativePlaybackFinished(true)"));
        assertFalse(GameHost.output().contains("nativePlaybackStarted(false)"));
    }

    @Test
    public void localNotificationIsScheduledFiredOpensTheLauncherAndResumeClearsIt() throws Exception {
        ActivityController<ApplicationDemo> controller = ApplicationDemoTest.startGameController(null);
        ApplicationDemo activity = controller.get();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Taken before scheduling, so it bounds the earliest trigger time the alarm can have.
        long before = System.currentTimeMillis();

        // The delay is in seconds: 60 must put the trigger between before + 60000 ms and now +
        // 60000 ms.
        LostAlarmManager.onScheduleBuild("Your house is built", 60, "build_done");
        GameHost.runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 2000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        // The alarm's PendingIntent targets AlarmReceiver; running the receiver by hand fires the
        // alarm without waiting.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
        new AlarmReceiver().onReceive(activity, fired);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification opens LaunchActivity and carries the notification name in NotifName.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("build_done", open.getStringExtra("NotifName"));

        // Delivering that intent to the running game records the notification name for DeviceData.
        controller.newIntent(open);
        assertEquals("build_done", DeviceData.getLocalNotificationId());

        // A pause then a resume clears both the pending alarm and the posted notification.
        controller.pause().resume();
        GameHost.runUntil(() -> false, 50);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aWarningFromBeforeARestartIsClearedOnResume() throws Exception {
        ApplicationDemo activity = ApplicationDemoTest.startGame(null);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        LostAlarmManager.onScheduleWarning("The storage is full", 60, "storage_full");
        assertTrue(GameHost.runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 2000));

        // The alarm manager fetched before the restart is still the one queried afterwards, so the
        // warning scheduled earlier is found gone once the game has started again.
        GameHost.freshProcess();
        ApplicationDemoTest.startGame(null);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void tokenRefreshRegistersAndHandsTheTokenToFacebook() throws Exception {
        ApplicationDemo activity = ApplicationDemoTest.startGame(null);
        // Starting the game queues the registration service rather than running it; the test
        // builds the service and runs its intent itself.
        Intent registration = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(IERegistrationIntentService.class.getName(), registration.getComponent().getClassName());

        IERegistrationIntentService service = Robolectric.buildIntentService(IERegistrationIntentService.class, registration).create().get();
        service.onHandleIntent(registration);
        // Fetched with the same sender and scope, so it matches the token the service handed on to
        // the Facebook logger.
        String token = com.google.android.gms.iid.InstanceID.getInstance(activity).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        assertTrue(GameHost.loggedBy("AppEventsLogger").contains("push registration id " + token));
    }
}
