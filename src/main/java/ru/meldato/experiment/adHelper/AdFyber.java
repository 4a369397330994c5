package ru.meldato.experiment.adHelper;

import android.content.Intent;

import ru.meldato.experiment.ApplicationDemo;

/**
 * Stands in for the Fyber ad SDK wrapper (the ad SDK can't be had here): it keeps the activity
 * and follows its resume; no ad activity result ever comes back.
 */
public class AdFyber
{
	static AdFyber __this = null;
	ApplicationDemo mParent = null;
	boolean mResumed = false;

	/**
	 * Creates the instance once; later calls only point it at the newer activity.
	 */
	public static void createInstanceWithContext(ApplicationDemo context)
	{
		if (__this == null)
			__this = new AdFyber();
		__this.mParent = context;
	}

	public static AdFyber Instance()
	{
		return __this;
	}

	/**
	 * Accepts any result and drops it.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onResume()
	{
		mResumed = true;
	}
}
