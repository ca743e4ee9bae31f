package com.eh.howeather;

import android.os.Bundle;

/**
 * Hosts a MyCoinFragment: my coin balance and the coin packages.
 */
public class MyCoinActivity extends HostActivity {
	private static final String TAG = "MyCoinActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.my_coin_name);
		showAbsRightBtn(false);
		// A missing "coin" extra reaches the fragment as null.
		hostFragment(savedInstanceState,
				MyCoinFragment.newInstance(USER_ID, getIntent().getStringExtra("coin")), TAG);
	}
}
