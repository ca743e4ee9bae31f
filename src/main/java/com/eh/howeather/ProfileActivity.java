package com.eh.howeather;

import android.os.Bundle;

/**
 * Hosts a ProfileFragment for the "selected_user_id" extra. On my own profile ("current_user")
 * the right bar button opens the settings; the fragment wires its click.
 */
public class ProfileActivity extends HostActivity {
	private static final String TAG = "ProfileActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra means another user's profile. The settings button then stays hidden.
		boolean current_user = getIntent().getBooleanExtra(MainActivity.CURRENT_USER, false);
		setTitle(R.string.profile_name);
		showAbsRightBtn(current_user);
		// The image is set even while hidden, so showing the button later needs no extra step.
		setAbsRightBtnImage(R.drawable.ic_action_settings);
		hostFragment(savedInstanceState, ProfileFragment.newInstance(
				current_user,
				getIntent().getStringExtra(MainActivity.SELECTED_USER_ID),
				HOWEATOKEN,
				USER_ID,
				USER_NICKNAME), TAG);
	}
}
