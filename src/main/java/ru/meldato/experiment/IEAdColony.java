/*
 * Sets up AdColony once, shows its reward video on request and turns AdColony callbacks into
 * native calls queued on the GL thread. The instance comes from IEAdColony_, whose showVideo
 * reposts to a Handler, so the @UiThread method here runs on that looper. A failure to show sends
 * nativePlaybackStarted(false), while a skip, a cancel or the reward outcome sends
 * nativePlaybackFinished.
 */
package ru.meldato.experiment;

import android.widget.Toast;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

@EBean
public class IEAdColony 
	implements 	AdColonyAdListener, 
				AdColonyV4VCListener, 
				AdColonyAdAvailabilityListener
{
	static final String APP_ID = "YOUR_ADCOLONY_APP_ID";
	static final String ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";
			

	/**
	 * Set once by createInstanceWithContext; Instance() returns null until then, so onShowVideo
	 * must not be called earlier.
	 */
	static IEAdColony __this=null;
	ApplicationDemo mParent = null;
	
	public static void createInstanceWithContext(final ApplicationDemo context) 
	{
		if (__this == null)
		{
			__this = IEAdColony_.getInstance_(context);	
			__this.init(context);
		}
	}
	
	public static IEAdColony Instance()
	{
		return __this;
	}
	
	void init(final ApplicationDemo context)
	{
		mParent = context;
		
		// Configures the SDK with the app and zone IDs, then registers this object for reward and
		// availability events.
		AdColony.configure( mParent, "version:1.0,store:google", APP_ID, ZONE_ID  );
		AdColony.addV4VCListener( this );
		AdColony.addAdAvailabilityListener( this );
	}
	
	public void onPause(){ AdColony.pause(); }
	public void onResume(){ AdColony.resume( mParent ); }
	
	public static void onShowVideo()
	{
		Instance().showVideo();
	}
	
	@UiThread
	public void showVideo()
	{
		// Builds a reward ad for ZONE_ID with this object as its listener; the toast shows
		// getAvailableViews before the ad plays.
		AdColonyV4VCAd v4vc_ad = new AdColonyV4VCAd( ZONE_ID ).withListener( this ).withResultsDialog();
		String status = "Available views: " + v4vc_ad.getAvailableViews();
		Toast.makeText(mParent , status, Toast.LENGTH_SHORT).show();
		
		v4vc_ad.show();
	    
	}
	
	
	static native void nativePlaybackStarted(final boolean ok);
	static native void nativePlaybackFinished(final boolean ok);
	
	/**
	 * Its only caller passes false, when the ad was not shown or had no fill.
	 */
	void postStartedToNative(final boolean ok)
	{
		
		Utils.log( "postFinishedToNative : " + String.valueOf( ok ) );
			
		mParent.mGLView.queueEvent(new Runnable()
		{
			public void run() 
			{
				nativePlaybackStarted(ok);
			}
		});
	}
	
	void postFinishedToNative(final boolean ok)
	{
		
		Utils.log( "postFinishedToNative : " + String.valueOf( ok ) );
			
		mParent.mGLView.queueEvent(new Runnable()
		{
			public void run() 
			{
				nativePlaybackFinished(ok);
			}
		});
	}

	@Override
	public void onAdColonyAdStarted(final AdColonyAd ad) 
	{
		Utils.log( "AdColony::onAdColonyAdStarted" );
	}

	@Override
	public void onAdColonyAdAttemptFinished(final AdColonyAd ad) 
	{
		// The two checks are independent, so one attempt can send both a started and a finished
		// call.
		if(ad.notShown() || ad.noFill())
		{
			postStartedToNative(false);
		}
		
		if( ad.skipped() || ad.canceled() )
			postFinishedToNative(false);
			
		Utils.log( "AdColony::onAdColonyAdAttemptFinished" );
	}

	@Override
	public void onAdColonyAdAvailabilityChange(final boolean available, final String zone_id)
	{
		if( available )
		{
			Utils.log("AdColony::onAdColonyAdAvailabilityChange - available  ");
		}
	}

	@Override
	public void onAdColonyV4VCReward(final AdColonyV4VCReward reward)
	{
		// Finished is reported as true only for a successful reward.
		if(reward.success())
		{
			postFinishedToNative(true);
		}
		else
		{
			postFinishedToNative(false);
		}
	}

}
