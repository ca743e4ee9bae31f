package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Plain stand-in for the Google Maps renderer's projection. It uses Web Mercator: the world is a
 * square of 256 pixels scaled by 2^zoom, and the camera target sits at the centre of the view.
 */
public class Projection {

	private final int width;

	private final int height;

	private final double worldSize;

	/**
	 * The camera target in world pixels.
	 */
	private final double targetX;

	private final double targetY;

	Projection(CameraPosition camera, int width, int height) {
		this.width = width;
		this.height = height;
		worldSize = 256 * Math.pow(2, camera.zoom);
		targetX = x(camera.target.longitude);
		targetY = y(camera.target.latitude);
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(x(location.longitude) - targetX + width / 2.0),
				(int) Math.round(y(location.latitude) - targetY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		return at(point.x, point.y);
	}

	public VisibleRegion getVisibleRegion() {
		if (width == 0 || height == 0) {
			// Like the real renderer before its first frame, a view not laid out sees nothing.
			LatLng zero = new LatLng(0, 0);
			return new VisibleRegion(zero, zero, zero, zero, new LatLngBounds(zero, zero));
		}
		LatLng nearLeft = at(0, height);
		LatLng farRight = at(width, 0);
		return new VisibleRegion(nearLeft, at(width, height), at(0, 0), farRight, new LatLngBounds(
				nearLeft, farRight));
	}

	private double x(double longitude) {
		return (longitude / 360 + 0.5) * worldSize;
	}

	private double y(double latitude) {
		// The poles lie infinitely far away, so the sine stops just short of them.
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	private LatLng at(double screenX, double screenY) {
		double x = targetX + screenX - width / 2.0;
		double y = targetY + screenY - height / 2.0;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize)))),
				(x / worldSize - 0.5) * 360);
	}
}
