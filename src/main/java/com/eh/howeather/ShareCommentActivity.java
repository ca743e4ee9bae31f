package com.eh.howeather;

import android.os.Bundle;

/**
 * Hosts a ShareCommentFragment for one share. The fragment sizes its send button from
 * actionBarHeight and sets the result (shareComment, shareId) on this activity's intent.
 */
public class ShareCommentActivity extends HostActivity {
	private static final String TAG = "ShareCommentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.share_comment_name);
		showAbsRightBtn(false);
		// Extras are passed as given. Missing ones reach the fragment as null.
		hostFragment(savedInstanceState, ShareCommentFragment.newInstance(
				getIntent().getStringExtra("share_comment_list"),
				getIntent().getStringExtra("selected_share_id"),
				USER_ID,
				HOWEATOKEN,
				USER_NICKNAME,
				getIntent().getStringExtra("from_action")), TAG);
	}
}
