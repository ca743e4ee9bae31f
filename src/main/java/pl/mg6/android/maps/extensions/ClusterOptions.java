package pl.mg6.android.maps.extensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * The icon of a cluster marker and the point of it, as fractions of its size, that sits on the
 * cluster's position.
 */
public class ClusterOptions {

	private BitmapDescriptor icon;

	/**
	 * The defaults (0.5, 1) put the middle of the icon's bottom edge on the cluster's position, as
	 * for a pin.
	 */
	private float anchorU = 0.5f;

	private float anchorV = 1f;

	public ClusterOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public ClusterOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
