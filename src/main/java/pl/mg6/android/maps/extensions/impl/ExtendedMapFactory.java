package pl.mg6.android.maps.extensions.impl;

import pl.mg6.android.maps.extensions.GoogleMap;

/**
 * Creates {@link GoogleMap} instances.
 */
public class ExtendedMapFactory {

	/**
	 * Creates a {@link GoogleMap} that delegates to the given real map.
	 * 
	 * @param real
	 *            the real map
	 * @return the wrapping map
	 */
	public static GoogleMap create(com.google.android.gms.maps.GoogleMap real) {
		// Every call wraps the given map in a new delegate. No instance is cached or reused.
		return new DelegatingGoogleMap(real);
	}
}
