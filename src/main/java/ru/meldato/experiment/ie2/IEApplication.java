/*
 * Sets up crash reporting and analytics when the process starts, and keeps two crash flags in
 * private shared preferences. onCreate registers ACRA with a sender that writes each report to a
 * JSON file. It then clears the Java crash flag and starts Fabric with this class as the
 * Crashlytics listener, plus an NDK kit. The listener sets the flag back to true when the previous
 * run crashed. The NDK kit sets a separate flag, which the game activity later folds into the Java
 * flag.
 */
package ru.meldato.experiment.ie2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsListener;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileWriter;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

@ReportsCrashes(formKey = "")
public class IEApplication extends Application implements CrashlyticsListener {

    /**
     * Application context, assigned in onCreate; stays null until then.
     */
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }


    @Override
    public void onCreate() {

        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new IECrashSender());
        ACRA.getErrorReporter().checkReportsOnApplicationStart();

        super.onCreate();
        Context ctx = getApplicationContext();
        sContext = ctx;
        // The flag is cleared before Fabric starts, so a true value set later by
        // crashlyticsDidDetectCrashDuringPreviousExecution is not overwritten by this clear.
        setWasCrashed(false, ctx);
        Fabric.with(this,
                new Crashlytics.Builder().listener(this).build(),
                new MyCrashlyticsNdk(ctx));
        try {
            // The version code is read only for logging; a lookup failure is reported to
            // Crashlytics and startup goes on.
            int appCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Log.d("lost", "init Crashlytics with appCode: " + String.valueOf(appCode));
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

    }

    @Override
    public void crashlyticsDidDetectCrashDuringPreviousExecution() {

        // Crashlytics calls this when the last run ended in a crash, so getWasCrashed reads true
        // for the rest of this run.
        setWasCrashed(true, getApplicationContext());
    }

    // /  Class for debugging
    private class IECrashSender
            implements ReportSender
    {

        @Override
        public void send(CrashReportData crashReportData) throws ReportSenderException {

            try
            {
                // Reports go under a relative sdcard path, in a directory named by versionName
                // followed by "j", with one .dmp file per report id. If mkdirs fails, only a log
                // line is written, and the FileWriter below then throws into the catch.
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                File crashDir = new File("sdcard/ie_crashes/" + version + "j");
                if (!crashDir.exists() && !crashDir.mkdirs()) {
                    Log.e("SEND CRASH", "Can't create dir");
                }
                File destFile = new File(crashDir, crashReportData.getProperty(ReportField.REPORT_ID) + ".dmp");
                FileWriter fw = new FileWriter(destFile);
                fw.write(crashReportData.toJSON().toString());
                fw.close();
            }
            catch (Exception ee)
            {
                Crashlytics.logException(ee);
                ee.printStackTrace();
            }
        }
    }

    /**
     * File name and keys of the preferences shared by the four static flag accessors below.
     */
    static final String PREF_NAME = "IEAppPrefs";
    static final String WAS_CRASHED_KEY = "wasCrashed";
    static final String NDK_CRASHED_KEY = "ndkCrashed";

    public static void setWasCrashed(boolean wasCrashed, Context ctx){

        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before this method returns.
        prefs.edit().putBoolean(WAS_CRASHED_KEY, wasCrashed).commit();
    }

    public static boolean getWasCrashed(Context ctx){

        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Reads false when the key was never written.
        return prefs.getBoolean(WAS_CRASHED_KEY, false);

    }

    public static void setNdkWasCrashed(boolean wasCrashed, Context ctx){

        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(NDK_CRASHED_KEY, wasCrashed).commit();
    }

    public static boolean getNdkWasCrashed(Context ctx){

        SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(NDK_CRASHED_KEY, false);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that secondary dex files are loadable before onCreate
        // runs.
        MultiDex.install(this);
    }
}
