/*
 * Shows one user's weather shares as clustered markers on a map and lets the user open a share
 * list for tapped markers. onCreate reads the user id from the intent, obtains the map, then
 * starts two background POSTs: one fills mapShareList and redraws the share markers, the other
 * moves the camera to the user's latest location. Tapping a share info window gathers the marker's
 * shares into infoShare, publishes them through globalVariable.selectedMarkerData and starts
 * ShareListActivity for a result. That result names deleted shares, whose markers are removed, and
 * one selected share, which is added if absent and zoomed to.
 */
package com.eh.howeather;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.eh.helper.DemoClusterOptionsProvider;
import com.eh.helper.LoadingDialogFragment;
import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.viewModel.Share;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.mg6.android.maps.extensions.ClusteringSettings;
import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.SupportMapFragment;

public class WeatherMapActivity extends BaseActivity {
	public static final String SELECTED_USER_ID = "selected_user_id";
	private static final String TAG = "WeatherMapActivity";
	protected Bundle mSavedInstanceState;	
	private Gson gson = new Gson();
	private PostUtil postUtil;
	private GlobalVariable globalVariable;
	private GoogleMap map;
	private String selected_user_id;
	private Context mContext;
	private float previousZoomLevel = -1.0f;
	private final Handler handler = new Handler();
	/**
	 * Static, so the list outlives any one activity instance; it is cleared and refilled on each
	 * share info window click and then handed to the shared application object.
	 */
	private static List<Share> infoShare = new ArrayList<Share>();
	private static List<Share> deletedShareList = new ArrayList<Share>();
	/**
	 * Filled by InitialShareMarker.onPostExecute and by updateMapShareFromIntent, and read by
	 * placeMapShareMarker and by the duplicate check on share_id.
	 */
	private List<Share> mapShareList = new ArrayList<Share>(); // shares shown on map
	private static final String TAG_LOADING = "LoadingDialogFragment";
	/**
	 * Cluster group tag for share markers; the info window adapter also knows group 2, which no
	 * code here assigns.
	 */
	private static final int SHARE_MARKER_GROUP = 1;
	private static final int SHARELISTACTIVITY_REQUEST = 2; // The request code for ShareListActivity

