package com.eh.howeather;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * A BaseActivity that reports its screen views and shows one fragment in activity_host.
 */
abstract class HostActivity extends BaseActivity {

	@Override
	protected void onStart() {
		// super runs first, and tracking stops in onStop after super, so the two calls pair up.
		super.onStart();
		// Send a screen view when the Activity is displayed to the user.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Adds the fragment on first creation only: after recreation the fragment manager restores it.
	 */
	protected void hostFragment(Bundle savedInstanceState, Fragment fragment, String tag) {
		// Both checks keep a second copy from being added on top of the one the manager restored.
		if (savedInstanceState == null && getSupportFragmentManager().findFragmentByTag(tag) == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.activity_host, fragment, tag).commit();
	}
}
