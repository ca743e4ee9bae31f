package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Plain stand-in for the analytics hit builder: builds the field map of a screen-view hit. */
public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		MapBuilder builder = new MapBuilder();
		builder.mMap.put(Fields.HIT_TYPE, "appview");
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
