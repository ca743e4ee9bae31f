/*
 * Lets the user pick a location for a question on a map and returns it to the caller. A long press
 * drops a marker, then looks up a locality title through the geocoding service and, at the same
 * time, asks the server for users logged within CIRCLE_RADIUS of the point. A successful server
 * reply sets around_user, draws the radius circle and adds a pin per user. The accept button
 * returns the point, title and user count only once that count is known, and a search bar overlays
 * SearchFragment to move the camera elsewhere.
 */
package com.eh.howeather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.eh.helper.LoadingDialogFragment;
import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.viewModel.LocationLog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.mg6.android.maps.extensions.ClusteringSettings;
import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.SupportMapFragment;

public class QuestionMapActivity extends BaseActivity {
	//Init
	private static final String TAG = "QuestionMapActivity"; 
	private Context mContext;
	private GlobalVariable globalVariable;
	private PostUtil postUtil;
	//Setup Gson
	private Gson gson = new Gson();
	private Vibrator mVibrator = null;
	//Saveinstance
	protected Bundle mSavedInstanceState;
	//Keyboard
	private InputMethodManager imm;
	//Search
	private EditText map_search_edtxt;
	private ImageButton map_search_clear;
	private FrameLayout map_container;
	private SearchFragment searchFragment;
	//Map
	private GoogleMap map;
	/**
	 * Last long-pressed point; it is null until the first long press and is returned to the caller
	 * on accept.
	 */
	private LatLng p;
	/**
	 * Radius in meters for the map circle, and also the distance limit sent to the server.
	 */
	private static final int CIRCLE_RADIUS = 15000;
	/**
	 * Number of users found around p, or -1 while unknown. It is reset on every long press and set
	 * only by a reply with status ok, which is what unblocks the accept button.
	 */
	private int around_user = -1;
	/**
	 * Locality name for p, falling back to the unknownPlace string until geocoding yields a name.
	 */
	private String question_title;
	// Search
	private static final String	LOAD_HISTORY = "true";
	private static final String	SHOW_SEARCH_BAR = "false";
	private static final String QUESTION_MAP = "question";
	private static final String SEARCH_TAG = "QuestionMapSearch";
	private static final String TAG_LOADING = "LoadingDialogFragment";
	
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weather_map);
		mSavedInstanceState = savedInstanceState;
		
		mContext = getApplicationContext();
		postUtil = PostUtil.getInstance(mContext);
		globalVariable = (GlobalVariable) mContext.getApplicationContext();
		//Set header
		setTitle(R.string.question_map_name);
		showAbsRightBtn(true);
		setAbsRightBtnImage(R.drawable.ic_action_accept);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		question_title = getString(R.string.unknownPlace);
		
		//Setup map
		setUpMapIfNeeded();

		postUtil
		.makeCustomToast(
				getString(R.string.question_map_tip),
				getString(R.string.question_map_des),
				false,
				Toast.LENGTH_SHORT)
		.show();

		ImageButton set_location_btn = (ImageButton) findViewById(R.id.abs_right_btn);
		map_container = (FrameLayout) findViewById(R.id.map_container);

		set_location_btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both a point and a completed user lookup are required. The location goes back as
				// one string, e.g. latitude 25.03 and longitude 121.56 become 25.03;121.56, so the
				// receiver must split on the semicolon.
				if( p != null && around_user != -1){
					Intent bi = new Intent();
					bi.putExtra("question_latlng", p.latitude + ";" + p.longitude);
					bi.putExtra("question_title", question_title);
					bi.putExtra("around_user", around_user);
					setResult(RESULT_OK, bi);
					finish();
					overridePendingTransition(R.animator.none1, R.animator.push_down_out);
				}else
					postUtil
					.makeCustomToast(
							"",
							getString(R.string.select_location_reminder),
							false,
							Toast.LENGTH_SHORT)
							.show();
			}
		});

		// Must run after setContentView, because it and clearSearchEditText look up and use the
		// search views.
		initSearchBar();

		//Setup Keyboard overlap
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//Setup padding
		FrameLayout weather_map_host = (FrameLayout) findViewById(R.id.weather_map_host);
		weather_map_host.setPadding(0, actionBarHeight, 0, 0);
	}
	//Init SearchBar
	private void initSearchBar() {
		map_search_clear = (ImageButton) findViewById(R.id.map_search_clear);
		map_search_edtxt = (EditText) findViewById(R.id.map_search_edtxt);

		// Runs before the listeners below are attached, so this first reset goes through no
		// TextWatcher.
		clearSearchEditText();

		map_search_edtxt.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map_search_edtxt.setCursorVisible(true);
				// Tapping the field adds SearchFragment over the map only if none is shown. The
				// field keeps the instance so that typed text can be forwarded to it.
				if (getSupportFragmentManager()
						.findFragmentByTag(SEARCH_TAG) == null) {
					searchFragment = SearchFragment.newInstance(
							QUESTION_MAP,
							SHOW_SEARCH_BAR,
							LOAD_HISTORY);
					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();
					ft.setCustomAnimations(R.animator.push_up_in, R.animator.none2);
					ft.add(R.id.map_container, searchFragment, SEARCH_TAG);
					ft.commit();
				}
			}
		});

		map_search_edtxt.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				if (arg0.length() > 0) {
					map_search_clear.setVisibility(View.VISIBLE);
				} else {
					map_search_clear.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence text, int arg1, int arg2,
					int arg3) {
				// Forwards every edit, including the empty text set by clearSearchEditText, while
				// a search fragment instance is held.
				if (searchFragment != null && text != null) {
					searchFragment.UpdateSearchResult(text.toString());
				}
			}

		});

		map_search_clear.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearSearchEditText();
			}
		});
	}

	/**
	 * The map comes from the fragment declared in the layout with id map. setUpMap runs only when
	 * an extended map is returned, and a non-null map skips the whole setup.
	 */
	private void setUpMapIfNeeded() {
		if (map == null) {
			SupportMapFragment mapFragment = new SupportMapFragment();
			mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			map = mapFragment.getExtendedMap();
			if (map != null)
				setUpMap();
		}
	}

	private void setUpMap() {
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);

		ClusteringSettings clusteringSettings = new ClusteringSettings();
		// With clustering off, each added marker is shown on its own.
		clusteringSettings.enabled(false).addMarkersDynamically(true);
		map.setClustering(clusteringSettings);

		// Starts at zoom 10 over the position stored in GlobalVariable; without one the camera
		// stays at the map default.
		if (globalVariable.CURRENT_LATLNG != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					globalVariable.CURRENT_LATLNG, 10.0f));
		}

		// Both callbacks return null, which leaves the map to draw its default info window with
		// the marker's title and snippet.
		map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});

		map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng position) {
				// Each long press replaces the previous selection: map.clear removes the old
				// marker, circle and user pins, and both lookups start afresh for the new point.
				p = position;
				// The new point's title and count are looked up again below.
				around_user = -1;
				question_title = getString(R.string.unknownPlace);
				mVibrator.vibrate(200);
				map.clear();
				Marker m = map
						.addMarker(new MarkerOptions()
						.position(position)
						.title(getString(R.string.unknownPlace))
						.snippet(getString(R.string.question_location_preview)));
				FetchLocation(position, m);

				//Add User Marker
				new GetUserAroundQuestionTask() {
					@Override
					protected void onPostExecute(String result) {
						if( result != null ){
							try {
								JSONObject jsonData = new JSONObject( result );
								if (jsonData.getString("status").equals("ok")) {
									// The result field is itself a JSON string holding an array of
									// LocationLog, and its length becomes around_user. Any other
									// status or a parse failure leaves around_user at -1, so
									// accept stays blocked.
									LocationLog[] lg = gson.fromJson( jsonData.getString("result"), LocationLog[].class);
									around_user = lg.length;
									addCircles(p);
									addUserMarker(lg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						// The base onPostExecute dismisses the loading dialog, so this call must
						// run even when the reply could not be used.
						super.onPostExecute(result);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new String[]{
						"question/get_user_around_question?howeatoken="+HOWEATOKEN,  //params[0]
						String.valueOf(position.latitude), //params[1] 
						String.valueOf(position.longitude),//params[2]
						String.valueOf(CIRCLE_RADIUS), 
						"- 24 hours - 0 minutes"});
			}
		});
	}

	private void addUserMarker(LocationLog[] lg) {
		// Adds one pin per logged user location and decodes the pin bitmap again for each entry.
		for(LocationLog l : lg){
			map.addMarker(new MarkerOptions()
			.position(new LatLng(l.location_latitude,l.location_longitude))
			.icon(BitmapDescriptorFactory.fromBitmap(postUtil.decodeSampledBitmapFromResource(getResources(), R.drawable.user_pin))));

		}

	}

	private void addCircles(LatLng position) {
		Resources resources = getResources();
		float strokeWidth = resources.getDimension(R.dimen.circle_stroke_width);
		CircleOptions options = new CircleOptions().strokeWidth(strokeWidth);
		// Centred on the selected point, with the same radius passed to the server as
		// question_distance_limited.
		map.addCircle(options.center(position).radius(CIRCLE_RADIUS));
	}
	//Get location Title
	private void FetchLocation(LatLng data, final Marker m) {
		if (data != null) {
			// The coordinates are formatted with String.valueOf into the geocoding request, and
			// the URL then passes through PostUtil.swapGoogleapisParameter before the fetch.
			final String url_select = String
					.format("http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$s,%2$s&sensor=false&language=default",
							String.valueOf(data.latitude),
							String.valueOf(data.longitude));
			new FetchLocationTask() {

				@Override
				@SuppressLint("DefaultLocale")
				protected void onPostExecute(String result) {
					String results = "";
					if (result != null) {
						try {
							JSONObject jsonData = new JSONObject(result);
							String status = jsonData.get("status").toString();
							// Any status other than OK leaves the title as it was set at the long
							// press.
							if (status.equals("OK")) {
								JSONArray jsonResults = (JSONArray) jsonData
										.get("results");

								String address_components = jsonResults
										.getJSONObject(0).getString(
												"address_components");
								JSONArray jsonArray = new JSONArray(
										address_components);
								// Takes the long_name of the first address component whose first
								// type is locality. For example, components typed route and then
								// locality give the locality's name; with no such component,
								// results stays empty and falls back to unknownPlace.
								for (int i = 0; i < jsonArray.length(); i++) {
									String type = jsonArray
											.getJSONObject(i)
											.getJSONArray("types").get(0)
											.toString();
									if (type.equals("locality")) {
										results = jsonArray.getJSONObject(i)
												.getString("long_name")
												.toString();
										break;
									}

								}
								if(results.trim().equals(""))
									results = getString(R.string.unknownPlace);
								question_title = results;
								m.setTitle(results);
								m.showInfoWindow();
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						// A null response keeps both the stored title and the marker title at
						// unknownPlace.
						try {
							question_title = getString(R.string.unknownPlace);
							m.setTitle(getString(R.string.unknownPlace));
						} catch (IllegalStateException e) {
							e.printStackTrace();

						}

					}
				}

			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[] { postUtil.swapGoogleapisParameter(url_select) });
		}
	}
	// Get Around User Count Task
	private class GetUserAroundQuestionTask extends AsyncTask<String, Long, String> {
		String result = null;

		/**
		 * Shows a non-cancelable loading dialog under TAG_LOADING, which onPostExecute finds again
		 * by that tag to dismiss it.
		 */
		protected void onPreExecute() {
			// Create and show the dialog.
			LoadingDialogFragment loadingDF = LoadingDialogFragment
					.newInstance();
			loadingDF.setLoadingMessage(getString(R.string.question_find_around_user));
			FragmentManager fm = getSupportFragmentManager();
			loadingDF.setCancelable(false);
			loadingDF.show(fm, TAG_LOADING);
		};

		protected String doInBackground(String... params) {
			if (isCancelled())
				return null;
			RestClient client = new RestClient(QuestionMapActivity.this);
			client.AddUrl(params[0]);
			try {
				// The indexes follow the array built in the long-press handler: 1 is latitude, 2
				// longitude, 3 the distance limit and 4 the notification time window.
				client.AddParam("question_latitude", params[1]);
				client.AddParam("question_longitude", params[2]);
				client.AddParam("question_distance_limited", params[3]);
				client.AddParam("question_notification_time", params[4]);
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
			} catch (Exception e) {
				// On error result stays null, so onPostExecute still dismisses the loading dialog.
			}

			return result;
		}
		
		protected void onPostExecute(String result) {
			DialogFragment LoadingDF = ((DialogFragment) getSupportFragmentManager()
					.findFragmentByTag(TAG_LOADING));
			if (LoadingDF != null) {
				LoadingDF.getDialog().dismiss();				
			}
		};

	}
	//Get origin Title Task
	private class FetchLocationTask extends AsyncTask<String, Integer, String> {
		String result = null;

		protected void onPreExecute() {
			Log.v("Fetch Google Location",
					"start send gecoder task async http");
		};

		protected String doInBackground(String... params) {
			if (isCancelled())
				return null;
			RestClient client = new RestClient(QuestionMapActivity.this);
			client.AddUrl(params[0]);
			try {
				client.Execute(RestClient.RequestMethod.GET);
				result = client.getResponse();
			} catch (Exception e) {
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so on a
				// failed request the caller's handler never runs and the title stays unknownPlace.
				cancel(true);
			}
			return result;
		}
	}

	/**
	 * Back first closes an open search overlay and clears the field. Only when no overlay is shown
	 * does it finish the screen, without setting a result.
	 */
	public void onBackPressed() {

		//Hide search Fragment if possible
		Fragment sm = getSupportFragmentManager().findFragmentByTag(
				SEARCH_TAG);
		if (sm != null && sm instanceof SearchFragment) {

			SearchFragment searchFragment = (SearchFragment) sm;

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(R.animator.none2, R.animator.push_down_out);
			ft.remove(searchFragment);
			ft.commit();
			clearSearchEditText();
		} else {
			finish();
			overridePendingTransition(R.animator.none1,
					R.animator.push_down_out);
		}
	}
	//Move Map to Search Place
	public void moveCameraToLocation(Double lat, Double lng) {
		hideSearchKeyboard();
		clearSearchEditText();

		map.animateCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(lat, lng), 10.0f));
	}

	//Search Keyboard
	public void hideSearchKeyboard() {
		imm.hideSoftInputFromWindow(map_search_edtxt.getWindowToken(), 0);
	}

	/**
	 * Setting empty text fires the TextWatcher, which hides the clear button and forwards the
	 * empty query to any held search fragment.
	 */
	private void clearSearchEditText() {
		map_search_edtxt.setText("");
		map_search_clear.setVisibility(View.GONE);
		map_search_edtxt.setCursorVisible(false);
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
