package com.google.analytics.tracking.android;

/** Plain stand-in for the analytics field names; only the one the app sets. */
public class Fields {
	public static final String SCREEN_NAME = "&cd";
	static final String HIT_TYPE = "&t";
}
