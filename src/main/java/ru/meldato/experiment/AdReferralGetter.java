/*
 * Connects the app to the AdX tracking library and caches the device's advertising id. The first
 * getInstance call builds the single instance. Its constructor starts AdX with a first-start flag,
 * reports a deep-link launch when the intent carries an ADXID query parameter, and, if no id is
 * stored yet, looks the id up on a background thread. The id lives in a private preferences file,
 * so getAdvertiserId returns an empty string until that thread has saved it.
 */
package ru.meldato.experiment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.AdX.tag.AdXConnect;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import ru.meldato.experiment.ie2.IEApplication;

public class AdReferralGetter
{
    static final String sPrefFileName = "AdRefererGetterPref";
    static final String keyAdvertiserId = "keyAdvertiserId";
    
    private static AdReferralGetter instance = null;
    
    /**
     * Only the intent from the very first call is used; later calls return the existing instance
     * and ignore their argument.
     */
    public static AdReferralGetter getInstance( Intent intent )
    {
        if( instance == null )
            instance = new AdReferralGetter( intent );
        return instance;
    }
    
    private AdReferralGetter( Intent intent )
    {
        initAdx( intent );
        getAdvertiserIdThread();
    }
    
    void initAdx( Intent intent )
    {
        // The flag is read before AdX starts, so it reflects whether the settings file existed
        // when this launch began.
        boolean firstStart = isFirstStart();
        
        log( "initAdx " + (firstStart?"firstStart":"retry") );
        
        // The second argument is false on the first start and true on every later launch.
        AdXConnect.getAdXConnectInstance( context(), !firstStart, 2 );
        
        Uri data = intent.getData();
        // An intent without a data URI, such as a plain launcher start, reports no deep-link
        // event, and an empty ADXID is ignored too.
        if( data != null )
        {
            String adxId = data.getQueryParameter( "ADXID" );
            if( adxId != null && adxId.length() != 0 )
                AdXConnect.getAdXConnectEventInstance( context(), "DeepLinkLaunch", adxId, "" );
        }
    }
    
    protected void getAdvertiserIdThread()
    {
        // An empty stored string means no id has been saved yet, so once an id is stored, later
        // launches start no thread.
        if( loadStr( keyAdvertiserId ).length() == 0 )
        {
            // The advertising id lookup blocks, so it runs off the calling thread
            final Thread thr = new Thread( new Runnable() {
                
                @Override
                public void run()
                {
                    try
                    {
                        Context ctx = context();
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo( ctx );
                        // Only a non-empty id is saved, which keeps the empty string meaning "not
                        // set".
                        if( adInfo != null && adInfo.getId().length() > 0 )
                        {
                            log( "AdvertiserId = " + adInfo.getId() );
                            
                            saveStr( keyAdvertiserId, adInfo.getId() );
                        }
                    }
                    catch( IllegalStateException e )
                    {
                        // Failures are only printed and nothing is stored, so the next launch
                        // tries the lookup again.
                        e.printStackTrace();
                    }
                    catch( GooglePlayServicesRepairableException e )
                    {
                        e.printStackTrace();
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                    }
                    catch( GooglePlayServicesNotAvailableException e )
                    {
                        e.printStackTrace();
                    }
                    
                }
            } );
            
            thr.start();
        }
        
    }
    
    public static String getAdxRef()
    {
        return AdXConnect.getAdXReferral( context(), 0 );
    }
    

    public static void postLaunch()
    {
        AdXConnect.getAdXConnectEventInstance( context(), "Launch", "", "" );
    }
    
    public static String getAdvertiserId()
    {
        // Returns an empty string until the background lookup has saved an id.
        return loadStr( keyAdvertiserId );
    }
    
    
    //
    // Helpers
    //
    
    static String loadStr( String key )
    {
        SharedPreferences storage = context().getSharedPreferences( sPrefFileName, Context.MODE_PRIVATE );
        // A missing key reads as an empty string, which callers treat as "not set".
        return storage.getString( key, "" );
    }
    
    static void saveStr( String key, String val )
    {
        SharedPreferences storage = context().getSharedPreferences( sPrefFileName, Context.MODE_PRIVATE );
        final SharedPreferences.Editor editor = storage.edit();
        editor.putString( key, val );
        // commit writes synchronously, so the value is on disk before the lookup thread finishes.
        editor.commit();
    }
    
    // A first start is assumed while no user settings file has been written yet
    public boolean isFirstStart()
    {
        String path = context().getFilesDir().getAbsolutePath();
        File file = new File( path + "/UserSettings.json" );
        return !file.exists();
    }
    
    static void log( String out )
    {
        Log.d( "AdReferralGetter", out );
    }
    
    static Context context()
    {
        return IEApplication.getContext();
    }
    
}
