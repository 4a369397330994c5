/*
 * Shows a full-screen splash, a background image with a logo on top, inside the activity's
 * flipper, and later removes it on a counted schedule. Instances come from Splash_, whose
 * hideSplash runs on the UI thread after a delay. mSplashShowing keeps the splash from being added
 * or cleared twice. Callers show it with showSplash, then call onHideSplash repeatedly, and each
 * call advances mTimerStep.
 */
package ru.meldato.experiment.ie1;

import android.net.Uri;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Splash {
	private boolean mSplashShowing = false;
	private boolean mIsFirstStart = true;
	private IEGameActivity mParent = null;
	private int mTimerStep = 0;
	private FrameLayout mMainFrameLayout = null;
	private static String TAG = "SplashJava";

	public volatile static Splash __this;
	
	/**
	 * Each call rebinds to the current IEGameActivity and rebuilds the views, unlike
	 * createInstanceWithContext, which initialises only once.
	 */
	public static Splash singleton() {
		if (__this == null)
			__this = Splash_.getInstance_(IEGameActivity.__this);
		__this.mParent = IEGameActivity.__this;
		__this.init();
		return __this;
	}

	static Splash createInstanceWithContext(IEGameActivity ctx) {
		if (__this == null)
		{ 
			__this = Splash_.getInstance_(ctx);
			__this.mParent = ctx;
			__this.init();
		}
		return __this;
	}


	public void init() {
		mMainFrameLayout = new FrameLayout(mParent);
		Log.d(TAG, "init enter");
		
		ImageView img = new ImageView(mParent);
		img.setImageURI(Uri.parse("android.resource://" + mParent.getApplication().getPackageName() + "/raw/logo_cb"));
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		ImageView bg= new ImageView(mParent);
		bg.setImageURI(Uri.parse("android.resource://" + mParent.getApplication().getPackageName() + "/raw/logo_bg_cb"));
		bg.setScaleType(ImageView.ScaleType.FIT_XY);
		
		Log.d(TAG, "init exit");
		
		// The background goes in first so the logo draws on top of it.
		mMainFrameLayout.addView(bg);
		mMainFrameLayout.addView(img);
	}
	
	
	
	void showSplash(){
		mTimerStep = 0;
		Log.d(TAG, "showSplash enter");
		
		if(!mSplashShowing){
			Log.d(TAG, "!mSplashShowing");
			if(mMainFrameLayout.getParent() == null)
				mParent.mFlipper.addView(mMainFrameLayout);
			mSplashShowing = true;
		}
		Log.d(TAG, "showSplash exit");
	}

	public void hideSplash() {
		Log.d(TAG, "hideSplash enter");
		if(mSplashShowing){
			Log.d(TAG, "hideSplash mSplashShowing");
			// Clears every child of the flipper, not only the splash layout.
			mParent.mFlipper.removeAllViews();
			mSplashShowing = false;
		}
		Log.d(TAG, "hideSplash exit");
	}
	
	void onHideSplash() {
		if(mSplashShowing){
			
			
			try {
				Log.d(TAG, "onHideSplash mSplashShowing");
				if (mIsFirstStart) {
					Thread.sleep(500);
				}

				mIsFirstStart = false;

				// showSplash resets mTimerStep to 0. Calls at steps 0-2 only count, steps 3-11
				// request a hide, steps 12-99 wait, and step 100 closes the app. The hide is
				// delayed, so several requests can queue, and later ones find mSplashShowing false
				// and do nothing.
				if (mTimerStep < 12) {
					Log.d(TAG, "onHideSplash after sleep");
					if (mTimerStep > 2)
						hideSplash();

					mTimerStep++;

				} else if (mTimerStep < 100) {
					Log.d(TAG,"wait");
					mTimerStep++;
				} else {
					Log.d(TAG,"can't hide Splash, close application");
					 IEGameActivity.closeApp();
					 hideSplash();
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "onHideSplash ebok");
				e.printStackTrace();
			}
		}
	}
}
