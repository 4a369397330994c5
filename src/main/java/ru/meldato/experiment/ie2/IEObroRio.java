/*
 * Bridges one SDK offer event, open_offer, to the game through static calls.
 * createInstanceWithContext builds the singleton and clears the stored offer data. The SDK itself
 * starts lazily on the first isOfferAvailable call, which posts init, listener setup and event
 * creation to the UI thread. The event's status listener copies a complete offer into
 * ObrorioInfoGetter and sets mOfferIsAvailable, and every status change clears the old offer
 * first. showOffer fires the event only while an offer is held, and onResume and onPause are
 * forwarded to the SDK once it is initialized.
 */
package ru.meldato.experiment.ie2;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.Obrorio;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.ObrorioEventStatusChangeListener;

import org.androidannotations.annotations.EBean;

/**
 * Singleton wrapper for the Obrorio SDK exposing one offer event to the game.
 */
@EBean
public class IEObroRio {
	private static final String sShowOfferEventName = "open_offer";
	
	static IEObroRio sInstance = null;

	/**
	 * Set by setUserId; marks an id that has not yet reached the SDK.
	 */
	private static boolean sUserIdChanged = false;
	private static String sUserId = null;
	
	IEGameActivity mParent = null;	
    /**
     * Records whether the SDK was told onResume, so initSDK can send the resume it missed.
     */
    private boolean mResumed = false;    
    ObrorioEvent mOfferEvent = null;
    /**
     * Set when init is posted, not when it runs, so repeated calls never queue a second init.
     */
    private boolean mInitialized = false;
    private boolean mOfferIsAvailable = false;
	
	public static void createInstanceWithContext(IEGameActivity context) {		
		if (sInstance == null) {
			sInstance = IEObroRio_.getInstance_(context);
			sInstance.init(context);
		}
	}
	
	public void onResume() {
		// Before init, the resume is not forwarded; initSDK sends it instead when mResumed is
		// false.
		if (mInitialized)
		{
			Obrorio.onResume(mParent);			
			mResumed = true;
		}
	}
	
	public void onPause() {
		if (mInitialized) {		
			mResumed = false;
			Obrorio.onPause();
		}
	}
	
	/**
	 * Returns 1 or 0 rather than a boolean. Each call also drives initSDK, so it both starts the
	 * SDK on first use and applies a pending user id later. The value stays 0 until a status
	 * callback has reported a complete offer.
	 */
	public static int isOfferAvailable() {
		int result = 0;		
		if (sInstance != null) {
			sInstance.initSDK();
			if (sInstance.mOfferIsAvailable)
				result = 1;
		}		
		return result;
	}
		
	public static IEObroRio Instance() {
		return sInstance;		
	};	
		
    private final Obrorio.RewardsListener mRewardsListener = new Obrorio.RewardsListener() {
        @Override
        public void onRewardAvailable() {
        	Utils.log("IEObrorio::RewardsListener::onRewardAvailable");
        }

        @Override   
        public void onReward(String rewardName, int amount) {
        	Utils.log("IEObrorio::RewardsListener::onReward s:" + rewardName + " i: " + amount);
        }
    };
    
    private final Obrorio.EventListener mEventListener = new Obrorio.EventListener() {        
        @Override
        public boolean shouldOpen(ObrorioEvent event) {
            boolean result;
            if (event == null)
            {
                result = false;
            }
            else
            {
            	Utils.log("IEObrorio::EventListener::shouldOpen event.name:" + event.getName());
                result = true;
            }
            return result;
        }

        @Override
        public void onClosed(ObrorioEvent event) {
        	if (event != null) {
        		Utils.log("IEObrorio::EventListener::onClosed event.name: " + event.getName());        		
        	}
        }

        @Override
        public void onUnavailable(ObrorioEvent event) {
            if (event != null) {
            	Utils.log("IEObrorio::EventListener::onUnavailable event.name: " + event.getName());
                // Only unavailability of this class's own offer event clears the stored offer.
                if (sShowOfferEventName.equals(event.getName())) {
                	resetTouchpointInfo();
                }
            }
        }

        @Override
        public void openFlow(ObrorioEvent event, String s) {
            if (event != null) {
            	Utils.log(String.format("IEObrorio::EventListener::openFlow event: '%s', s: '%s'", event.getName(), s));                
            }
        }
    };
	
    /**
     * Clears both the local flag and the shared offer fields, so no data from an earlier offer is
     * left behind.
     */
    private void resetTouchpointInfo() {
    	mOfferIsAvailable = false;
    	ObrorioInfoGetter.clear();
    }
    
