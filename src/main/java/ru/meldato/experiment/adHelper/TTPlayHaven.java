package ru.meldato.experiment.adHelper;

import ru.meldato.experiment.ApplicationDemo;

/**
 * Stands in for the PlayHaven ad SDK wrapper (the ad SDK can't be had here): it only keeps the
 * activity.
 */
public class TTPlayHaven
{
	static TTPlayHaven __this = null;
	ApplicationDemo mParent = null;

	/**
	 * The first call creates the instance; later calls only rebind it to the newer activity.
	 */
	public static void createInstanceWithContext(ApplicationDemo context)
	{
		if (__this == null)
			__this = new TTPlayHaven();
		__this.mParent = context;
	}
}
