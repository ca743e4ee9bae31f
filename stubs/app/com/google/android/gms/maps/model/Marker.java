package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Plain stand-in for the Google Maps renderer's marker. It keeps its texts, icon, anchor,
 * visibility and whether its info window is shown; at most one info window of its map is shown.
 */
public final class Marker {

	/**
	 * The markers of the map this one is on.
	 */
	private final List<Marker> markers;

	private final LatLng position;

	private String title;

	private final String snippet;

	private BitmapDescriptor icon;

	private final float anchorU;

	private final float anchorV;

	private boolean visible = true;

	private boolean infoWindowShown;

	public Marker(List<Marker> markers, MarkerOptions options) {
		this.markers = markers;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
		anchorU = options.anchorU;
		anchorV = options.anchorV;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * Google Maps' Marker has no getIcon or anchor getters; it only sets them.
	 */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * A hidden marker hides its info window too.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		infoWindowShown &= visible;
	}

	public void showInfoWindow() {
		for (Marker marker : markers) {
			marker.infoWindowShown = false;
		}
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		markers.remove(this);
	}
}