    private final ObrorioEventStatusChangeListener mEventStatusListener = new ObrorioEventStatusChangeListener() {
        @Override
        public void statusChanged(ObrorioEvent event, TPEventStatus status) {
            if (event != null) {
            	// Each status change wipes the previous offer first, so an offer stays available
            	// only while the latest status is HAS_OFFERS with complete data.
            	resetTouchpointInfo();
            	
                final boolean statusHasOffers = TPEventStatus.HAS_OFFERS.equals(status);
                Utils.log(String.format("IEObroRio event: '%s', total offers: %d", event.getName(), statusHasOffers ? event.getOfferCount() : 0));

                if (statusHasOffers) {
                    // Required fields are checked in turn, and the first one that is missing or
                    // empty, or a reward amount of 0 or less, is logged and leaves the offer
                    // unavailable; for example, amount 0 with every string present stores nothing.
                    final TouchpointInfo info = event.getTouchpointInfo();
                    
                    if (info == null) { 
                        Utils.log("IEObrorio no touchpoint info");
                    } else {
                    	                    		                    	
                        final String title = info.getTitle();
                        if (title == null || title.isEmpty())
                    	{
                    		Utils.log("IEObrorio no title");
                    	} else {
                    	
	                        final String description = info.getDescription();
	                        if (description == null || description.isEmpty())
	                    	{
	                    		Utils.log("IEObrorio no description");
	                    	} else {

		                        final String reward_name = info.getRewardName();
		                        if (reward_name == null || reward_name.isEmpty())
		                    	{
		                    		Utils.log("IEObrorio no reward_name");
		                    	} else {
		                    		
			                        final int vc_amount = info.getVcReward();
			                        if (vc_amount <= 0)
	                            	{
	                            		Utils.log("IEObrorio no vc_amount");
	                            	} else {

	                            		final String button_label = info.getButtonLabel();
	                                    if (button_label == null || button_label.isEmpty())
	                                	{
	                                		Utils.log("IEObrorio no button_label");
	                                	} else {
		                    		
                                			final String instructions = getOfferString(info, "instructions");
		                        			if (instructions == null || instructions.isEmpty())
		                        			{
		                            			Utils.log("IEObrorio no instructions");
		                        			} else {
		                        				
		                        				final String impression_url = getOfferString(info, "impression_url");
		                            			if (impression_url == null || impression_url.isEmpty())
		                            			{
		                                    		Utils.log("IEObrorio no impression_url");
		                            			} else {	                        
		                                    
				                                    // Written only after every check passes, so the game
				                                    // sees either all of the required fields from this
				                                    // event or none of them.
				                                    ObrorioInfoGetter.setObrorioOfferTitle(title);
				                                    ObrorioInfoGetter.setObrorioOfferDescription(description);
				                                    ObrorioInfoGetter.setObrorioOfferRewardName(reward_name);
				                                    ObrorioInfoGetter.setObrorioOfferVCReward(vc_amount);
				                                    ObrorioInfoGetter.setObrorioOfferInstructions(instructions);
				                                    ObrorioInfoGetter.setObrorioImpressionUrl(impression_url);
                                        
				                                    ObrorioInfoGetter.setObrorioOfferButtonLabel(button_label);
				                                    		                                
			                                		// link and help are optional and are stored only
			                                		// when present.
			                                		final String link = getOfferString(info, "link");
			                                		if (link != null)
			                                			ObrorioInfoGetter.setObrorioOfferLink(link);
                                		
			                                		final String help = getOfferString(info, "help");
			                                		if (help != null)
			                                			ObrorioInfoGetter.setObrorioOfferHelpLink(help);
                                			
		                                			// Set after all fields are stored, so the flags only
		                                			// report an offer whose data is already in place.
		                                			ObrorioInfoGetter.setIsObrorioOfferAvailable(1);
                                        
		                                			mOfferIsAvailable = true;
		                            			}
		                        			}
	                                	}
	                            	}
		                    	}
	                       	} 
                    	}    
                    }
                }
            }
        }
    };
    
	void init(final IEGameActivity context) {		   
	    // ObrorioInfoGetter is set up with the application context before resetTouchpointInfo uses
	    // it below.
	    ObrorioInfoGetter.getInstance(context.getApplicationContext());
	    
	    mParent = context;
	    		
	    resetTouchpointInfo();
	}
	
	/**
	 * Drops the current offer and replaces the event with a new one wired to the status listener;
	 * runs at init and after a user id change, so later statuses arrive on the new event.
	 */
	private void reinitEvent() {
		resetTouchpointInfo();
		
        mOfferEvent = Obrorio.createEvent(sShowOfferEventName);
        mOfferEvent.setOnStatusChange(mEventStatusListener);
	}
    
	/**
	 * Only records the id; it reaches the SDK on the next isOfferAvailable call, through initSDK.
	 */
	public static void setUserId(String userID) {
		sUserId = userID;		
		sUserIdChanged = true;
	}
	
	private void showOfferInternal() {
		if (!mOfferIsAvailable) {
			Utils.log("IEObrorio::showOffer is not available");
		} else {
			assert mOfferEvent != null;
			// mOfferIsAvailable is set only by the status listener of an event created in
			// reinitEvent, so mOfferEvent is assigned whenever this line is reached.
			mOfferEvent.fire();			
		}
	}
	
	public static void showOffer() {
		if (sInstance == null) {
			Utils.log("IEObrorio::showOffer Instance is not inited");
		} else { 	
			sInstance.showOfferInternal();
		}
	}		
		
    private static String getOfferString(TouchpointInfo touchpointInfo, String key) {
        // Reads an untyped touchpoint value by key and renders it as text; an absent key gives
        // null.
        final Object obj = touchpointInfo.get(key);
        return obj == null ? null : obj.toString();
    }
    
	private void initSDK() {		
		if (!mInitialized) {			
			mInitialized = true;
			
	        mParent.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {	                
	    	        sUserIdChanged = false;
	    	        // sUserId is null here if setUserId was never called before init.
	    	        Obrorio.initApp(mParent, "YOUR_OBRORIO_APP_KEY" , sUserId);               
	    	        Obrorio.setRewardsListener(mRewardsListener);
	    	        Obrorio.setEventListener(mEventListener);
	    	                	    	        
	    	        reinitEvent();
	    	        // Sends the resume that onResume skipped when the game resumed before init
	    	        // ran.
	    	        if (!mResumed)
	    	        	Obrorio.onResume(mParent);	    	        
	            }
	        });			
		}
		else
		{
			// A user id change is applied on the UI thread, after the posted init; one that the
			// init already took is dropped, since the flag was cleared there.
			if (sUserIdChanged) {
				mParent.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread, because an earlier posted update may
						// already have applied the change and cleared the flag.
						if (!sUserIdChanged) return;
						Obrorio.setSid(sUserId);
						reinitEvent();
						sUserIdChanged = false;
					}
				});
			}
		}
	}		
}
