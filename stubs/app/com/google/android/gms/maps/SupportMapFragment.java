package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Plain stand-in for the Google Maps renderer's fragment: its view is a plain View, and
 * {@link #getMap()} returns the map kept for it.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		// A recreated view keeps the same map, markers and camera.
		if (map == null) {
			map = new GoogleMap(view);
		} else {
			map.view = view;
		}
		return view;
	}

	/**
	 * Returns the map, or null before the view is created.
	 */
	public final GoogleMap getMap() {
		return map;
	}
}
