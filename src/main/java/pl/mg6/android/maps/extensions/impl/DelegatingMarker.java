/*
 * Backs one marker of DelegatingGoogleMap with a real map marker and keeps the extra fields the
 * real marker lacks. Setting the group or visibility only stores the value and calls
 * map.invalidate(), so clusters catch up on a later pass. Remove is handed to the map.
 */
package pl.mg6.android.maps.extensions.impl;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.util.ArrayList;
import java.util.List;

import pl.mg6.android.maps.extensions.Marker;

/**
 * A marker of the extended map, backed by a real marker. A cluster marker also holds the markers
 * it gathers and takes their cluster group.
 */
class DelegatingMarker implements Marker {

	/**
	 * Read by the map for position and shown state, and used as the key that maps real markers
	 * back to this one.
	 */
	final com.google.android.gms.maps.model.Marker real;

	/**
	 * The gathered markers; null for a single marker.
	 */
	final List<DelegatingMarker> members;

	private final DelegatingGoogleMap map;

	private int objId;

	private Object data;

	private int clusterGroup;

	/**
	 * Requested visibility only; the map's show() sets the real marker, which stays hidden while
	 * it sits in a cluster.
	 */
	private boolean visible = true;

	DelegatingMarker(DelegatingGoogleMap map, com.google.android.gms.maps.model.Marker real,
			List<DelegatingMarker> members) {
		this.map = map;
		this.real = real;
		this.members = members;
		if (members != null) {
			// The map builds clusters only from markers of one group with two or more members, so
			// the first member gives the group of all.
			clusterGroup = members.get(0).clusterGroup;
		}
	}

	@Override
	public int getObjId() {
		return objId;
	}

	@Override
	public void setObjId(int objId) {
		this.objId = objId;
	}

	@Override
	public Object getData() {
		return data;
	}

	@Override
	public void setData(Object data) {
		this.data = data;
	}

	@Override
	public int getClusterGroup() {
		return clusterGroup;
	}

	@Override
	public void setClusterGroup(int clusterGroup) {
		this.clusterGroup = clusterGroup;
		// Reclustering waits for the map's refresh, so a change made right after adding is seen by
		// the same pass.
		map.invalidate();
	}

	@Override
	public boolean isCluster() {
		return members != null;
	}

	@Override
	public List<Marker> getMarkers() {
		return members != null ? new ArrayList<Marker>(members) : null;
	}

	@Override
	public String getTitle() {
		return real.getTitle();
	}

	@Override
	public void setTitle(String title) {
		real.setTitle(title);
	}

	@Override
	public String getSnippet() {
		return real.getSnippet();
	}

	@Override
	public void showInfoWindow() {
		real.showInfoWindow();
	}

	@Override
	public void setIcon(BitmapDescriptor icon) {
		real.setIcon(icon);
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		map.invalidate();
	}

	@Override
	public void remove() {
		// For a cluster this removes every member marker as well.
		map.remove(this);
	}
}
