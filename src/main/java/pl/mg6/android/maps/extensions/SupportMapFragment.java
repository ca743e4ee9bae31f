package pl.mg6.android.maps.extensions;

import pl.mg6.android.maps.extensions.impl.ExtendedMapFactory;

/**
 * The map fragment whose map clusters markers.
 */
public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

	private GoogleMap map;

	/**
	 * Returns the extended map, made once from {@link #getMap()}; null while that is null.
	 */
	public GoogleMap getExtendedMap() {
		// getMap() is null until the map is ready. The wrapper is made only once, because each
		// wrapper takes over the real map's camera listener.
		if (map == null && getMap() != null) {
			map = ExtendedMapFactory.create(getMap());
		}
		return map;
	}
}
