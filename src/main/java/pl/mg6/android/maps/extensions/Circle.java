package pl.mg6.android.maps.extensions;

/**
 * A circle added to the map.
 */
public interface Circle {
}
