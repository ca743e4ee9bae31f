package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the Google Maps renderer's map. It keeps the camera, the markers and the
 * circles, and projects them in Web Mercator onto its view. Camera moves apply at once. A plain
 * View renders no gestures, so the host hands them in through {@link #longClick(LatLng)} and
 * {@link #clickInfoWindow(Marker)}.
 */
public class GoogleMap {

	public interface CancelableCallback {
		void onCancel();

		void onFinish();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	/**
	 * The view the map is drawn on; its size sets the projection.
	 */
	View view;

	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

	private final List<Marker> markers = new ArrayList<Marker>();

	private final List<Circle> circles = new ArrayList<Circle>();

	private final UiSettings uiSettings = new UiSettings();

	private InfoWindowAdapter infoWindowAdapter;

	private OnCameraChangeListener onCameraChangeListener;

	private OnInfoWindowClickListener onInfoWindowClickListener;

	private OnMapLongClickListener onMapLongClickListener;

	private OnMyLocationChangeListener onMyLocationChangeListener;

	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (onMyLocationChangeListener != null) {
				onMyLocationChangeListener.onMyLocationChange(location);
			}
		}
	};

	GoogleMap(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public void clear() {
		markers.clear();
		circles.clear();
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		animateCamera(update, callback);
	}

	/**
	 * Nothing is animated: the camera jumps to its end, then the camera-change listener and the
	 * callback hear of it.
	 */
	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		camera = update.apply(camera);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(camera);
		}
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Projection getProjection() {
		// Before layout the renderer reports an all-zero visible region.
		if (view.getWidth() == 0 || view.getHeight() == 0)
			return new Projection(new CameraPosition(new LatLng(0, 0), camera.zoom), 0, 0);
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * Fixes come from the host's LocationManager: its last known gps or network fix first, then
	 * every update of both providers, all on the main looper.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		final LocationManager lm = (LocationManager) view.getContext().getSystemService(
				Context.LOCATION_SERVICE);
		if (!enabled) {
			lm.removeUpdates(locationListener);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (last == null) {
					last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (last != null) {
					locationListener.onLocationChanged(last);
				}
			}
		});
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener,
				Looper.getMainLooper());
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener,
				Looper.getMainLooper());
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	/**
	 * Host hook: returns a copy of the markers on the map, shown or hidden.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Host hook: returns a copy of the circles on the map.
	 */
	public List<Circle> getCircles() {
		return new ArrayList<Circle>(circles);
	}

	/**
	 * Host hook: a long press on the map at the given point.
	 */
	public void longClick(LatLng point) {
		if (onMapLongClickListener != null) {
			onMapLongClickListener.onMapLongClick(point);
		}
	}

	/**
	 * Host hook: a tap on the marker's info window.
	 */
	public void clickInfoWindow(Marker marker) {
		if (onInfoWindowClickListener != null) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/**
	 * Host hook: the view the marker's info window shows, asked from the adapter as the renderer
	 * does; null means the default window of title and snippet.
	 */
	public View renderInfoWindow(Marker marker) {
		if (infoWindowAdapter == null) {
			return null;
		}
		View window = infoWindowAdapter.getInfoWindow(marker);
		return window != null ? window : infoWindowAdapter.getInfoContents(marker);
	}
}
