package com.google.android.gms.maps.model;

/**
 * Plain stand-in for the Google Maps renderer's circle: it keeps its centre, radius and stroke
 * width.
 */
public final class Circle {

	private final LatLng center;

	private final double radius;

	private final float strokeWidth;

	public Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeWidth = options.strokeWidth;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}
}
