package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Context;

/**
 * Plain stand-in for the analytics tracker, which no registry serves. It sends nothing anywhere:
 * it keeps the fields it is given and the hits it is asked to send.
 */
public class EasyTracker {

	private static EasyTracker sInstance;
	private final Map<String, String> mFields = new HashMap<String, String>();
	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) sInstance = new EasyTracker();
		return sInstance;
	}

	/**
	 * Sends no hit here, unlike the real tracker, which reports a screen view.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}

	public synchronized void set(String key, String value) {
		mFields.put(key, value);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		mHits.add(hit);
	}
}
