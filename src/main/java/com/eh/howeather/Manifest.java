/*
 * Permission name constants for map and cloud-messaging receipt, scoped under this app's package.
 */
package com.eh.howeather;

public final class Manifest {

	// Declare the permissions
	public static final class permission {
		public static final String MAPS_RECEIVE = "com.eh.howeather.permission.permission.MAPS_RECEIVE";
	    public static final String C2D_MESSAGE = "com.eh.howeather.permission.C2D_MESSAGE";

	}

}
