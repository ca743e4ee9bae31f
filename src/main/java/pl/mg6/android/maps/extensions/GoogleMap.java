package pl.mg6.android.maps.extensions;

import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * A map that clusters its markers and hands its listeners the extension's {@link Marker}.
 */
public interface GoogleMap {

	/**
	 * Adding a marker marks the clusters stale. The marker joins a cluster on the next main loop
	 * pass.
	 */
	Marker addMarker(MarkerOptions markerOptions);

	Circle addCircle(CircleOptions circleOptions);

	/**
	 * Also removes every cluster marker and circle on the real map, and forgets all markers.
	 */
	void clear();

	/**
	 * Camera moves recluster through the camera listener when the zoom changes, and only show and
	 * hide otherwise.
	 */
	void animateCamera(CameraUpdate cameraUpdate);

	void animateCamera(CameraUpdate cameraUpdate, CancelableCallback callback);

	void animateCamera(CameraUpdate cameraUpdate, int durationMs, CancelableCallback callback);

	void moveCamera(CameraUpdate cameraUpdate);

	/**
	 * Returns a copy of all markers added, shown or not, so callers may remove markers while
	 * looping over it. Cluster markers are not in it.
	 */
	List<Marker> getMarkers();

	/**
	 * Returns the markers shown now: single markers and cluster markers.
	 */
	List<Marker> getDisplayedMarkers();

	Projection getProjection();

	UiSettings getUiSettings();

	/**
	 * Replaces the settings and reclusters on the next pass. Until this is called, clustering is
	 * off.
	 */
	void setClustering(ClusteringSettings clusteringSettings);

	/**
	 * The adapter gets the extension marker, which may be a cluster marker.
	 */
	void setInfoWindowAdapter(InfoWindowAdapter adapter);

	void setMyLocationEnabled(boolean enabled);

	void setOnCameraChangeListener(OnCameraChangeListener listener);

	void setOnInfoWindowClickListener(OnInfoWindowClickListener listener);

	/**
	 * Long clicks and location changes are passed to the real map unchanged.
	 */
	void setOnMapLongClickListener(OnMapLongClickListener listener);

	void setOnMyLocationChangeListener(OnMyLocationChangeListener listener);

	/**
	 * Extending the real map's interfaces lets these listeners be handed to it directly.
	 */
	interface CancelableCallback extends com.google.android.gms.maps.GoogleMap.CancelableCallback {
	}

	interface InfoWindowAdapter {

		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	/**
	 * Called after the clusters have been brought up to date for the new camera.
	 */
	interface OnCameraChangeListener extends com.google.android.gms.maps.GoogleMap.OnCameraChangeListener {
	}

	interface OnInfoWindowClickListener {

		void onInfoWindowClick(Marker marker);
	}

	interface OnMapLongClickListener extends com.google.android.gms.maps.GoogleMap.OnMapLongClickListener {
	}

	interface OnMyLocationChangeListener extends com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener {
	}
}
