package ru.meldato.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        GameHost.freshProcess();
        GameHost.captureOutput();
    }

    /** Starts the game screen as the launcher does after the download. */
    static ApplicationDemo startGame(Uri data) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationDemo.class)
                .putExtra("libPath", GameHost.installLibrary(RuntimeEnvironment.getApplication()))
                .setData(data);
        return Robolectric.buildActivity(ApplicationDemo.class, intent).setup().get();
    }

    /** The activity finishes in onCreate, so the system neither starts nor resumes it. */
    private static void assertSentBackToLauncher(Intent intent) {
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
        File outside = new File(folder.getRoot(), "libhelloworld.so");
        java.nio.file.Files.copy(new File("target/native/libhelloworld.so").toPath(), outside.toPath());
        assertSentBackToLauncher(new Intent(RuntimeEnvironment.getApplication(), ApplicationDemo.class)
                .putExtra("libPath", outside.getPath()));
        assertTrue(GameHost.output().contains("ERROR: LIBRARY NOT LOADED"));
    }

    @Test
    public void startLoadsTheLibraryScalesAndHidesTheSplash() throws Exception {
        ApplicationDemo activity = startGame(null);

        assertTrue(GameHost.awaitLine("nativeSetScale("));
        Matcher scale = Pattern.compile("nativeSetScale\\(([0-9.e+-]+), false\\)").matcher(GameHost.output());
        assertTrue(scale.find());
        assertEquals(activity.getResources().getDisplayMetrics().xdpi / 150, Float.parseFloat(scale.group(1)), 1e-4);

        assertNotNull(Statistic.Instance());
        assertNotNull(InApp.getInstance());
        assertNotNull(LostAlarmManager.Instance());
        assertNotNull(AppCompair.Instance());
        assertNotNull(LostTapjoy.Instance());
        assertNotNull(TTFacebook.Instance());
        assertNotNull(AdFyber.Instance());
        assertNotNull(IEAdColony.Instance());
        assertTrue(Splash.__this.isSplash());
        assertTrue("splash hidden after the first frames", GameHost.runUntil(() -> !Splash.__this.isSplash(), 10000));
    }

    @Test
    public void adjustAttributionReachesNative() throws Exception {
        startGame(Uri.parse("experiment://open?adjust_tracker=spring_campaign"));
        assertTrue(GameHost.awaitLine("nativeSetAdjustAttribution(spring_campaign)"));
    }
}
