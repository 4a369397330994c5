/*
 * Tracks apps that the game's ads pointed to and grants a bonus once such an app shows up as
 * installed. An ad intent's URL is resolved to a package name on a background thread. That name is
 * added to the requested set on the UI thread and saved. On each resume the installed package list
 * is compared with the requested and rewarded sets. Each requested app that is newly installed
 * raises the reward count and moves to the rewarded set, and the count is paid out on the GL
 * thread. Both sets live in one preferences file as '*'-joined strings, and a stored fixID chooses
 * between a one-time rebuild and the normal load.
 */
package ru.meldato.experiment.ie1.adHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

import ru.meldato.experiment.ie1.IEGameActivity;
import ru.meldato.experiment.ie1.Utils;

/**
 * Used as a process-wide singleton: createInstanceWithContext must run before Instance() returns
 * non-null, and onResume must run before tryApplyFix, because mPref is only assigned there.
 */
@EBean
public class AppCompair {
	public final String TAG = "AppCompair";
	/**
	 * Rewards found by the last comparison and not yet paid out; tryRewarding resets it to 0.
	 */
	public int mCountRevars = 0;

	static AppCompair sInstance = null;
	static final String mTagKey = "mUnicTags";

	IEGameActivity mParent = null;
	Vector<Integer> mKeyList = null;
	SharedPreferences mPref = null;
	
	HashSet<String> mInstalledList = new HashSet<String>();
	/**
	 * Package names taken from ad URLs whose apps were not installed at the last check.
	 */
	HashSet<String> mRequestedApp = new HashSet<String>();	
	/**
	 * Packages already paid for; an app in this set earns nothing again, even after a reinstall.
	 */
	HashSet<String> mRevardedApp = new HashSet<String>();
	
	public static AppCompair Instance() {
		return sInstance;		
	};

	public static void createInstanceWithContext(IEGameActivity context) {		
		// Only the first call creates the bean, so later calls keep the first activity as mParent.
		if (sInstance == null) {
			sInstance = AppCompair_.getInstance_(context);
			sInstance.mParent = context;
		}
	}

	public AppCompair() {

	}
	
	public int getCountRevars() {
		return mCountRevars;
	}
	
	public void tryRewarding() {
		if (mCountRevars != 0) {
			// Copied into a final local because the runnable runs later on the GL thread, after
			// mCountRevars has been zeroed below; for example, 2 pending rewards lead to two
			// nativeAddBonus calls.
			final int finalCountRevards =  mCountRevars;
			
			mParent.mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < finalCountRevards; i++) {
						 TTRevMob.nativeAddBonus();
					}
				}
			});
		}
		
		mCountRevars = 0;		
	}
	
	/**
	 * Returns true only for fixID 0, the state before saveAllApps has ever stored a fixID.
	 * saveAllApps then writes 1, so this rebuild runs once. Unlike the normal path, it does not
	 * call tryRewarding, so the count stays pending.
	 */
	public boolean tryApplyFix(int fixID) {		
		boolean result = false;		
		
		switch (fixID) {
		case 0: {
			HashSet<String> curInst = new HashSet<String>();			
			List<ApplicationInfo> packages = mParent.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			
	        for (ApplicationInfo packageInfo : packages) 					
	        	curInst.add(packageInfo.packageName);
			
			String reqStr = mPref.getString("RequestedApp", null);
			String revStr = mPref.getString("RevardedApp", null);			
			
			mRequestedApp.clear();
			mRevardedApp.clear();						
			
			// check what we have in req apps 			
			for (String appName : curInst) {
				// Membership is a substring test on the stored '*'-joined string, and only
				// installed packages are checked, so stored names of apps that are not installed
				// are dropped from both sets here.
				if (reqStr != null && reqStr.contains(appName)) 
					mRequestedApp.add(appName);				
				
				if (revStr != null && revStr.contains(appName))
					mRevardedApp.add(appName);
			}
			
			mInstalledList = curInst;
			
			// count requested apps that are installed and not rewarded yet
			mCountRevars = 0;
			// Example: requested {a, b}, installed {a, b, c} and rewarded {b} give a count of 1
			// and rewarded {a, b}.
			for (String app : mRequestedApp)
				if (mInstalledList.contains(app) && !mRevardedApp.contains(app)) {
					mCountRevars += 1;
					mRevardedApp.add(app);
				}				

			// remove installed apps			
			mRequestedApp.removeAll(mInstalledList); 
			
			saveAllApps();
			result = true;
			
		} break;
		}
		return result;
	}
	
	public void onResume() {
		HashSet<String> curInst = new HashSet<String>();			
		
		List<ApplicationInfo> packages = mParent.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		
        for (ApplicationInfo packageInfo : packages) 					
        	curInst.add(packageInfo.packageName);
        
        mInstalledList = curInst;			
		
		// The first assignment of mPref; tryApplyFix on the next line reads through it.
		mPref = mParent.getSharedPreferences("AppsCompair", Context.MODE_PRIVATE);		
		
		// fixID аналод версии чтоб не делать второй старт и пересохранение
		int fixID = mPref.getInt("fixID", 0);
		
		if (!tryApplyFix(fixID)) {		
			String reqStr = mPref.getString("RequestedApp", null);
			String revStr = mPref.getString("RevardedApp", null);					
			
			// The split takes a regex, so '*' is escaped. The results are added to the current
			// sets without clearing them, so earlier in-memory entries merge with the stored ones.
			if (reqStr != null) 
				Utils.all2Set(reqStr.split("\\*"), mRequestedApp);
			
			if (revStr != null)
				Utils.all2Set(revStr.split("\\*"), mRevardedApp);			
			
			// count requested apps that are installed and not rewarded yet
			mCountRevars = 0;
			for (String app : mRequestedApp)
				if (mInstalledList.contains(app) && !mRevardedApp.contains(app)) {
					mCountRevars += 1;
					mRevardedApp.add(app);
				}				
			
			// Dropping installed apps means a requested app is counted at most once, on the resume
			// where it first appears installed.
			mRequestedApp.removeAll(mInstalledList); // remove installed apps 			
			saveAllApps();
						
			tryRewarding();
		}
	}	
	
	public void saveAllApps() {		
		SharedPreferences pref = mParent.getSharedPreferences("AppsCompair", Context.MODE_PRIVATE);
		Editor editor = pref.edit();	
		
		editor.putString("RequestedApp", Utils.set2String(mRequestedApp, '*'));
		editor.putString("RevardedApp", Utils.set2String(mRevardedApp, '*'));		
		
		// Marks the one-time rebuild as done; later saves leave an existing fixID alone.
		if (pref.getInt("fixID", 0) == 0)
			editor.putInt("fixID", 1);
		
		editor.commit();
	}	
		
	public void onTryStartActivity_View(Intent intent) {		
		Bundle extras = intent.getExtras();
		// The ad URL travels as an intent extra; when it is absent, nothing is tracked.
		String adUrl = extras.getString("com.revmob.ads.fullscreen.adUrl");
		
		if (adUrl != null) {
			getAppName_Thread(adUrl);				
		}
	}
	
	/**
	 * Runs on a background thread because tryGetAppName makes blocking HTTP requests.
	 */
	@Background
	void getAppName_Thread(String adUrl) {
		String appName = UrlAppNameGetter.tryGetAppName(adUrl);
		
		if (appName != null) {
			saveAppNameCB_Ui(appName);			
		}
	}			
	
	/**
	 * Returns the result to the UI thread, so the set update and the save happen there.
	 */
	@UiThread
	public void saveAppNameCB_Ui(String appName) {
		mRequestedApp.add(appName);
		saveAllApps();
	}	
}
