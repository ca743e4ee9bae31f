package pl.mg6.android.maps.extensions;

import java.util.List;

/**
 * Gives the look of a cluster marker.
 */
public interface ClusterOptionsProvider {

	/**
	 * The returned options are read at once, so one instance may be reused for every call.
	 * 
	 * @param markers
	 *            the markers of the cluster, all of one cluster group
	 */
	ClusterOptions getClusterOptions(List<Marker> markers);
}
