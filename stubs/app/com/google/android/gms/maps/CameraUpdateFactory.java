package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Plain stand-in for the Google Maps renderer's factory of camera moves.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}
}
