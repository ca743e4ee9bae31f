/*
 * Registers this listener with each enabled provider, network first and then GPS, so a GPS
 * last-known fix overwrites a network one. Later callbacks replace the location and set
 * canGetLocation. stopUsingGPS removes every registration at once.
 */
package com.eh.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Current location from the enabled GPS and network providers: the last known fix at once (GPS
 * preferred), then updates until stopUsingGPS.
 */
public class GPSTracker implements LocationListener {
	private static final long MIN_TIME_MS = 60000;
	private static final float MIN_DISTANCE_M = 10;

	/**
	 * True once a location is known.
	 */
	public boolean canGetLocation = false;

	private final LocationManager locationManager;
	private Location location;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null)
					location = last;
			}
		}
		// Stays false when neither provider is enabled or neither has a cached fix; location is
		// then null, so getLatitude and getLongitude throw NullPointerException until
		// onLocationChanged runs.
		canGetLocation = location != null;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
		canGetLocation = true;
	}
}
