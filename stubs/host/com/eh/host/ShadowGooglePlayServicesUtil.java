package com.eh.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Stand-in for the device's Google Play services, which the host lacks: a Robolectric shadow
 * (registered in robolectric.properties) that reports them present and up to date.
 */
@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {

	@Implementation
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, unlike the real check.
		return ConnectionResult.SUCCESS;
	}
}
