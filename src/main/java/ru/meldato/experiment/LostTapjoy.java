package ru.meldato.experiment;

/**
 * Stands in for the Tapjoy ad SDK wrapper (the ad SDK can't be had here): it only follows the
 * activity's start and stop.
 */
public class LostTapjoy
{
	static LostTapjoy __this = null;
	ApplicationDemo mParent = null;
	boolean mStarted = false;

	/**
	 * Creates the instance once; a later call only rebinds it to the newer activity.
	 */
	public static void createInstanceWithContext(ApplicationDemo context)
	{
		if (__this == null)
			__this = new LostTapjoy();
		__this.mParent = context;
	}

	public static LostTapjoy Instance()
	{
		return __this;
	}

	public void onStart()
	{
		mStarted = true;
	}

	public void onStop()
	{
		mStarted = false;
	}
}
