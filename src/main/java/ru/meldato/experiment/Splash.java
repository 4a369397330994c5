/*
 * Shows a full-screen splash, made of a stretched background and a centred logo, inside the parent
 * activity's flipper, and removes it after a count of onHideSplash calls. showSplash attaches the
 * frame and resets mTimerStep. Each later onHideSplash call advances the count, requests
 * hideSplash from step 3 to step 11, and closes the application at step 100 if the splash is still
 * showing. Instances come from the Splash_ subclass, whose hideSplash adds a 400 ms delay on the
 * main thread.
 */
package ru.meldato.experiment;

import android.net.Uri;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class Splash
{
	static public volatile Splash __this = null;
	static private String TAG = "SplashJava";

	boolean mSplashShowing = false;
	boolean mIsFirstStart = true;
	private ApplicationDemo mParent = null;
	int mTimerStep =0;
	private FrameLayout mMainFrameLayout = null;
	
	/**
	 * Reruns init on every call, so each call replaces mMainFrameLayout with a freshly built
	 * frame; createInstanceWithContext initializes only on first creation.
	 */
	public static Splash singleton()
	{
		if (__this == null)
		{
			__this = Splash_.getInstance_(ApplicationDemo.__this);
		}

		__this.mParent = ApplicationDemo.__this;
		__this.init();

		return __this;
	}

	public static Splash createInstanceWithContext(ApplicationDemo context)
	{
		if (__this == null)
		{
			__this = Splash_.getInstance_(context);
			__this.mParent = context;
			__this.init();
		}

		return __this;
	}

	
	public void init()
	{
		mMainFrameLayout = new FrameLayout(mParent);
		Log.d(TAG,"init enter");

		ImageView img = new ImageView(mParent);
		img.setImageURI(Uri.parse("android.resource://" + mParent.getApplication().getPackageName() + "/raw/logo_cb"));
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		ImageView bg = new ImageView(mParent);
		bg.setImageURI(Uri.parse("android.resource://" + mParent.getApplication().getPackageName() + "/raw/logo_bg_cb"));
		bg.setScaleType(ImageView.ScaleType.FIT_XY);
		
		Log.d(TAG,"init exit");
		// The background is added first so that the logo, added after it, draws on top.
		mMainFrameLayout.addView(bg);
		mMainFrameLayout.addView(img);

	}
	public boolean isSplash()
	{
		return mSplashShowing;
	}
	
	public void showSplash()
	{
		mTimerStep = 0;
		Log.d(TAG,"showSplash enter");
		if(!mSplashShowing)
		{
			Log.d(TAG,"!mSplashShowing");
			// Skips attaching a frame that already has a parent, which addView would reject with
			// an IllegalStateException.
			if (mMainFrameLayout.getParent() == null)
			{				
				mParent.mFlipper.addView(mMainFrameLayout);
			}
			mSplashShowing = true;
		}
		Log.d(TAG,"showSplash exit");
		
	}
	@UiThread(delay = 400)
	public void hideSplash()
	{
		Log.d(TAG,"hideSplash enter");
		if(mSplashShowing)
		{
			Log.d(TAG,"hideSplash mSplashShowing");
			mParent.mFlipper.removeAllViews();
			mSplashShowing = false;
		}
		Log.d(TAG,"hideSplash exit");
	}
	public void onHideSplash()
	{		
		if (mSplashShowing)
		{	
			try
			{
				Log.d(TAG,"onHideSplash mSplashShowing");
				// extra delay only on the very first start
				if(mIsFirstStart)Thread.sleep(500);
				mIsFirstStart= false;
				// Worked count after showSplash sets 0: steps 0 to 2 only count, steps 3 to 11
				// request hiding, steps 12 to 99 wait, and step 100 closes the app. Because the
				// delayed hide leaves mSplashShowing true for 400 ms, several requests may queue,
				// and the flag check in hideSplash turns every one after the first into a no-op.
				if (mTimerStep<12)
				{
					Log.d(TAG,"onHideSplash after sleep");
					if (mTimerStep>2)
					{
						hideSplash();
					}
					mTimerStep++;

				}	
				else if (mTimerStep<100)
				{
					Log.d(TAG,"wait");
					mTimerStep++;
				}
				else
				{
					Log.d(TAG,"can't hide Splash, close application");
					ApplicationDemo.closeApp();
					hideSplash();
				}
				
			}
			catch (InterruptedException e)
			{
				Log.d(TAG,"onHideSplash ebok");
				e.printStackTrace();
			}
			
		}	
	}
}
