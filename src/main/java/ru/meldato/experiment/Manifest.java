/*
 * Holds the permission name string for cloud-to-device messages.
 */
package ru.meldato.experiment;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "ru.meldato.experiment.permission.C2D_MESSAGE";
	}
}
