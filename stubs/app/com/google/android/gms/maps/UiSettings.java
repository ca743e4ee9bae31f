package com.google.android.gms.maps;

/**
 * Plain stand-in for the Google Maps renderer's UI settings. A plain view draws no compass,
 * location button or zoom controls, so turning them off changes nothing.
 */
public final class UiSettings {

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
