package ru.meldato.experiment.ie2.adHelper;

/**
 * The game's side of the reward for an advertised app that was installed.
 */
public class TTRevMob
{
	/**
	 * Implemented by the game's native library; calling it before that library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	static native void nativeAddBonus();
}
