/*
 * Lets the user write a question, pick where it applies on a separate map screen, optionally pay a
 * coin for notifications, and post it to the server. newInstance stores a token, a user id and a
 * "lat;lng" start location, and onCreate reads them back. Picking a place runs
 * QuestionMapActivity. onActivityResult then stores question_latlng, which the post button
 * requires, and marks that place on the map. Posting runs QuestionPostTask: it shows a loading
 * dialog, sends a POST on a background thread, shows a toast with the outcome and lowers the
 * stored coin count. An anonymous subclass then closes the dialog and finishes the activity 500 ms
 * later.
 */
package com.eh.howeather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.eh.helper.CostConfirmDialogFragment;
import com.eh.helper.LoadingDialogFragment;
import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.helper.SharedPref;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.SupportMapFragment;

/**
 * Implements the my-location listener so the map can follow the device until the user has chosen a
 * location.
 */
public class QuestionPostFragment extends Fragment implements
		GoogleMap.OnMyLocationChangeListener {

	/**
	 * Request code for QuestionMapActivity; onActivityResult only acts on this code.
	 */
	private static final int SET_QUESTION_LOCATION_REQUEST = 1;
	/**
	 * Request code given to the cost confirm dialog through setTargetFragment.
	 */
	private static final int COST_CONFIRM_DIALOG_FRAGMENT = 2;

	private static final String HOWEATOKEN_PREF = "howeatoken_pref";
	private static final String USER_ID_PREF = "user_id_pref";
	/**
	 * Bundle key for the start location, a "latitude;longitude" string.
	 */
	private static final String LATLNG_PREF = "latlng";
	/**
	 * SharedPref key for the user's coin balance, stored as a decimal string.
	 */
	private static final String MY_MONEY = "coin";

	private static final String TAG_COST_CONFIRM = "CostConfirmDialogFragment";
	private static final String TAG_LOADING = "LoadingDialogFragment";

	private GoogleMap map;
	private String HOWEATOKEN = null;
	private String USER_ID = null;
	private String LATLNG = null;
	/**
	 * Stays true until a location comes back from the map screen; while true, my-location updates
	 * move the camera and setUpMap centres on LATLNG.
	 */
	private boolean initial = true;

	private InputMethodManager imm;

	/**
	 * Same "latitude;longitude" format, for example "25.03;121.56"; null until chosen, and the
	 * post button refuses to post while it is null.
	 */
	private String question_latlng;
	/**
	 * Set to "1" or "0" by the post click and read later in QuestionPostTask.onPostExecute to
	 * decide whether to deduct a coin.
	 */
	private String is_pay;

	private PostUtil postUtil;
	private SharedPref sp;

	private Context mContext;

	private EditText question_content_edtxt;
	private TextView user_around_txt;
	private ImageButton question_post_btn;
	private ToggleButton notify_toggle;

	/**
	 * Created with the fragment, so the delayed finish runs on the thread that built it.
	 */
	final Handler handler = new Handler();

	public static QuestionPostFragment newInstance(String howeatoken,
			String user_id, String location) {
		final QuestionPostFragment f = new QuestionPostFragment();

		Bundle args = new Bundle();
		args.putString(HOWEATOKEN_PREF, howeatoken);
		args.putString(USER_ID_PREF, user_id);
		args.putString(LATLNG_PREF, location);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context stays usable after the fragment detaches, which the task's
		// toasts and preference writes rely on.
		mContext = getActivity().getApplicationContext();

		postUtil = PostUtil.getInstance(mContext);
		sp = SharedPref.newInstance();
		HOWEATOKEN = getArguments() != null ? getArguments().getString(
				HOWEATOKEN_PREF) : null;
		USER_ID = getArguments() != null ? getArguments().getString(
				USER_ID_PREF) : null;
		LATLNG = getArguments() != null ? getArguments().getString(LATLNG_PREF)
				: null;

		imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_question_post, container,
				false);

		final Switch required_photo_switch = (Switch) v
				.findViewById(R.id.required_photo_switch);
		question_content_edtxt = (EditText) v
				.findViewById(R.id.question_content_edtxt);
		notify_toggle = (ToggleButton) v.findViewById(R.id.notify_toggle);

		Button set_location_btn = (Button) v.findViewById(R.id.set_location_btn);
		user_around_txt = (TextView) v.findViewById(R.id.user_around_txt);

		// The post button is looked up in the activity's own layout, not in this fragment's view,
		// so the host activity must contain abs_right_btn.
		question_post_btn = (ImageButton) getActivity().findViewById(
				R.id.abs_right_btn);

		// hide toggle button text
		notify_toggle.setText(null);
		notify_toggle.setTextOn(null);
		notify_toggle.setTextOff(null);

		notify_toggle
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Only switching on opens the confirmation; switching off needs no dialog.
						if (isChecked)
							showCostConfirmFragment();
					}
				});

		set_location_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent qmi = new Intent(getActivity(), QuestionMapActivity.class);
				// Started from the fragment so the result is delivered to this fragment's
				// onActivityResult.
				startActivityForResult(qmi, SET_QUESTION_LOCATION_REQUEST);
				getActivity().overridePendingTransition(R.animator.push_up_in,
						R.animator.none);
			}
		});

		question_post_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (question_latlng != null) {
					String required_photo;

					if (required_photo_switch.isChecked())
						required_photo = "1";
					else
						required_photo = "0";

					String question_content;
					// A blank or whitespace-only question is replaced by the hint text, so an
					// empty string is never posted.
					if (question_content_edtxt.getText().toString().trim()
							.isEmpty())
						question_content = getString(R.string.post_question_hint);
					else
						question_content = question_content_edtxt.getText()
								.toString();

					if (notify_toggle.isChecked())
						is_pay = "1";
					else
						is_pay = "0";

					// The subclass calls super first, so the toast and coin update run before the
					// dialog closes. The execute arguments must stay in the order that
					// doInBackground indexes: url, latitude, longitude, content, distance "15000",
					// photo flag, time left "10", reward "10", is_pay and notification time. For
					// "25.03;121.56", latitude is "25.03" and longitude is "121.56".
					new QuestionPostTask() {
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							// The user may have left the screen while the post ran.
							if (getActivity() == null)
								return;

							DialogFragment LoadingDF = (DialogFragment) getActivity()
									.getSupportFragmentManager()
									.findFragmentByTag(TAG_LOADING);

							if (LoadingDF != null) {
								// Finds the loading dialog by the tag that onPreExecute used to
								// show it.
								LoadingDF.getDialog().dismiss();
							}
							// The fragment may detach during the 500 ms delay, so getActivity is
							// checked again inside the runnable.
							handler.postDelayed(new Runnable() {
								public void run() {
									if (getActivity() == null)
										return;
									Intent backIt = new Intent();
									// Runs whatever the server answered, so the caller always
									// receives RESULT_OK, even after an error toast.
									getActivity().setResult(Activity.RESULT_OK, backIt);
									getActivity().finish();
									getActivity().overridePendingTransition(
											R.animator.none1,
											R.animator.push_down_out);
								}
							}, 500);
						}
					}.execute(
							"question/insert_question?howeatoken="
									+ HOWEATOKEN, // url
							question_latlng.split(";")[0], // latitude
															// question_latitude
							question_latlng.split(";")[1], // longtitude
															// question_longitude
							question_content, "15000", required_photo, "10",
							"10", is_pay, "- 24 hours - 0 minutes");

				} else {
					// Nothing is sent until a location has been picked.
					postUtil.makeCustomToast(
							"",
							getString(R.string.select_location_reminder),
							false, Toast.LENGTH_SHORT).show();
				}
			}
		});

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SET_QUESTION_LOCATION_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				initial = false;
				// The map screen returns the location, a title for the marker and a count of users
				// near the location.
				question_latlng = data.getStringExtra("question_latlng");
				String question_title = data.getStringExtra("question_title");

				// If the count is missing, the text shows 0.
				int around_user = data.getIntExtra("around_user", 0);

				user_around_txt.setText(String.valueOf(around_user));

				if (question_latlng != null) {
					// map is assigned in setUpMapIfNeeded, here too: a recreated activity gets
					// the result before onResume.
					setUpMapIfNeeded();
					// Clears any earlier marker, so only the latest chosen location is shown.
					map.clear();
					LatLng position = new LatLng(Double.valueOf(question_latlng
							.split(";")[0]), Double.valueOf(question_latlng
							.split(";")[1]));

					map.addMarker(
							new MarkerOptions()
									.position(position)
									.title(question_title)
									.snippet(
											getString(R.string.question_location_preview)))
							.showInfoWindow();

					map.moveCamera(CameraUpdateFactory.newLatLngZoom(position,
							10));

					// Projects the marker to screen pixels and moves the point 25 dp up. Centring
					// the camera on that point leaves the marker 25 dp below the map centre.
					Point center = map.getProjection()
							.toScreenLocation(position);
					Point new_center = new Point(center.x, center.y
							- postUtil.dip2px(25));
					LatLng movePosition = map.getProjection()
							.fromScreenLocation(new_center);

					map.animateCamera(CameraUpdateFactory.newLatLngZoom(
							movePosition, 10));
				}
			}
			break;
		}
	}

	private void setUpMapIfNeeded() {
		// Looks the map up only once. If getExtendedMap returns null, setup is skipped and tried
		// again on the next onResume or result.
		if (map == null) {
			// The map fragment sits in the activity's layout, so it is found through the
			// activity's fragment manager.
			SupportMapFragment mapFragment = ((SupportMapFragment) getActivity()
					.getSupportFragmentManager().findFragmentById(
							R.id.question_map));
			map = mapFragment.getExtendedMap();

			if (map != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		map.setMyLocationEnabled(true);
		map.setOnMyLocationChangeListener(this);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);

		// Centres on the given start location only before the user has chosen one, so a chosen
		// location is not overwritten when the map is set up late.
		if (initial && LATLNG != null) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double
					.valueOf(LATLNG.split(";")[0]), Double.valueOf(LATLNG
					.split(";")[1])), 10));
		}
	}

	@SuppressLint("Recycle")
	private void showCostConfirmFragment() {
		// Removes any dialog already shown under the same tag, so at most one copy is shown.
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager()
				.findFragmentByTag(TAG_COST_CONFIRM);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		final CostConfirmDialogFragment costConfirmDialogFragment = CostConfirmDialogFragment
				.newInstance();
		// The target fragment and request code let the dialog report back to this fragment;
		// because the dialog is not cancelable, the user must use its buttons.
		costConfirmDialogFragment.setTargetFragment(this,
				COST_CONFIRM_DIALOG_FRAGMENT);
		costConfirmDialogFragment.setCancelable(false);
		costConfirmDialogFragment.show(ft, TAG_COST_CONFIRM);
	}

	/**
	 * Unchecks the notify toggle when the stored coin balance is exactly 0 (with a toast) or when
	 * no balance is stored; any other number leaves the toggle on.
	 */
	public void checkUserMoney() {
		String userMoney = sp.getMyPref(mContext, MY_MONEY);
		if (userMoney != null) {
			if (Integer.parseInt(userMoney) == 0) {
				notify_toggle.setChecked(false);
				postUtil.makeCustomToast("",
						getString(R.string.no_enough_money), false, Toast.LENGTH_SHORT).show();
			}
		} else {
			notify_toggle.setChecked(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map is set up here because the map fragment may not exist before the activity is
		// resumed.
		setUpMapIfNeeded();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// garbage collect
		System.gc();
	}

	@Override
	public void onMyLocationChange(Location location) {
		// Initialize location

		if (initial) {
			// Every location fix moves the camera at zoom 10 until a question location has been
			// chosen.
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					location.getLatitude(), location.getLongitude()), 10));
		}
	}

	/**
	 * Takes ten string arguments and produces the raw server response, or null on failure.
	 */
	private class QuestionPostTask extends AsyncTask<String, Long, String> {
		String result = null;

		@Override
		protected void onPreExecute() {
			// hide keyboard
			imm.hideSoftInputFromWindow(
					question_content_edtxt.getWindowToken(), 0);

			// Shown under TAG_LOADING so the onPostExecute override can find and close it.
			LoadingDialogFragment loadingDF = LoadingDialogFragment
					.newInstance();
			loadingDF.setLoadingMessage(getString(R.string.loading_post));

			FragmentManager fm = getActivity().getSupportFragmentManager();
			loadingDF.setCancelable(false);
			loadingDF.show(fm, TAG_LOADING);
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result comes from a detached fragment, a cancelled task or an exception in
			// doInBackground; each case shows the same error toast.
			if (result != null) {

				try {
					JSONObject data = new JSONObject(result);
					String status = data.getString("status");

					// Any status other than "ok" counts as a failed post.
					if (status.equals("ok")) {
						// update coin in SharedPreferences
						if (is_pay.equals("1")) {
							String coinMoney = sp.getMyPref(mContext, MY_MONEY);
							int current_money = Integer.parseInt(coinMoney) - 1;

							sp.setMyPref(mContext, MY_MONEY,
									String.valueOf(current_money));
						}

						// show message
						postUtil.makeCustomToast("",
								mContext.getString(R.string.question_sent), true, Toast.LENGTH_SHORT).show();
					} else {
						// show message
						postUtil.makeCustomToast("",
								mContext.getString(R.string.error_question_post),
								false, Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// Unparseable JSON, or JSON with no status field, also shows the error toast.
					postUtil.makeCustomToast("",
							mContext.getString(R.string.error_question_post), false, Toast.LENGTH_SHORT).show();
				}
			} else {
				postUtil.makeCustomToast("",
						mContext.getString(R.string.error_question_post), false, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Returning null makes onPostExecute show the post error.
			if (getActivity() == null || isCancelled())
				return null;

			RestClient client = new RestClient(getActivity());
			// The token travels in the URL's query string; the other values are sent as POST
			// parameters.
			client.AddUrl(params[0]);

			try {
				client.AddParam("question_latitude", params[1]);
				client.AddParam("question_longitude", params[2]);
				client.AddParam("question_content", params[3]);
				client.AddParam("question_distance_limited", params[4]);
				client.AddParam("question_is_photo_needed", params[5]);
				client.AddParam("question_time_left", params[6]);
				client.AddParam("question_reward", params[7]);
				client.AddParam("is_pay", params[8]);
				client.AddParam("question_notification_time", params[9]);

				client.Execute(RestClient.RequestMethod.POST);
				// Any exception in the request leaves result null, which onPostExecute shows as
				// the post error.
				result = client.getResponse();
			} catch (Exception e) {
			}
			return result;
		}
	}
}
