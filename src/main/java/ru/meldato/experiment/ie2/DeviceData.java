/*
 * Static helpers that read app, device, locale and network facts through the context supplied by
 * IEApplication. Results come back as strings or ints, with connectivity reported as 1 or 0 rather
 * than as booleans. A failed version lookup is logged and yields an empty string.
 */
package ru.meldato.experiment.ie2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;

import java.text.DecimalFormatSymbols;
import ru.meldato.experiment.TTReferralReceiver;

//---------------------------------------------------------------------------------------------------------
public class DeviceData
{
    private static Context AppContext()
    {
        return IEApplication.getContext();
    }

    //-----------------------------------------------------------------------------------------------------

    // Reads application version name from application manifest file
    public static String getVersion()
    {
        String versionName = "";
        try
        {
            // Flag 0 asks for the basic package info, which is enough for versionName.
            PackageInfo pInfo = AppContext().getPackageManager().getPackageInfo(AppContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return versionName;
    }

    // Get device's android ID
    public static String getDeviceId()
    {
        return Settings.Secure.getString(AppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Return floating point delimiter for current locale
    public static int getDecimalDelimiterCode()
    {
        // Uses the default locale and returns the separator char as its code, for example 46 for
        // '.' or 44 for ','.
        DecimalFormatSymbols loc = new DecimalFormatSymbols();
        return loc.getDecimalSeparator();
    }

    //------------------------------------------------------------------------------------
    // Read device OS version and other description values

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel()
    {
        return  Build.MODEL;
    }

    //------------------------------------------------------------------------------------
    // Get device's android ID

    public static String getAndroidID()
    {
        // The same Settings.Secure ANDROID_ID lookup as getDeviceId, so both methods return equal
        // values.
        return Settings.Secure.getString(AppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Get raw Ad intent
    public static String getRawAdIntent()
    {
        // Reads the rawIntent entry from TTReferralReceiver's ad-source data for this app context.
        return TTReferralReceiver.getAdSource(AppContext()).get("rawIntent");
    }

    //------------------------------------------------------------------------------------
    //                          Network related functions
    //------------------------------------------------------------------------------------
    // Check Internet connection
    public static int isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) AppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online, so 1 does not mean traffic can
        // already flow.
        if (netInfo != null && netInfo.isConnectedOrConnecting())
            return 1;
        return 0;
    }

    // Check Wifi connection
    public static int getIsWiFi()
    {
        ConnectivityManager cm = (ConnectivityManager) AppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks only at the Wi-Fi network type, whichever network is active, and counts it only
        // once connected, not while connecting.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi.isConnected())
            return 1;
        return 0;
    }
}
//---------------------------------------------------------------------------------------------------------