	/**
	 * Indexed by updateClustering's clusterSizeIndex; onActivityResult passes 4, which gives 96.
	 */
	private static final double[] CLUSTER_SIZES = new double[] { 180, 160, 144, 120, 96 };

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		Log.v("life", "on start");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_weather_map);
		mSavedInstanceState=savedInstanceState;
		mContext = getApplicationContext();
		postUtil = PostUtil.getInstance(mContext);
		globalVariable = (GlobalVariable) mContext.getApplicationContext();
		// Cleared so ShareListActivity cannot see a selection left over from an earlier screen.
		globalVariable.selectedMarkerData = null;
		setTitle(R.string.profile_weather_map);
		showAbsRightBtn(false);
		
		// selected_user_id must be read before the two background tasks below start, because both
		// post it as the user_id parameter.
		Intent mIntent = getIntent();		
		selected_user_id = mIntent.getStringExtra(SELECTED_USER_ID);
		//remove search bar
		LinearLayout mapSearchBar = (LinearLayout) findViewById(R.id.map_search_bar);
		mapSearchBar.setVisibility(View.GONE);
		//initial google map
		setUpMapIfNeeded();
		//initial markers
		iniialShareMarker();		
		//center map on the user's latest location
		GetUserLatestLocation();
		// Shifts the map host down by the action bar height inherited from BaseActivity.
		FrameLayout weather_map_host = (FrameLayout) this.findViewById(R.id.weather_map_host);
		// add padding
		weather_map_host.setPadding(0, actionBarHeight, 0, 0);
		
	}
	
	/*
	 * handles changes returned from ShareListActivity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SHARELISTACTIVITY_REQUEST:
			if (resultCode == RESULT_OK) {
				// Both extras are JSON: shareDeleted is an array of Share objects and
				// shareSelected is a single Share object.
				String selectedlist = data.getStringExtra("shareSelected");
		        String deletedlist = data.getStringExtra("shareDeleted");
		        if(deletedlist != null && !deletedlist.equals("")) {
		        	// remove markers of deleted shares
			    	deletedShareList.clear();
			    	Type entityType = new TypeToken<ArrayList<Share>>() {}.getType();
					deletedShareList = gson.fromJson(deletedlist, entityType);
					List<Marker> markers = map.getMarkers();					
					// Each marker is checked against each deleted share by id; on a match the
					// marker is removed and the inner loop stops, so one marker is removed at most
					// once.
					for(Marker m : markers) {
						for(Share s : deletedShareList) {
							if(m.getObjId()==s.share_id) {
								m.remove();
								break;
							}
						}						
					}
		    		// Rebuilds clustering at CLUSTER_SIZES[4] (96) after the removals, then
		    		// reapplies weather icons to the markers now displayed.
		    		updateClustering(4, true);
		    		updateMapShareIcon();
		        }
		        // Runs after the deletion step, so the selected share is added and the camera
		        // moves only once removals are done.
		        if(selectedlist != null && !selectedlist.equals("")) updateMapShareFromIntent(selectedlist);
				
			}			
			break;
		}
	}

	/**
	 * Adds a marker for the returned share only when no entry in mapShareList has the same
	 * share_id, then always zooms to it at level 13.
	 */
	private void updateMapShareFromIntent(String selectedlist) {

		//one shareId and one share
		//check if share has been on map
    	Type entityType = new TypeToken<Share>() {}.getType();
    	Share share = gson.fromJson(selectedlist, entityType);
    	// mapShareList is created with the activity, so this branch always runs unless something
    	// sets the list to null.
    	if(mapShareList!=null){
    		boolean hasTheMarker = false;
			for (Share s : mapShareList) {
				if (s.share_id == share.share_id) {
					hasTheMarker = true;
					break;
				}
			}
			// place marker if new
			if (!hasTheMarker) {
				mapShareList.add(share);
				// The icon drawable is found by name, e.g. share_weather_type 3 looks up
				// "weather3"; getIdentifier returns 0 when no such drawable exists.
				int resId = getResources().getIdentifier("weather" + String.valueOf(share.share_weather_type),
								"drawable", getPackageName()); // call by resource name
				Marker m = map.addMarker(new MarkerOptions()
						.position(new LatLng(share.share_latitude, share.share_longitude))
						.title(postUtil.getInfoContent(share.share_weather_type, share.share_content))
						.snippet(postUtil.getTimeFormat(share.share_timediff, share.share_time) + " by " + share.user_nickname)
						.icon(BitmapDescriptorFactory.fromBitmap(postUtil.decodeSampledBitmapFromResource(getResources(), resId))));
				m.setData(share);
				m.setObjId(share.share_id);
				// The info window is opened right away so the returned share is shown without a
				// further tap.
				m.showInfoWindow();
				m.setClusterGroup(SHARE_MARKER_GROUP);
			}
	    	map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(share.share_latitude, share.share_longitude),13));		    	
    	}else{
    		Log.v("activity result", "sArray null");
    	}
		
	}
	
	/*
	 * initial share marker
	 */
	private void iniialShareMarker() {
		// The override calls super first so mapShareList is refilled from the response before the
		// old share markers are removed and new ones placed.
		new InitialShareMarker(){
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				for(Marker m : map.getMarkers()){
					if(m.getClusterGroup()==SHARE_MARKER_GROUP) m.remove();
				}
				placeMapShareMarker();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
						"share/get_share?howeatoken=" + HOWEATOKEN, selected_user_id });
	}
	
	private void GetUserLatestLocation() {
		// The anonymous subclass overrides nothing, so the task's own onPostExecute moves the
		// camera.
		new GetUserLatestLocationTask() {	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
						"user/get_latest_location?howeatoken=" +HOWEATOKEN, selected_user_id });
	}

	/**
	 * Each call builds a fresh ClusteringSettings that replaces the previous one, so the options
	 * provider and dynamic adding must be set again every time; enabled false turns clustering off
	 * entirely.
	 */
	void updateClustering(int clusterSizeIndex, boolean enabled) {
		ClusteringSettings clusteringSettings = new ClusteringSettings();
		clusteringSettings.addMarkersDynamically(true);
		if (enabled) {
			clusteringSettings.clusterOptionsProvider(new DemoClusterOptionsProvider(mContext));
			double clusterSize = CLUSTER_SIZES[clusterSizeIndex];
			clusteringSettings.clusterSize(clusterSize);
		} else {
			clusteringSettings.enabled(false);
		}
		map.setClustering(clusteringSettings);
	}
	
	/**
	 * Obtains the map only once; if getExtendedMap returns null, setUpMap is skipped and map stays
	 * null.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated
		// the map.
        if (map == null) {
            // Try to obtain the map from the SupportMapFragment.
    		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
    				.findFragmentById(R.id.map);
    		map = mapFragment.getExtendedMap();
            // Check if we were successful in obtaining the map.
            
            if (map != null) {
                setUpMap();
            }	
        }
	}

	private void setUpMap() {
		// disable compass
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
        // Starts at zoom 8 on the last known device position if one exists;
        // GetUserLatestLocationTask later animates to the shown user's location.
        if(globalVariable.CURRENT_LATLNG!=null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(globalVariable.CURRENT_LATLNG,8));
		// init clustering
		map.setClustering(new ClusteringSettings().clusterOptionsProvider(
				new DemoClusterOptionsProvider(mContext)).addMarkersDynamically(true));

		// hook up marker info listening event
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			// One inflated layout is reused for every info window, so its text views are
			// overwritten on each call.
			LinearLayout infoWindow_layout = (LinearLayout) getLayoutInflater().inflate(R.layout.infowindow_layout, null);
			TextView info_title = (TextView) infoWindow_layout.findViewById(R.id.info_title);
			TextView info_snippt = (TextView) infoWindow_layout.findViewById(R.id.info_snippt);

			// Returning null keeps the default window frame and makes the map call getInfoContents
			// for the inner view.
			@Override
			public View getInfoWindow(Marker marker) {
				// keep the default frame, only the contents are custom
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				String text = "";
				String snippt = "";
				// For a cluster of 5 shares the title becomes the first child's title plus "and
				// other", 4 and the share-amount string; a group other than 1 or 2 leaves both
				// texts empty.
				if (marker.isCluster()) {
					List<Marker> markers = marker.getMarkers();
					if (markers.size() > 0) {
						// the cluster may still be empty while initializing
						switch (markers.get(0).getClusterGroup()) {
						case SHARE_MARKER_GROUP:
							text += markers.get(0).getTitle() + getResources().getString(R.string.and_other)
												+ String.valueOf(markers.size() - 1) + getResources().getString(R.string.shareAmount);
							snippt += getResources().getString(R.string.lastShareTime) + markers.get(0).getSnippet();
							break;
						case 2:
							// question markers
							text += markers.get(0).getTitle() + getResources().getString(R.string.and_other)
												+ String.valueOf(markers.size() - 1) + getResources().getString(R.string.questionAmount);
							snippt += getResources().getString(R.string.lastQuestionTime) + markers.get(0).getSnippet();
							break;
						default:
							break;
						}
					} else {
						text = marker.getTitle();
						snippt = marker.getSnippet();
					}
				} else {
					text = marker.getTitle();
					snippt = marker.getSnippet();
				}
				info_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				info_title.setText(text);
				info_snippt.setText(snippt);
				return infoWindow_layout;

			}
		});

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker m) {
				// Ignores the click while a fragment tagged with this activity's TAG is present.
				if(getSupportFragmentManager().findFragmentByTag(TAG)==null){
					switch (m.getClusterGroup()) {
					case SHARE_MARKER_GROUP:							
						if(infoShare.size()>0){
							infoShare.clear();
						}
						// For a cluster, every child's data is cast to Share; for a single marker,
						// data is added only if it is a Share.
						if (m.isCluster()) {
							List<Marker> markers = m.getMarkers();							
							for(Marker mk : markers){
								infoShare.add((Share)mk.getData());						
							}
						}else{
							Object data = m.getData();
							if(data instanceof Share){
								Share mutableData = (Share) data;
								infoShare.add(mutableData);	
							}
						}
						// The list itself is placed in the application object, so
						// ShareListActivity reads the same static list.
						globalVariable.selectedMarkerData = infoShare;
						//launch ShareListActivity and wait for any changes made in return
						Intent si = new Intent(WeatherMapActivity.this,
								ShareListActivity.class);
						String slist = null;
						String sid = null;
				        si.putExtra("selectedMarkerList", slist);
				        si.putExtra("selectedShareId", sid);
						startActivityForResult(si, SHARELISTACTIVITY_REQUEST);
						overridePendingTransition(R.animator.push_up_in, R.animator.none);
						break;
					default:
						break;
					}
				}
			}			
		});
		
		// updating marker when camera changed (zoom included)
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				Log.d("Zoom", "Zoom: " + cameraPosition.zoom);

				// previousZoomLevel starts at -1, so the first camera callback always refreshes
				// icons; later pans that keep the same zoom skip the refresh.
				if (previousZoomLevel != cameraPosition.zoom) {
						updateMapShareIcon();
				}
				previousZoomLevel = cameraPosition.zoom;
			}

		});
	}

	
	/**
	 * Only visible, non-cluster markers whose data is a Share get a weather icon; cluster markers
	 * keep the icon from the cluster options provider.
	 */
	private void updateMapShareIcon() {
		for (Marker m : map.getDisplayedMarkers()) {
			if(!m.isCluster() && m.isVisible()){
				if(m.getData() instanceof Share){
					Share s = (Share)m.getData();
					int resId = getResources().getIdentifier("weather"+String.valueOf(s.share_weather_type),"drawable", getPackageName());
					m.setIcon(BitmapDescriptorFactory.fromBitmap(postUtil.decodeSampledBitmapFromResource(getResources(), resId)));
				}
			}
		}		
	}	
	
	private void placeMapShareMarker() {
		// The worker thread only posts to the UI thread, so all marker work below runs on the UI
		// thread.
		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						//popup marker
						for(Share shareInfo : mapShareList){
							
							// Markers are added without an icon; updateMapShareIcon sets icons
							// afterwards, but only on markers currently displayed.
							Marker m = map.addMarker(new MarkerOptions()
							.position(new LatLng(shareInfo.share_latitude, shareInfo.share_longitude))
							.title(postUtil.getInfoContent(shareInfo.share_weather_type, shareInfo.share_content))
							.snippet(postUtil.getTimeFormat(shareInfo.share_timediff,shareInfo.share_time) + " by " + shareInfo.user_nickname)
							);
							// set data and selectable
							m.setData(shareInfo);						
							m.setObjId((shareInfo.share_id));
							m.setClusterGroup(SHARE_MARKER_GROUP);
						}
						//add marker icon
						updateMapShareIcon();
						DialogFragment LoadingDF = (DialogFragment) getSupportFragmentManager().findFragmentByTag(TAG_LOADING);
						// the loading dialog may not have been shown
						if(LoadingDF!=null) LoadingDF.getDialog().dismiss();
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the selection handed to ShareListActivity each time the map returns to the
		// foreground.
		globalVariable.selectedMarkerData = null;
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

	/*
	 *  share info
	 */
	private class InitialShareMarker extends AsyncTask<String, Long, String> {
		String result = null;		

		@Override
		protected void onPreExecute(){
			Log.v("Initial Marker", "start get share marker task async http");
			final LoadingDialogFragment loadingDF = LoadingDialogFragment.newInstance();
			loadingDF.setLoadingMessage(getString(R.string.loading_weather));
			final FragmentManager fm = getSupportFragmentManager();
			// The loading dialog appears only if the task is still unfinished after 500 ms, so
			// quick responses show no dialog.
			handler.postDelayed(new Runnable() {
				  @Override
				  public void run() {
				     if (getStatus() != AsyncTask.Status.FINISHED)
				     loadingDF.show(fm, TAG_LOADING);
				    }
		       },500);
		}

		@Override
		protected void onPostExecute(String result) {

			// Expects an object with status "success" and a result holding the share array as
			// JSON; mapShareList is replaced only on success, otherwise it keeps its previous
			// contents.
			if (result != null) {
				try {
					JSONObject jsonData = new JSONObject(result);
					if (jsonData.getString("status").equals("success")) {
						mapShareList.clear();
						String output = jsonData.getString("result");
						// getString returns the result value as JSON text, which Gson then parses
						// into Share[].
						Share[] s = gson.fromJson(output,Share[].class);
						mapShareList.addAll(Arrays.asList(s));							
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		protected String doInBackground(String... params) {

			RestClient client = new RestClient(WeatherMapActivity.this);
			client.AddUrl(params[0]);		
			try {
				// Sends the selected user id as the POST parameter user_id to the path in
				// params[0].
				client.AddParam("user_id", params[1]);
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
			} catch (Exception e) {
				// On failure result stays null, so onPostExecute still redraws the markers and
				// dismisses the loading dialog.
			}
			return result;
		}
	}
	
	private class GetUserLatestLocationTask extends AsyncTask<String, Long, String> {
							String result = null;
	
							@Override
							protected void onPostExecute(String result) {
								if (result != null) {
									try {
										JSONObject jsonData = new JSONObject(result);
										// This endpoint signals success with "ok", not "success";
										// the camera goes to the first entry of the result array
										// at zoom 8.
										if (jsonData.getString("status").equals("ok")) {
											// read result
											String lat = ((JSONArray) jsonData.get("result")).getJSONObject(0).getString("location_latitude");
											String lng = ((JSONArray) jsonData.get("result")).getJSONObject(0).getString("location_longitude");
											map.animateCamera(CameraUpdateFactory.newLatLngZoom(
													new LatLng(Double.valueOf(lat), Double.valueOf(lng)),8));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
	
							@Override
							protected String doInBackground(String... params) {
	
								RestClient client = new RestClient(WeatherMapActivity.this);
								client.AddUrl(params[0]);
								try {
									client.AddParam("user_id", params[1]);
									client.Execute(RestClient.RequestMethod.POST);
									result = client.getResponse();
								} catch (Exception e) {
									// A cancelled AsyncTask runs onCancelled instead of
									// onPostExecute, so the camera is left where it is.
									cancel(true);
								}
	
								return result;
							}
	}
}
