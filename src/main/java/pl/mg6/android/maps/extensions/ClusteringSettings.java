package pl.mg6.android.maps.extensions;

/**
 * How the map clusters markers. Every setter returns this, for chaining.
 */
public class ClusteringSettings {

	/**
	 * Off by default: every unit is shown, wherever the camera is.
	 */
	private boolean addMarkersDynamically;

	private ClusterOptionsProvider clusterOptionsProvider;

	/**
	 * In screen pixels, compared inclusively with the straight-line distance.
	 */
	private double clusterSize = 180;

	/**
	 * Enabled by default here, but the map starts with a disabled instance until setClustering is
	 * called.
	 */
	private boolean enabled = true;

	/**
	 * Shows only the markers and clusters inside the visible region, so markers appear as the
	 * camera brings them into view.
	 */
	public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
		this.addMarkersDynamically = addMarkersDynamically;
		return this;
	}

	public boolean isAddMarkersDynamically() {
		return addMarkersDynamically;
	}

	/**
	 * Needed while clustering is enabled.
	 */
	public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider clusterOptionsProvider) {
		// The map calls the provider for each cluster of two or more markers. Enabling clustering
		// without one fails there.
		this.clusterOptionsProvider = clusterOptionsProvider;
		return this;
	}

	public ClusterOptionsProvider getClusterOptionsProvider() {
		return clusterOptionsProvider;
	}

	/**
	 * Sets how near on screen, in pixels, a marker must be to a cluster's first marker to join it.
	 */
	public ClusteringSettings clusterSize(double clusterSize) {
		// With 180, markers at screen points (0,0) and (100,150) are hypot 180.3 apart, so they
		// stay separate.
		this.clusterSize = clusterSize;
		return this;
	}

	public double getClusterSize() {
		return clusterSize;
	}

	/**
	 * When disabled, every marker is shown alone.
	 */
	public ClusteringSettings enabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
