/*
 * Passes the like list string, read from the intent under ShareListFragment.SHARE_LIKE_LIST, along
 * with USER_ID to a new ShareLikeFragment.
 */
package com.eh.howeather;

import android.os.Bundle;

/**
 * Hosts a ShareLikeFragment listing who liked a share ("share_like_list" extra).
 */
public class ShareLikeActivity extends HostActivity {
	private static final String TAG = "ShareLikeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.share_like_name);
		showAbsRightBtn(false);
		hostFragment(savedInstanceState, ShareLikeFragment.newInstance(
				getIntent().getStringExtra(ShareListFragment.SHARE_LIKE_LIST), USER_ID), TAG);
	}
}
