package com.eh.howeather;

import android.os.Bundle;

/**
 * Hosts a ShareListFragment: a marker's shares (from the "selectedMarkerList" extra or
 * GlobalVariable.selectedMarkerData), one share by id, or the latest stream. The fragment sets the
 * result (shareSelected, shareDeleted) and receives the results of the screens it starts.
 */
public class ShareListActivity extends HostActivity {
	// ShareListFragment looks itself up by this tag when its fixed list runs empty.
	private static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getBooleanExtra("is_latest", false) ? R.string.share_latest_name
				: R.string.share_list_name);
		showAbsRightBtn(false);
		// Padding removed so the list fills the host edge to edge.
		activity_host.setPadding(0, 0, 0, 0);
		// fromNotification defaults to false. notification_id and the list extras may be null.
		hostFragment(savedInstanceState, ShareListFragment.newInstance(
				getIntent().getStringExtra("selectedMarkerList"),
				getIntent().getStringExtra("selectedShareId"),
				HOWEATOKEN,
				USER_ID,
				USER_NICKNAME,
				SHARE_TIME,
				getIntent().getBooleanExtra("fromNotification", false),
				getIntent().getStringExtra("notification_id")), TAG);
	}
}
