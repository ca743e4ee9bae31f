package com.eh.howeather;

import android.os.Bundle;

/**
 * Hosts a FeedbackFragment, which uses the right bar button as its send button and sets the
 * result.
 */
public class FeedbackActivity extends HostActivity {
	private static final String TAG = "FeedbackActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.feedback_name);
		// The right button carries the accept icon, and FeedbackFragment handles its click as
		// send.
		showAbsRightBtn(true);
		setAbsRightBtnImage(R.drawable.ic_action_accept);
		hostFragment(savedInstanceState, FeedbackFragment.newInstance(USER_ID, HOWEATOKEN), TAG);
	}
}
