/*
 * Robolectric tests that open ApplicationDemo the way the launcher does, with the game library
 * copied into the app's files folder. They judge it only by what it leaves behind: lines the
 * native side prints, log entries, started intents, preferences, window flags and the GL view's
 * resume state. Before each test every static singleton is cleared and a new output capture
 * begins, so instances and printed lines from an earlier test cannot satisfy a later assertion.
 */
package ru.meldato.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.meldato.experiment.adHelper.AdFyber;
import ru.meldato.experiment.ie1.billing.InApp;
import ru.meldato.experiment.ie2.adHelper.AppCompair;
import ru.meldato.experiment.ie2.alarm.LostAlarmManager;
import ru.meldato.fb.TTFacebook;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDemoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Clearing the singletons makes each createInstanceWithContext in this test build a fresh
        // instance. The new capture lets awaitLine and count see only this test's output.
        GameHost.freshProcess();
        GameHost.captureOutput();
    }

    /** Starts the game screen as the launcher does after the download. */
    public static ApplicationDemo startGame(Uri data) throws Exception {
        return startGameController(data).get();
    }

    public static ActivityController<ApplicationDemo> startGameController(Uri data) throws Exception {
        return startGameOpenedBy(new Intent().setData(data));
    }

    /** With the data and extras that opened the launcher, as the launcher hands them on. */
    static ActivityController<ApplicationDemo> startGameOpenedBy(Intent opened) throws Exception {
        // Extras are copied before libPath is put, so a libPath already in the opening intent is
        // replaced by the path of the freshly installed copy.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationDemo.class)
                .putExtras(opened).setData(opened.getData())
                .putExtra("libPath", GameHost.installLibrary(RuntimeEnvironment.getApplication()));
        // setup() takes the activity through create, start and resume, so the game screen is
        // running when the controller is returned.
        return Robolectric.buildActivity(ApplicationDemo.class, intent).setup();
    }

    static boolean glViewResumed(ApplicationDemo activity) {
        return glViewResumed(activity.mGLView);
    }

    public static boolean glViewResumed(org.cocos2dx.lib.Cocos2dxGLSurfaceView view) {
        try {
            // The resume flag is private to the GL view, so it is read by reflection. A missing
            // field fails the test with an AssertionError instead of reading as false.
            Field resumed = view.getClass().getDeclaredField("mResumed");
            resumed.setAccessible(true);
            return resumed.getBoolean(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search that returns the first EditText under the view, or null when there is
     * none.
     */
    public static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity finishes in onCreate, so the system neither starts nor resumes it. */
    private static void assertSentBackToLauncher(Intent intent) {
        // The launcher intent is read from the shadow after create, and isFinishing shows the game
        // screen closed itself rather than running on.
        ApplicationDemo activity = Robolectric.buildActivity(ApplicationDemo.class, intent).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithoutLibraryGoesBackToTheLauncher() {
        assertSentBackToLauncher(new Intent(RuntimeEnvironment.getApplication(), ApplicationDemo.class));
    }

    @Test
    public void libraryOutsideTheDataFolderIsNotLoaded() throws Exception {
        // The same library file, copied into a temporary folder outside getFilesDir, must be
        // refused with the printed error line.
        File outside = new File(folder.getRoot(), "libhelloworld.so");
        java.nio.file.Files.copy(new File("target/native/libhelloworld.so").toPath(), outside.toPath());
        assertSentBackToLauncher(new Intent(RuntimeEnvironment.getApplication(), ApplicationDemo.class)
                .putExtra("libPath", outside.getPath()));
        assertTrue(GameHost.output().contains("ERROR: LIBRARY NOT LOADED"));
    }

    @Test
    public void startLoadsTheLibraryScalesAndHidesTheSplash() throws Exception {
        ApplicationDemo activity = startGame(null);

        GameHost.assertScaleSent(activity);

        assertNotNull(Statistic.Instance());
        assertNotNull(InApp.getInstance());
        assertNotNull(LostAlarmManager.Instance());
        assertNotNull(AppCompair.Instance());
        assertNotNull(LostTapjoy.Instance());
        assertNotNull(TTFacebook.Instance());
        assertNotNull(AdFyber.Instance());
        assertNotNull(IEAdColony.Instance());
        // The splash shows right after start and is hidden by frames drawn on the GL thread, so
        // the looper is run for up to ten seconds.
        assertTrue(Splash.__this.isSplash());
        assertTrue("splash hidden after the first frames", GameHost.runUntil(() -> !Splash.__this.isSplash(), 10000));
    }

    @Test
    public void launchLinkGivesTheAdjustAttributionAndTheCampaignHit() throws Exception {
        // The adjust_tracker value must reach the native side, and utm_source must appear as the
        // cs field of a hit logged under the analytics tag. utm_medium is carried but not checked.
        startGame(Uri.parse("experiment://open?adjust_tracker=spring_campaign&utm_source=newsletter&utm_medium=email"));
        assertTrue(GameHost.awaitLine("nativeSetAdjustAttribution(spring_campaign)"));
        assertTrue(GameHost.loggedBy("GAv3").contains("&cs=newsletter"));
    }

    @Test
    public void coldStartFromANotificationGivesItsName() throws Exception {
        // An extra named NotifName on the opening intent is read as a cold start from a local
        // notification.
        startGameOpenedBy(new Intent().putExtra("NotifName", "build_done"));
        assertEquals("build_done", DeviceData.getLocalNotificationId());
        assertEquals("build_done", new JSONObject(DeviceData.getIntenetJson()).getString("NotifName"));
        assertTrue(GameHost.loggedBy("GAv3").contains("LocalNotifications"));
    }

    @Test
    public void newIntentIsKeptAsJsonAndItsNotificationReachesStatistics() throws Exception {
        ActivityController<ApplicationDemo> controller = startGameController(null);
        // A newIntent after start is serialised to JSON: the data URI goes under __data__ and each
        // extra under its own name, with the int kept as a number.
        controller.newIntent(new Intent().setData(Uri.parse("experiment://gift?id=7"))
                .putExtra("NotifName", "build_done").putExtra("count", 3));

        JSONObject json = new JSONObject(ApplicationDemo.getStrIntent());
        assertEquals("experiment://gift?id=7", json.getString("__data__"));
        assertEquals("build_done", json.getString("NotifName"));
        assertEquals(3, json.getInt("count"));
        assertEquals("build_done", DeviceData.getLocalNotificationId());
        assertTrue(GameHost.loggedBy("GAv3").contains("LocalNotifications"));
    }

    @Test
    public void shellCallsOpenUrlsAndCloseTheApp() throws Exception {
        ApplicationDemo activity = startGame(null);

        // An empty URL returns false and starts nothing. A real URL returns true and starts
        // ACTION_VIEW with that URL as its data.
        assertEquals(false, ApplicationDemo.openUrl(""));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(ApplicationDemo.openUrl("https://game-site.example/news"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game-site.example/news", view.getDataString());

        ApplicationDemo.openFBGroup();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/pages/"));

        // The scale is horizontal dpi over 150; for example, an xdpi of 240 gives 1.6.
        assertEquals(activity.getResources().getDisplayMetrics().xdpi / 150, ApplicationDemo.getContentScale(), 1e-6);
        ApplicationDemo.closeApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void enteredUserIdGoesToNativeAndTextToTheClipboard() throws Exception {
        ApplicationDemo activity = startGame(null);

        ApplicationDemo.showInputUserIdDialog(new String[] {"User id", "id", "Enter your id"});
        // The dialog appears only after the main looper runs, so the test waits for it before
        // typing into its EditText and pressing the positive button.
        GameHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("player42");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(GameHost.awaitLine("nativeOnTextEntered(player42)"));

        ApplicationDemo.copyTextToClipboard("log line");
        // A condition that never holds just runs the main looper for 50 ms, which lets the posted
        // clipboard write happen.
        GameHost.runUntil(() -> false, 50);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("log line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void suspendLockKeepsTheScreenOn() throws Exception {
        ApplicationDemo activity = startGame(null);
        // loskSuspend sets FLAG_KEEP_SCREEN_ON, and unlockSuspend clears that flag again.
        activity.loskSuspend();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.unlockSuspend();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void screenLockAndUnlockReachTheGlView() throws Exception {
        ApplicationDemo activity = startGame(null);
        // The GL view resumes only after queued work runs, so its flag is polled. Screen-off then
        // pauses it and USER_PRESENT resumes it.
        assertTrue(GameHost.runUntil(() -> glViewResumed(activity), 3000));

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(GameHost.runUntil(() -> !glViewResumed(activity), 2000));
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(GameHost.runUntil(() -> glViewResumed(activity), 2000));
    }

    @Test
    public void anAppRequestedBeforeTheUpdateAndInstalledGivesItsBonusAtTheFirstStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A RequestedApp saved in the AppsCompair preferences whose package is already installed
        // at start must give one bonus and leave fixID at 1.
        app.getSharedPreferences("AppsCompair", 0).edit().putString("RequestedApp", "com.example.advertised").commit();
        PackageInfo advertised = new PackageInfo();
        advertised.packageName = "com.example.advertised";
        advertised.applicationInfo = new ApplicationInfo();
        advertised.applicationInfo.packageName = advertised.packageName;
        shadowOf(app.getPackageManager()).installPackage(advertised);
        startGame(null);

        assertTrue(GameHost.awaitLine("nativeAddBonus()"));
        assertEquals(1, app.getSharedPreferences("AppsCompair", 0).getInt("fixID", 0));
    }

    @Test
    public void advertisedAppOnceInstalledGivesOneBonus() throws Exception {
        // The ad page served from the temporary folder links to the store page of
        // com.example.advertised. The market intent carrying that page's URL must make the app
        // record the package as RequestedApp.
        Files.write(folder.newFile("ad.html").toPath(),
                "<a href=\"https://play.google.com/store/apps/details?id=com.example.advertised&hl=en\">get</a>".getBytes());
        GameServer server = GameHost.startServer(folder.getRoot());
        ActivityController<ApplicationDemo> controller = startGameController(null);
        ApplicationDemo activity = controller.get();
        try {
            activity.startWaitForMarketIntent();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.advertised"))
                    .putExtra("com.revmob.ads.fullscreen.adUrl", "http://static.game.example/ad.html"));
            assertTrue(GameHost.runUntil(() -> activity.getSharedPreferences("AppsCompair", 0)
                    .getString("RequestedApp", "").contains("com.example.advertised"), 5000));
        } finally {
            // Stopped in finally so that port 80 is free for the next test even if the wait fails.
            server.stop();
        }

        PackageInfo advertised = new PackageInfo();
        advertised.packageName = "com.example.advertised";
        advertised.applicationInfo = new ApplicationInfo();
        advertised.applicationInfo.packageName = advertised.packageName;
        shadowOf(activity.getPackageManager()).installPackage(advertised);
        // Two pause and resume cycles after the install must still give a single bonus. The extra
        // 300 ms run lets any late second bonus print before the lines are counted.
        controller.pause().resume();
        controller.pause().resume();

        assertTrue(GameHost.awaitLine("nativeAddBonus()"));
        GameHost.runUntil(() -> false, 300);
        assertEquals(1, GameHost.count("nativeAddBonus()"));
    }
}
