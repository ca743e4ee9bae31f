package pl.mg6.android.maps.extensions.impl;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.mg6.android.maps.extensions.Circle;
import pl.mg6.android.maps.extensions.ClusterOptions;
import pl.mg6.android.maps.extensions.ClusteringSettings;
import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;

/**
 * Wraps the real map and clusters its markers. A visible marker joins the first cluster of its
 * group whose first marker lies within the cluster size on screen at the current zoom; a cluster
 * of two or more is shown as one cluster marker at their mean position, and its members are
 * hidden.
 * <p>
 * Clusters are recomputed when the zoom changes, before the camera listener hears of it. Changes
 * to markers (add, remove, group, visibility) and to the settings only mark them stale: they are
 * recomputed on the next main loop pass, on the next camera change or when the displayed markers
 * are read, so the provider sees the data and group callers set right after adding.
 */
class DelegatingGoogleMap implements GoogleMap {

	private final com.google.android.gms.maps.GoogleMap real;

	/**
	 * The refresher runs on the main thread, where the real map is touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Kept in the order added. That order decides which marker starts each cluster.
	 */
	private final List<DelegatingMarker> markers = new ArrayList<DelegatingMarker>();

	/**
	 * The visible markers after clustering: single markers and cluster markers. The cluster
	 * markers here are the only ones on the real map.
	 */
	private final List<DelegatingMarker> units = new ArrayList<DelegatingMarker>();

	/**
	 * The units shown now.
	 */
	private final List<DelegatingMarker> displayed = new ArrayList<DelegatingMarker>();

	/**
	 * Holds both single and cluster markers, so the listeners below always get the wrapper.
	 */
	private final Map<com.google.android.gms.maps.model.Marker, DelegatingMarker> byReal = new HashMap<com.google.android.gms.maps.model.Marker, DelegatingMarker>();

	/**
	 * Clustering is off until setClustering: every visible marker shows alone.
	 */
	private ClusteringSettings settings = new ClusteringSettings().enabled(false);

	private OnCameraChangeListener onCameraChangeListener;

	/**
	 * The zoom the clusters were gathered at.
	 */
	private float zoom;

	private boolean stale;

	private final Runnable refresher = new Runnable() {

		@Override
		public void run() {
			if (stale) {
				cluster();
			}
		}
	};

