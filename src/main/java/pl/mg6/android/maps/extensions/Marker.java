package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.util.List;

/**
 * A marker that also carries an object id, any data and a cluster group. A cluster marker stands
 * for the markers it gathers.
 */
public interface Marker {

	/**
	 * Neither objId nor data affects clustering. They stay 0 and null until set.
	 */
	int getObjId();

	void setObjId(int objId);

	Object getData();

	void setData(Object data);

	/**
	 * Returns the group; a cluster marker returns the group of its markers.
	 */
	int getClusterGroup();

	/**
	 * Only markers of the same group are clustered together.
	 */
	void setClusterGroup(int clusterGroup);

	boolean isCluster();

	/**
	 * Returns a copy of the markers of this cluster, or null when this is not a cluster.
	 */
	List<Marker> getMarkers();

	String getTitle();

	void setTitle(String title);

	String getSnippet();

	/**
	 * On a cluster marker, the info window and icon last only until the clusters are rebuilt. Each
	 * rebuild makes new cluster markers.
	 */
	void showInfoWindow();

	void setIcon(BitmapDescriptor icon);

	/**
	 * Returns whether the marker may be shown; a visible marker is still hidden while it is in a
	 * cluster.
	 */
	boolean isVisible();

	/**
	 * The marker takes part in clustering again on the next pass.
	 */
	void setVisible(boolean visible);

	/**
	 * On a cluster marker, removes every marker it gathers.
	 */
	void remove();
}
