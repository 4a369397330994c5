/*
 * Rewards the player for installing advertised apps. When an ad opens a URL, the package name
 * found behind it is recorded as requested. On each resume the installed packages are compared
 * with the requested and rewarded sets, and a requested package now installed and not yet rewarded
 * adds one to a counter and is marked rewarded. The counter is then paid out as bonus calls on the
 * game's GL thread. Both sets persist in the "AppsCompair" preferences as '*'-joined strings
 * beside a fixID, and createInstanceWithContext must run first because mParent is set only there.
 */
package ru.meldato.experiment.ie2.adHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import org.cocos2dx.lib.Cocos2dxActivity;
import ru.meldato.experiment.ie2.Utils;

@EBean
public class AppCompair
{
	/**
	 * Null until createInstanceWithContext runs, so Instance() returns null before that.
	 */
	static AppCompair instance = null; 

	Cocos2dxActivity mParent = null;
	Vector<Integer> mKeyList = null;
	SharedPreferences mPref  = null;
	
	HashSet<String> mInstalledList =  new HashSet<String>();
	/**
	 * Package names opened from ads that have not yet been seen installed.
	 */
	HashSet<String> mRequestedApp  =  new HashSet<String>();
	/**
	 * Package names already paid for; the reward loops skip these, so each package pays at most
	 * once.
	 */
	HashSet<String> mRevardedApp   =  new HashSet<String>();
	
	public static AppCompair Instance( )
	{
		return instance;
	}

	
	public static void createInstanceWithContext(Cocos2dxActivity context)
	{
		if ( AppCompair.instance == null )
		{
			// Obtained through AppCompair_ so the @Background and @UiThread methods run on their
			// threads; later calls keep the first activity.
			AppCompair.instance = AppCompair_.getInstance_(context); 
		    AppCompair.instance.mParent = context; 
		}
	}

    // constants and members. 
	public final String TAG = "AppCompair";

	static final String mTagKey = "mUnicTags";

	
	public int getCountRevars()
	{
		return mCountRevars;
	}
	public int  mCountRevars = 0;
	
	public void tryRewarding()
	{
		if (mCountRevars != 0)
		{
			// Copied into a final local because the Runnable runs later on the GL thread, after
			// mCountRevars has been reset below. For example, a count of 3 queues one task that
			// calls nativeAddBonus three times.
			final int finalCountRevards = mCountRevars;
			 mParent.runOnGLThread( new Runnable() { 
				@Override
				public void run() 
				{
					for (int i = 0; i < finalCountRevards; ++i)
					{
						TTRevMob.nativeAddBonus();
					}
				}
			});
		}  
		mCountRevars = 0;
	}
	
	/**
	 * Fix 0 rebuilds both sets from the stored strings by substring match against installed
	 * package names, instead of splitting on '*'. It then counts rewards like onResume does.
	 * saveAllApps stores fixID 1, so this path runs once. Its count is paid out here through
	 * tryRewarding.
	 */
	public boolean tryApplyFix(int fix)
	{
		boolean handled = false; 
		if (fix == 0)
		{
			HashSet<String> curInst = new HashSet<String>();
			List<ApplicationInfo> packages = mParent.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA); 
			for (ApplicationInfo info  : packages)
			{
				curInst.add(info.packageName);
			}
			
		    {
				String reqStr = mPref.getString("RequestedApp", null);
				String revStr = mPref.getString("RevardedApp", null);
				// The stored strings are only searched for installed names, so both sets end up
				// holding installed packages only.
				mRequestedApp.clear();
				mRevardedApp.clear();

				for (String pkg : curInst)
				{
					if (reqStr != null && reqStr.contains(pkg))
						mRequestedApp.add(pkg);
					if (revStr != null && revStr.contains(pkg))
						mRevardedApp.add(pkg);
				}
				mInstalledList = curInst; 
			}

			mCountRevars = 0;
			for (String request : mRequestedApp)
			{
				if (mInstalledList.contains(request) && !mRevardedApp.contains(request))
				{
					mCountRevars++;
					mRevardedApp.add(request); 
				}
			}
			// Every package kept above is installed, so this leaves the requested set empty.
			mRequestedApp.removeAll(mInstalledList);
			saveAllApps();
			tryRewarding();
			handled = true;
		}
		return handled;
	}
	

    //  called from the activity's onResume;
	public void onResume( )
	{
		HashSet<String> curInst = new HashSet<String>();
		List<ApplicationInfo> packages = mParent.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA); 
		for (ApplicationInfo info  : packages)
		{
			curInst.add(info.packageName);
		}
		 mInstalledList = curInst; 
		 // mPref must be assigned before tryApplyFix, which reads it.
		 mPref = mParent.getSharedPreferences("AppsCompair", Context.MODE_PRIVATE);
		
		 // A missing fixID reads as 0, so the first resume takes the fix path, and saveAllApps
		 // then stores 1.
		 int fixID = mPref.getInt("fixID", 0);
		 if (!tryApplyFix(fixID))
		 {
			 String reqStr = mPref.getString("RequestedApp", null);
			 String revStr = mPref.getString("RevardedApp", null);
			 // split takes a regex, hence the escaped '*'.
			 if (reqStr != null)
				 Utils.all2Set(reqStr.split("\\*"), mRequestedApp);
			 if (revStr != null)
				 Utils.all2Set(revStr.split("\\*"), mRevardedApp);
			 {
				 mCountRevars = 0;
				 for (String request : mRequestedApp)
				 {
					 // Example: requested {a, b}, installed {a} and rewarded {} give a count of 1
					 // and rewarded {a}. After removeAll, requested is {b}, which waits for a
					 // later resume.
					 if (mInstalledList.contains(request) && !mRevardedApp.contains(request))
					 {
						 mCountRevars++;
						 mRevardedApp.add(request); 
					 }
				 }
				 mRequestedApp.removeAll(mInstalledList);
			 }
			 saveAllApps();
			 tryRewarding();
		 }
	}
	
	public void saveAllApps()
	{
		SharedPreferences prefs = mParent.getSharedPreferences("AppsCompair", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("RequestedApp",  Utils.set2String(mRequestedApp, '*'));
		editor.putString("RevardedApp",  Utils.set2String(mRevardedApp, '*'));
		
		// Only moves 0 to 1; any higher fixID is left unchanged.
		if (prefs.getInt("fixID", 0)  == 0)
		{
			editor.putInt("fixID", 1);
		}
		editor.commit();
	}
	
	public void onTryStartActivity_View(Intent intent)
	{
		String key = "com.revmob.ads.fullscreen.adUrl";
		Bundle b = intent.getExtras();
		// Only intents carrying this extra start a lookup.
		String url = b.getString(key);
		if (url != null) 
			getAppName_Thread(url);
	}
	
	@Background
	void getAppName_Thread(String url)
	{
		// The network fetch runs off the UI thread, and the result goes to saveAppNameCB_Ui so the
		// set is changed and saved on the UI thread.
		String res = UrlAppNameGetter.tryGetAppName(url);
		if (res != null)
		{
			saveAppNameCB_Ui(res);
		}
	}
	
	@UiThread
	public void saveAppNameCB_Ui(String appName)
	{
		// The name stays requested until a later onResume finds it among the installed packages.
		mRequestedApp.add(appName);
		saveAllApps();
	}
	
	
}