	DelegatingGoogleMap(com.google.android.gms.maps.GoogleMap real) {
		this.real = real;
		real.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {
				// Screen distances change only with the zoom, so a pan only shows and hides.
				if (stale || position.zoom != zoom) {
					cluster();
				} else {
					show();
				}
				// The listener is called after cluster() or show(), so it sees the updated
				// displayed markers.
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(position);
				}
			}
		});
	}

	@Override
	public Marker addMarker(MarkerOptions markerOptions) {
		DelegatingMarker marker = new DelegatingMarker(this, real.addMarker(markerOptions), null);
		markers.add(marker);
		byReal.put(marker.real, marker);
		// Only marks stale, so adding many markers in a row clusters once.
		invalidate();
		return marker;
	}

	@Override
	public Circle addCircle(CircleOptions circleOptions) {
		real.addCircle(circleOptions);
		return new Circle() {
		};
	}

	@Override
	public void clear() {
		// real.clear() also removes the cluster markers, so only the lists need emptying here.
		real.clear();
		markers.clear();
		units.clear();
		displayed.clear();
		byReal.clear();
	}

	@Override
	public void animateCamera(CameraUpdate cameraUpdate) {
		real.animateCamera(cameraUpdate);
	}

	@Override
	public void animateCamera(CameraUpdate cameraUpdate, CancelableCallback callback) {
		real.animateCamera(cameraUpdate, callback);
	}

	@Override
	public void animateCamera(CameraUpdate cameraUpdate, int durationMs, CancelableCallback callback) {
		real.animateCamera(cameraUpdate, durationMs, callback);
	}

	@Override
	public void moveCamera(CameraUpdate cameraUpdate) {
		real.moveCamera(cameraUpdate);
	}

	@Override
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	@Override
	public List<Marker> getDisplayedMarkers() {
		// Reading forces any pending recompute, so the result matches the markers just changed.
		if (stale) {
			cluster();
		}
		return new ArrayList<Marker>(displayed);
	}

	@Override
	public Projection getProjection() {
		return real.getProjection();
	}

	@Override
	public UiSettings getUiSettings() {
		return real.getUiSettings();
	}

	@Override
	public void setClustering(ClusteringSettings clusteringSettings) {
		settings = clusteringSettings;
		invalidate();
	}

	@Override
	public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
		real.setInfoWindowAdapter(new com.google.android.gms.maps.GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
				// Cluster markers map too. A real marker not added through this map gives null.
				return adapter.getInfoWindow(byReal.get(marker));
			}

			@Override
			public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
				return adapter.getInfoContents(byReal.get(marker));
			}
		});
	}

	@Override
	public void setMyLocationEnabled(boolean enabled) {
		real.setMyLocationEnabled(enabled);
	}

	@Override
	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	@Override
	public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
		real.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {
				listener.onInfoWindowClick(byReal.get(marker));
			}
		});
	}

	@Override
	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		real.setOnMapLongClickListener(listener);
	}

	@Override
	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		real.setOnMyLocationChangeListener(listener);
	}

	void invalidate() {
		// Only the first change posts the refresher; later changes before it runs share that pass.
		// If cluster() runs earlier, it clears the flag and the queued refresher does nothing.
		if (!stale) {
			stale = true;
			handler.post(refresher);
		}
	}

	/**
	 * Removes a marker, or all the markers of a cluster.
	 */
	void remove(DelegatingMarker marker) {
		// The cluster marker itself stays on the real map until the next cluster() removes it with
		// the other old units.
		for (DelegatingMarker m : marker.isCluster() ? marker.members : Collections.singletonList(marker)) {
			markers.remove(m);
			byReal.remove(m.real);
			m.real.remove();
		}
		invalidate();
	}

	/**
	 * Gathers the visible markers into clusters at the current zoom, then shows them.
	 */
	private void cluster() {
		// Cleared first so a refresher still queued finds nothing to do.
		stale = false;
		zoom = real.getCameraPosition().zoom;
		// Old cluster markers are dropped from the real map and from byReal. Single markers stay.
		for (DelegatingMarker unit : units) {
			if (unit.isCluster()) {
				byReal.remove(unit.real);
				unit.real.remove();
			}
		}
		units.clear();
		Projection projection = real.getProjection();
		List<List<DelegatingMarker>> clusters = new ArrayList<List<DelegatingMarker>>();
		List<Point> firstPoints = new ArrayList<Point>();
		// A marker is compared only with each cluster's first marker, not its centre. With size
		// 180 and markers at x = 0, 150, 300, the first two join. The third is 300 from the first,
		// so it starts a new cluster, though it is only 150 from the second.
		for (DelegatingMarker marker : markers) {
			if (!marker.isVisible()) {
				continue;
			}
			Point point = projection.toScreenLocation(marker.real.getPosition());
			List<DelegatingMarker> cluster = null;
			// When clustering is disabled the loop never runs, and each visible marker becomes its
			// own cluster. The group is checked against the cluster's first marker.
			for (int i = 0; settings.isEnabled() && cluster == null && i < clusters.size(); i++) {
				Point first = firstPoints.get(i);
				if (clusters.get(i).get(0).getClusterGroup() == marker.getClusterGroup()
						&& Math.hypot(point.x - first.x, point.y - first.y) <= settings.getClusterSize()) {
					cluster = clusters.get(i);
				}
			}
			if (cluster == null) {
				cluster = new ArrayList<DelegatingMarker>();
				clusters.add(cluster);
				firstPoints.add(point);
			}
			cluster.add(marker);
		}
		for (List<DelegatingMarker> cluster : clusters) {
			// A cluster of one is shown as the marker itself, without a cluster marker.
			if (cluster.size() == 1) {
				units.add(cluster.get(0));
			} else {
				// Called only for two or more markers. The provider must be set while clustering
				// is enabled.
				ClusterOptions options = settings.getClusterOptionsProvider().getClusterOptions(
						new ArrayList<Marker>(cluster));
				DelegatingMarker clusterMarker = new DelegatingMarker(this, real.addMarker(new MarkerOptions()
						.position(center(cluster)).icon(options.getIcon())
						.anchor(options.getAnchorU(), options.getAnchorV())), cluster);
				byReal.put(clusterMarker.real, clusterMarker);
				units.add(clusterMarker);
			}
		}
		show();
	}

	/**
	 * Shows the single and cluster markers, only those in the visible region when markers are
	 * added dynamically, and hides the rest.
	 */
	private void show() {
		// The bounds are read once per pass, for all units.
		LatLngBounds bounds = real.getProjection().getVisibleRegion().latLngBounds;
		displayed.clear();
		for (DelegatingMarker unit : units) {
			// With dynamic adding off, every unit is shown.
			boolean shown = !settings.isAddMarkersDynamically() || bounds.contains(unit.real.getPosition());
			if (shown) {
				displayed.add(unit);
			}
			if (unit.isCluster()) {
				// Cluster markers are shown or hidden here. Plain markers are handled below.
				unit.real.setVisible(shown);
			}
		}
		for (DelegatingMarker marker : markers) {
			// Markers inside a cluster, invisible markers and units out of view are all hidden,
			// since only displayed units show.
			marker.real.setVisible(displayed.contains(marker));
		}
	}

	/**
	 * A plain mean of degrees: latitudes 10 and 20 give 15. The list never has fewer than two
	 * markers.
	 */
	private static LatLng center(List<DelegatingMarker> cluster) {
		double latitude = 0;
		double longitude = 0;
		for (DelegatingMarker marker : cluster) {
			latitude += marker.real.getPosition().latitude;
			longitude += marker.real.getPosition().longitude;
		}
		return new LatLng(latitude / cluster.size(), longitude / cluster.size());
	}
}
