/*
 * Application entry point that sets up crash reporting, multidex and the Facebook SDK, and keeps
 * two crash flags in a private preferences file. ACRA reports go to an inner sender that writes
 * each one as JSON to a file, with one directory per app version. The flag for a crash in the
 * previous run is cleared on every start and then set by the Crashlytics listener callback. The
 * native crash flag is set by MyCrashlyticsNdk. Static getters and setters let other code read and
 * change both flags with any context.
 */
package ru.meldato.experiment.ie1;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
public class IEApplication extends Application implements CrashlyticsListener  {
    
	static final String PREF_NAME = "IEAppPrefs";
	static final String WAS_CRASHED_KEY = "wasCrashed";
	static final String NDK_CRASHED_KEY = "ndkCrashed";
	
    @Override
    public void onCreate() {
        // ACRA is initialised and its sender replaced before super.onCreate, so reports left from
        // an earlier run go through IECrashSender when they are checked.
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(new IECrashSender());
        ACRA.getErrorReporter().checkReportsOnApplicationStart();
        super.onCreate();
        Context context = getApplicationContext();
        // Cleared before Fabric.with registers this object as the listener, so a crash that the
        // listener reports is not overwritten by this reset.
        setWasCrashed(false, context);
        Fabric.with(this, new Crashlytics.Builder().listener(this).build(), new MyCrashlyticsNdk(context));
		FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
    }
    
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so that classes in the secondary dex
        // files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void crashlyticsDidDetectCrashDuringPreviousExecution() {
        
        setWasCrashed(true, getApplicationContext());
    }	
    
    public static void setWasCrashed(boolean b, Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, and its boolean result is not checked.
        p.edit().putBoolean(WAS_CRASHED_KEY, b).commit();
    }
    
    public static boolean getWasCrashed(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return p.getBoolean(WAS_CRASHED_KEY, false);
    }
    
    public static void setNdkWasCrashed(boolean b, Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        p.edit().putBoolean(NDK_CRASHED_KEY, b).commit();
    }
    
    public static boolean getNdkWasCrashed(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return p.getBoolean(NDK_CRASHED_KEY, false);
    }
    
    private class IECrashSender implements ReportSender {

		@Override
		public void send(CrashReportData crashReportData)
				throws ReportSenderException {
			
			try {
			    PackageManager pm = getPackageManager();
			    String version = pm.getPackageInfo(getPackageName(), 0).versionName;
				// The directory is the relative path sdcard/ie_crashes/<versionName>j, and each
				// report becomes <REPORT_ID>.dmp inside it.
				File crash_file_dir = new File("sdcard/ie_crashes/" + version + "j");
				// A failed mkdirs is only logged; the FileWriter below then throws, and the
				// exception lands in the catch.
				if (!crash_file_dir.exists() && !crash_file_dir.mkdirs()) {
					Log.e("SEND CRASH", "Can't create dir");
				}
				File outputFile = new File(crash_file_dir, crashReportData.getProperty(ReportField.REPORT_ID) + ".dmp");
				final FileWriter out = new FileWriter(outputFile);
				out.write(crashReportData.toJSON().toString());
				out.close();
			} catch (Exception e) {
				// Any failure, including a missing package or a failed write, is logged to
				// Crashlytics and that report is dropped.
				Crashlytics.logException(e);
				e.printStackTrace();
			}
			
		}
    	
    }
    
}
