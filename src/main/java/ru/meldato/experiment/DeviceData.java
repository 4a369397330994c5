/*
 * Static getters for the app version, device identity, locale and network state. Each one reads
 * through the application context that ApplicationDemo stores in onCreate, so that onCreate must
 * have run first. Yes or no answers come back as 1 or 0.
 */
package ru.meldato.experiment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.text.DecimalFormatSymbols;

public class DeviceData {

	private static Context AppContext() {
		return ApplicationDemo.getContext();
	}
	
	public static String getVersion() {
		String s = "";
		try {
			// An unknown package name leaves the empty string.
			PackageInfo pInfo = AppContext().getPackageManager().getPackageInfo(AppContext().getPackageName(), 0);
			s = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}

	public static String getDeviceId() {
        return Settings.Secure.getString(AppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Returns the default locale's decimal separator as a char code, for example 46 for a period
	 * or 44 for a comma.
	 */
	public static int getDecimalDelimiterCode() {
	    DecimalFormatSymbols loc = new DecimalFormatSymbols();
	    return loc.getDecimalSeparator();
	}
	
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Same lookup as getDeviceId, so both return the same value.
	 */
	public static String getAndroidID() {
		return Settings.Secure.getString(AppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String getImei() {
	    	Utils.log("DeviceData::getImei() -> deprecated return ''");
		return "";
	}
	
	public static String getRawAdIntent() {
		return TTReferralReceiver.getAdSource(AppContext()).get("rawIntent");
	}
	
	public static int isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) AppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting counts as online; no active network gives 0.
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return 1;
	    }
	    return 0;
	}
	
	public static String getLocalNotificationId() {
		return Statistic.getLocalNotiffId();
	}
    public static String getIntenetJson() {
        return ApplicationDemo.getStrIntent();
    }

    public static int getIsWiFi() {
        ConnectivityManager cm = (ConnectivityManager) AppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Unlike isOnline, only a connected Wi-Fi network gives 1.
        if (!wifi.isConnected()) {
            return 0;
        }
        return 1;
    }
}
