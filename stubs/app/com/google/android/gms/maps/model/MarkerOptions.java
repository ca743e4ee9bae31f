package com.google.android.gms.maps.model;

/**
 * Plain stand-in for the Google Maps renderer's marker options. A null icon means the default
 * pin; the anchor is the point of the icon, as fractions of its size, that sits on the position.
 */
public final class MarkerOptions {

	LatLng position;

	String title;

	String snippet;

	BitmapDescriptor icon;

	float anchorU = 0.5f;

	float anchorV = 1f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}
}
