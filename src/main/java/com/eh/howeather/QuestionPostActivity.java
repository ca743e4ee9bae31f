/*
 * Hosts the screen for writing a question. onCreate shows an accept button in the header and reads
 * the latlng extra from the launching intent. On a first creation only, it adds a
 * QuestionPostFragment built from that extra and the account values inherited from BaseActivity.
 * Analytics tracking runs between onStart and onStop.
 */
package com.eh.howeather;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

public class QuestionPostActivity extends BaseActivity {
	private static final String TAG = "AskPostActivity";
	private static final int SET_QUESTION_LOCATION_REQUEST = 1;
	private String latlng;
	protected Bundle mSavedInstanceState;

	@Override
	protected void onStart() {
		super.onStart();

		// Send a screen view when the Activity is displayed to the user.
		EasyTracker.getInstance(this).activityStart(this);
		Log.v("life", "on start");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSavedInstanceState = savedInstanceState;

		setTitle(R.string.question_post_name);
		showAbsRightBtn(true);
		setAbsRightBtnImage(R.drawable.ic_action_accept);
		// Null when the launching intent has no latlng extra; it is passed to the fragment as it
		// is.
		latlng = getIntent().getStringExtra("latlng");
		if (mSavedInstanceState == null) {
			if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
				QuestionPostFragment questionPostFragment = QuestionPostFragment
						.newInstance(
						HOWEATOKEN,
						USER_ID,
						latlng);

				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(R.id.activity_host, questionPostFragment);
				ft.commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is consumed here with no action, so it is never passed to BaseActivity;
		// every other item is.
		switch (item.getItemId()) {
		case android.R.id.home:
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	

}
