/*
 * Converts an Android Location to a LatLng, keeping only latitude and longitude; the private
 * constructor stops instantiation.
 */
package pl.mg6.android.maps.extensions.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Utility class for {@link LatLng}.
 */
public class LatLngUtils {

	private LatLngUtils() {
	}

	public static LatLng fromLocation(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}
}
