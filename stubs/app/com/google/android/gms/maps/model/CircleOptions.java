package com.google.android.gms.maps.model;

/**
 * Plain stand-in for the Google Maps renderer's circle options: centre, radius in metres and
 * stroke width in pixels.
 */
public final class CircleOptions {

	LatLng center;

	double radius;

	float strokeWidth = 10;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}
}
