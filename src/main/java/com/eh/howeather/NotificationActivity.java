package com.eh.howeather;

import android.os.Bundle;

/**
 * Hosts a NotificationFragment with the count of new notifications from the map screen.
 */
public class NotificationActivity extends HostActivity {
	private static final String TAG = "NotificationActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.notification_name);
		showAbsRightBtn(false);
		// The count is 0 when the extra is missing, as when the screen is not opened from the map
		// screen.
		hostFragment(savedInstanceState, NotificationFragment.newInstance(HOWEATOKEN,
				getIntent().getIntExtra(MainActivity.NOTIFICATION_COUNT, 0)), TAG);
	}
}
