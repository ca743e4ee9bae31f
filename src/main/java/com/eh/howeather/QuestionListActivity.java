/*
 * Hosts the question list screen. onCreate records the device position when the GPS tracker can
 * supply one and reads the selected marker list, the question id and the notification extras from
 * the launching intent. It hands these, with the account values inherited from BaseActivity, to a
 * new QuestionListFragment. Analytics tracking is started in onStart and stopped in onStop.
 */
package com.eh.howeather;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.eh.helper.GPSTracker;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.model.LatLng;

public class QuestionListActivity extends BaseActivity {
	
	private static final String TAG = "ShareListActivity"; 
	private LatLng currentLocation;
	String list = null;
	String id =  null;
	//SaveInstance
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
		//Setup location
		GPSTracker mGPS = new GPSTracker(this);
		// When location is unavailable, currentLocation stays null, so callers of getCurrentLatLng
		// must handle null.
		if (mGPS.canGetLocation){
			setCurrentLatLng(new LatLng(mGPS.getLatitude(),
	                mGPS.getLongitude()));
		}

		list = getIntent().getStringExtra("selectedMarkerList");
		id = getIntent().getStringExtra("selectedQuestionId");
		// Defaults to false when the intent carries no such extra; notification_id is null unless
		// the intent supplies it.
		boolean fromNotification = getIntent().getBooleanExtra("fromNotification", false);
		String notification_id = getIntent().getStringExtra("notification_id");
		
		//init header
		setTitle(R.string.question_list_name);

		showAbsRightBtn(false);

		// setup padding:
		activity_host.setPadding(0, 0, 0, 0);

		
		// A new list fragment is added only on a first creation, and only if no fragment tagged
		// TAG is attached. After re-creation the fragment manager restores the earlier one, so
		// adding again would stack a duplicate.
		if (mSavedInstanceState == null) {	    	 
			if (getSupportFragmentManager().findFragmentByTag(TAG) == null){
				QuestionListFragment questionListFragment = QuestionListFragment.newInstance(
						list,
						id,
						HOWEATOKEN, 
						USER_ID, 
						USER_NICKNAME,
						fromNotification,
						notification_id,
						SAVE_PHOTO);
				
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.add(R.id.activity_host, questionListFragment, TAG);
				ft.commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	public LatLng getCurrentLatLng() {
		return currentLocation;
	}
	
	public void setCurrentLatLng(LatLng locatin) {
		this.currentLocation = locatin ;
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
