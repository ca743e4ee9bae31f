/*
 * Sets the news title, hides the right bar button and hosts a NewsFragment, which takes no
 * arguments.
 */
package com.eh.howeather;

import android.os.Bundle;

/**
 * Hosts a NewsFragment.
 */
public class NewsActivity extends HostActivity {
	private static final String TAG = "NewsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.news_name);
		showAbsRightBtn(false);
		hostFragment(savedInstanceState, NewsFragment.newInstance(), TAG);
	}
}
