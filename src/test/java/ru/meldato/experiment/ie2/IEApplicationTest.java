/*
 * Checks the application's crash bookkeeping: onCreate clears the stored crash flag, the
 * crash-detection callback sets it, and a silently handled exception makes the ACRA sender add a
 * report file under sdcard/ie_crashes/1.0j.
 */
package ru.meldato.experiment.ie2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.meldato.experiment.GameHost;

@RunWith(RobolectricTestRunner.class)
public class IEApplicationTest {

    @Test
    public void startClearsTheCrashFlagAndTheCrashListenerSetsIt() {
        IEApplication app = (IEApplication) RuntimeEnvironment.getApplication();
        // A flag left over from an earlier run must be cleared by onCreate.
        IEApplication.setWasCrashed(true, app);
        app.onCreate();
        assertFalse(IEApplication.getWasCrashed(app));

        // The callback for a crash in the previous run sets the flag again.
        app.crashlyticsDidDetectCrashDuringPreviousExecution();
        assertTrue(IEApplication.getWasCrashed(app));
    }

    @Test
    public void crashReportSenderWritesTheReportFile() {
        File reports = new File("sdcard/ie_crashes/1.0j");
        // listFiles returns null when the folder is missing, so a missing folder counts as 0
        // files.
        File[] before = reports.listFiles();
        int count = before == null ? 0 : before.length;
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("report me"));
        // Passes once the folder holds one file more than before, within 5000.
        assertTrue(GameHost.runUntil(() -> reports.listFiles() != null && reports.listFiles().length > count, 5000));
    }
}
