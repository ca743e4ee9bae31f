package com.google.android.gms.maps.model;

/**
 * Plain stand-in for the Google Maps renderer's bounds: a box from its south-west to its
 * north-east corner, which may cross the 180th meridian.
 */
public final class LatLngBounds {

	public final LatLng southwest;

	public final LatLng northeast;

	/**
	 * No check that the south corner lies below the north one; Google Maps throws then.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		double lng = point.longitude;
		boolean inLongitude = southwest.longitude <= northeast.longitude ? southwest.longitude <= lng
				&& lng <= northeast.longitude : southwest.longitude <= lng || lng <= northeast.longitude;
		return inLongitude && southwest.latitude <= point.latitude
				&& point.latitude <= northeast.latitude;
	}
}
