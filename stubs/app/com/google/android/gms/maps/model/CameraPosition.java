package com.google.android.gms.maps.model;

/**
 * Plain stand-in for the Google Maps renderer's camera: a target seen at a zoom level.
 */
public final class CameraPosition {

	public final LatLng target;

	public final float zoom;

	/**
	 * Takes a null target; Google Maps' CameraPosition throws on one.
	 */
	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
