/*
 * Wraps a Google Analytics EasyTracker for one activity. createInstanceWithContext builds a single
 * instance through EXGoogleAnalytics_ and starts activity tracking, and every other call assumes
 * it has run. onStart and onStop mirror the activity lifecycle, and onStart also sends an app view
 * tagged with campaign fields from the launch URI. The remaining methods send custom events, and
 * send purchases as a transaction hit plus one item hit.
 */
package ru.meldato.experiment.ie2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.androidannotations.annotations.EBean;

@EBean
public class EXGoogleAnalytics
{
    /**
     * Index 0 is utm_source and index 1 is utm_medium; only these two are read directly.
     */
    private static final String[] EXPECTED_PARAMETERS = {  "utm_source", "utm_medium", "utm_term",
                                                           "utm_content", "utm_campaign"};
    //---------------------------------------------------------------
    static EXGoogleAnalytics sInstance = null;

    Activity mParent = null;
    EasyTracker mTracker   = null;
    Tracker gaTracker      = null;
    //---------------------------------------------------------------

    public static void createInstanceWithContext(Activity context)
    {
        if (sInstance == null)
        {
            // Only the first call builds the instance and starts tracking; later calls, even with
            // another activity, keep the first instance.
            sInstance = EXGoogleAnalytics_.getInstance_( context );
            sInstance.init(context);
        }
    }

    public static EXGoogleAnalytics Instance()
    {
        return sInstance;
    }

    //---------------------------------------------------------------
    void init(Activity context)
    {
        mParent  = context;
        mTracker = EasyTracker.getInstance( mParent );
        mTracker.activityStart(mParent);

        // A tracker for the ga_trackingId string resource, obtained separately from EasyTracker.
        gaTracker = GoogleAnalytics.getInstance(mParent).getTracker( mParent.getResources().getString(R.string.ga_trackingId) );
    }

    public void onStart()
    {
        mTracker.activityStart( mParent );

        mTracker.set("Campaign Measurment", " ??? ");

        Intent launchIntent = mParent.getIntent();
        // A null URI gives an app view with no campaign fields.
        Uri applicationUri  = launchIntent.getData();

        // Analytics campaign information
        mTracker.send( MapBuilder.createAppView().setAll( getReferrerMapFromUri( applicationUri ) ).build() );

    }

    public void onStop()
    {
        mTracker.activityStop(mParent);
    }

    public void trackFlurryEvent(String event_name, Map<String,String> userParams)
    {
        // Set on the tracker itself, so the name is also carried by later hits; the userParams
        // entries are copied into the map that is sent.
        mTracker.set("Flurry Event", event_name);

        HashMap<String, String> event = new HashMap<String, String>();
        Iterator<Map.Entry<String, String>> it = userParams.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> pairs = it.next();
            event.put(pairs.getKey(), pairs.getValue());
        }
        mTracker.send(event);
    }

    /**
     * For example, a URI whose query has utm_source is parsed for all campaign fields. One without
     * it but with authority a.b yields utm_medium referral and utm_source a.b. Otherwise the map
     * is empty.
     */
    Map<String, String> getReferrerMapFromUri(Uri uri)
    {
        MapBuilder paramMap = new MapBuilder();

        // If no URI, return an empty set on instance parameters.
        if (uri == null)
            return paramMap.build();

        // Source is the only REQUIRED campaign parameter.
        // So, if there's no source, it's not a campaign.
        if (uri.getQueryParameter(EXPECTED_PARAMETERS[0]) != null)
            paramMap.setCampaignParamsFromUrl(uri.toString());
        else
        // A referral has the host set as the referring source.
        if (uri.getAuthority() != null)
        {
            paramMap.set(EXPECTED_PARAMETERS[1], "referral");
            paramMap.set(EXPECTED_PARAMETERS[0], uri.getAuthority());
        }

        return paramMap.build();
    }

    //----------------------------------------------------------------------------------
    public void postTransaction( String tid, double cost )
    {
       // The transaction ID is the Android ID followed by Utils.time() in %f form, so ID abc and
       // time 12.5 give abc12.500000. %f uses the default locale, so the decimal mark may be a
       // comma.
       String uid    = DeviceData.getAndroidID() + String.format("%f", Utils.time());
       String seller = "In-app Store";
       String cid    = "USD";

       // Revenue is always tagged as USD, with zero tax and zero shipping.
       mTracker.send(MapBuilder.createTransaction(uid,      // (String) Transaction ID
                                                  seller,   // (String) Affiliation
                                                  cost,     // (Double) Order revenue
                                                  0.0,      // (Double) Tax
                                                  0.0,      // (Double) Shipping
                                                  cid)      // (String) Currency code
                               .build());

        // Shares uid with the transaction hit so the two hits are linked; tid becomes the SKU,
        // with quantity 1.
        mTracker.send(MapBuilder.createItem(uid,        // (String) Transaction ID
                                "Transaction",          // (String) Product name
                                tid,                    // (String) Product SKU
                                "Transaction",          // (String) Product category
                                cost,                   // (Double) Product price
                                1L,                     // (Long)   Product quantity
                                cid)                    // (String) Currency code
                .build());
    }
}
//-----------------------------------------------------------------------------------------------------
