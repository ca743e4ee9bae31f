/*
 * Runs the main screen: a clustered map of weather shares and questions, a left navigation drawer
 * and an action bar that slides the map as it shows or hides. onCreate reads the token, user id,
 * screen size, share time and visibility flags from preferences, then builds the action bar, the
 * drawer and the map. updateScreenLatlng turns the visible region into a bounding box three spans
 * wide, and two AsyncTasks POST that box plus a time window; their onPostExecute replaces
 * mapShareList or mapQuestionList, and each caller then removes that marker group and re-adds it.
 * The loadMore flag is shared by every refresh path: it is cleared before a fetch starts and set
 * again when a fetch completes, and onResume also sets it, so a new fetch starts only when it is
 * true. Results from the list, post and search activities either remove deleted markers, add one
 * selected marker, or move the camera.
 */
package com.eh.howeather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.ResourcesCompat;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.eh.helper.DemoClusterOptionsProvider;
import com.eh.helper.EnableLocationDialogFragment;
import com.eh.helper.GPSTracker;
import com.eh.helper.PostDialogFragment;
import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.helper.SharedPref;
import com.eh.viewModel.Question;
import com.eh.viewModel.Share;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.mg6.android.maps.extensions.ClusteringSettings;
import pl.mg6.android.maps.extensions.GoogleMap;
import pl.mg6.android.maps.extensions.GoogleMap.InfoWindowAdapter;
import pl.mg6.android.maps.extensions.GoogleMap.OnCameraChangeListener;
import pl.mg6.android.maps.extensions.GoogleMap.OnInfoWindowClickListener;
import pl.mg6.android.maps.extensions.GoogleMap.OnMyLocationChangeListener;
import pl.mg6.android.maps.extensions.Marker;
import pl.mg6.android.maps.extensions.SupportMapFragment;

public class MainActivity extends SherlockFragmentActivity implements OnMyLocationChangeListener {

	/**
	 * Tells setUpLocationListener what to do with the camera once a location is known: None leaves
	 * it alone, MoveCamera jumps to the location at zoom 13, and AnimateCamera animates there at
	 * zoom 13.
	 */
	public enum MapCamera
	{
		None,
		MoveCamera,
		AnimateCamera,
	}
	
	/**
	 * Intent extra keys read by ProfileActivity; showNewActivity sets CURRENT_USER to true and
	 * SELECTED_USER_ID to this user's id.
	 */
	public static final String CURRENT_USER = "current_user";
	public static final String SELECTED_USER_ID = "selected_user_id";
	private static final String TAG_ASKING = "EnableLocationDialogFragment";
	private static final String TAG_SETTING = "MapSettingFragment";
	/**
	 * Cluster sizes passed to ClusteringSettings by index in updateClustering; every call shown
	 * uses index 4, so clusters are 96 in size.
	 */
	private static final double[] CLUSTER_SIZES = new double[] { 180, 160,
			144, 120, 96 };
	/**
	 * Read from preferences in onCreate and sent as the selected user when the profile page opens.
	 */
	public static String USER_ID = null;

	private GoogleMap map;
	/**
	 * Last visible region read from the projection; it is overwritten on every camera change and
	 * on every box recompute.
	 */
	private VisibleRegion vr;
	/**
	 * Layout params of the map fragment's view; mapMoveAnimation and setUpMap change their top and
	 * bottom margins to move the map under the action bar.
	 */
	private FrameLayout.LayoutParams map_params;

	/**
	 * Share time window as "hours:minutes"; the share task splits it on ':' and sends it as a
	 * negative offset, so it must contain a colon.
	 */
	private String SHARE_TIME = null;
	private String QUESTION_TIME = null;
	private String HOWEATOKEN = null;
	private String USER_NICKNAME = null;
	/**
	 * Visibility flags kept as "true"/"false" strings; Boolean.valueOf turns null or any other
	 * text into false, which hides that marker group.
	 */
	private String SHOW_SHARE = null;
	private String SHOW_QUESTION = null;
	private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;
	/**
	 * Edge of a marker in pixels: one seventh of the shorter screen side, e.g. 1080 x 1920 gives
	 * 1080 / 7 = 154.
	 */
	private int MARKER_SIZE;

	private static final String TAG_OPTION_DIALOG = "PostDialogFragment";

	private static final String TAG = "MainActivity";

	private Context mContext;
	private DrawerLayout mDrawerLayout;
	private LinearLayout mDrawerListLeft;
	private PostUtil postUtil;
	private GPSTracker mGPSTracker = null;
	/**
	 * Gate shared by every refresh path: true means no fetch is running, so a new one may start.
	 * Starters clear it first, and each fetch task sets it again when it finishes.
	 */
	boolean loadMore = false;
	/**
	 * True until the first onResume that has both a location and a map; that resume places the
	 * first markers.
	 */
	boolean isInitial = true;
	/**
	 * Height and width in degrees of the visible region, recomputed on every camera change.
	 */
	double scLatSpan = 0;
	double scLngSpan = 0;
	/**
	 * Fetch bounding box, one span wider than the screen on each side; shouldRefreshMarker
	 * compares the screen center against it.
	 */
	double scLatMax = 0;
	double scLatMin = 0;
	double scLngMax = 0;
	double scLngMin = 0;
	/**
	 * Span of one marker in degrees, derived in updateScreenLatlng from MARKER_SIZE.
	 */
	double markerLatSpan = 0;
	double markerLngSpan = 0;
	/**
	 * Markers of the last successful fetch; the place methods rebuild the map's markers from these
	 * lists.
	 */
	List<Share> mapShareList = new ArrayList<Share>();
	List<Question> mapQuestionList = new ArrayList<Question>();
	/**
	 * Items that a list activity reported as deleted; their markers are removed in
	 * onActivityResult.
	 */
	List<Share> deletedShareList = new ArrayList<Share>();
	List<Question> deletedQuestionList = new ArrayList<Question>();
	/**
	 * Reused buffers for the items behind a tapped info window; each tap clears them before
	 * filling.
	 */
	final List<Share> infoShare = new ArrayList<Share>();
	final List<Question> infoQuestion = new ArrayList<Question>();
	private Gson gson = new Gson();

	private static final int ACTION_LOCATION_REQUEST = 1;
	private static final int SHARELISTACTIVITY_REQUEST = 2;
	private static final int QUESTIONLISTACTIVITY_REQUEST = 3;
	private static final int SHARE_POST_ACTIVITY_REQUEST = 4;
	private static final int SEARCHACTIVITY_REQUEST = 5;
	private static final int QUESTION_POST_ACTIVITY_REQUEST = 6;
	/**
	 * Type codes for showNewActivity. They are separate from the request codes above even where
	 * the numbers match; codes 1 and 2 are passed as literals.
	 */
	private static final int SHOW_SHARE_POST = 5;
	private static final int SHOW_PROFILE = 3;
	private static final int SHOW_QUESTION_POST = 6;
	private static final int SHOW_NOTIFICATION = 7;
	public static final String NOTIFICATION_COUNT = "notification_count";

	private TranslateAnimation logoAnim = null;
	private final Interpolator interpolator = new LinearInterpolator();
	private final Interpolator BOUNCE_INTERPOLATOR = new BounceInterpolator();
	/**
	 * Paints and the text-bounds rect are reused by every DrawNotificationText call, so no new
	 * objects are made per badge.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect bounds = new Rect();
	private Paint paintRect = new Paint();

	/**
	 * Starts at -1 so the first camera change always counts as a zoom change.
	 */
	private float previousZoomLevel = -1;
	private MenuItem menu_notification;
	private int newNotificationCount = 0;
	private SharedPref sp;
	private GlobalVariable globalVariable;

	/**
	 * Created with the activity on the main thread, so the runnables posted to it (region polling,
	 * map slide) run there.
	 */
	final Handler handler = new Handler();
	private ImageView main_logo;
	private ImageButton refresh_btn;
	private ProgressBar refreshing_btn;
	private ImageButton location_btn;
	private int actionBarHeight = 0;
	/**
	 * Read in initialActionBar; only when it is true are the custom bar, the refresh and location
	 * buttons and the map slide used.
	 */
	private boolean abs__split_action_bar_is_narrow;
	public LatLng currentLocation;
	public LatLng ScreenCenterLocation;
	private SearchFragment searchFragment = null;
	private MapSettingFragment mapSettingFragment;
	private NavigationDrawerFragment navigationDrawerFragment = null;
	private SupportMapFragment mapFragment = null;
	private static final String NAVIGATION_TAG = "NavigationDrawerFragment";
	private static final String SEARCH_HISTORY_TAG = "SearchHistoryFragment";
	private static final String SEARCH_TAG = "SearchFragment";
	private static final String SEARCH_HISTORY = "SearchHistory";
	private static final String SEARCH_PAGE = "search";
	private static final String SHOW_SEARCH_BAR = "true";
	private static final String LOAD_HISTORY = "true";
	/**
	 * Codes for switchLeftMenu: INITIAL shows the navigation menu, SEARCH shows the search
	 * history.
	 */
	private static final int INITIAL = 0;
	private static final int SEARCH = 1;
	/**
	 * Cluster group ids set on each marker; deletion, visibility and info windows use them to tell
	 * share markers from question markers.
	 */
	private static final int SHARE_MARKER_GROUP = 1;
	private static final int QUESTION_MARKER_GROUP = 2;

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start here is paired with activityStop in onStop.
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
		// Window features have to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.map_frame);
		mContext = getApplicationContext();
		postUtil = PostUtil.getInstance(mContext);
		sp = SharedPref.newInstance();
		// The token is appended to every request URL, and the user id is used for the profile
		// page.
		HOWEATOKEN = sp.getMyPref(mContext, "howeatoken");
		USER_ID = sp.getMyPref(mContext, "user_id");
		USER_NICKNAME = sp.getMyPref(mContext, "nickname");
		SHARE_TIME = sp.getMyPref(mContext, "share_time");
		QUESTION_TIME = "12:00";
		SHOW_SHARE = sp.getMyPref(mContext, "show_share");
		SHOW_QUESTION = sp.getMyPref(mContext, "show_question");
		// The screen size must already be stored as integer strings; a missing value makes
		// parseInt throw and stops onCreate.
		SCREEN_WIDTH = Integer.parseInt(sp.getMyPref(mContext, "screen_width"));
		SCREEN_HEIGHT = Integer.parseInt(sp.getMyPref(mContext,
				"screen_height"));
		MARKER_SIZE = SCREEN_HEIGHT < SCREEN_WIDTH ? (SCREEN_HEIGHT / 7)
				: (SCREEN_WIDTH / 7);
		// Requires the application class to be GlobalVariable. It holds the current location and
		// the markers handed to the share list.
		globalVariable = (GlobalVariable) mContext.getApplicationContext();
		// Clears any marker selection left from an earlier session.
		globalVariable.selectedMarkerData = null;
		initialActionBar();

		// Fills mDrawerLayout and mDrawerListLeft, which the drawer calls below depend on.
		findViewById();
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		mDrawerLayout.setFocusableInTouchMode(false);
		// Keeps the action bar hidden while the left drawer shows and shown otherwise. Each change
		// also slides the map through setActionBarVisible.
		mDrawerLayout.setDrawerListener(new DrawerListener() {

			@Override
			public void onDrawerClosed(View arg0) {
				hideSearchKeyboard();
				// The drawer can still be partly visible when this fires, so the bar follows its
				// real visibility, not just the close event.
				if (mDrawerLayout.isDrawerVisible(mDrawerListLeft) == true) {
					setActionBarVisible(false);
				} else {
					setActionBarVisible(true);
				}
			}

			@Override
			public void onDrawerOpened(View arg0) {
				setActionBarVisible(false);
			}

			@Override
			public void onDrawerSlide(View arg0, float arg1) {
			}

			@Override
			public void onDrawerStateChanged(int arg0) {
				// Once a drag settles, the bar is synced again with what is actually on screen.
				if (arg0 == DrawerLayout.STATE_IDLE) {
					if (mDrawerLayout.isDrawerVisible(mDrawerListLeft) == true) {
						setActionBarVisible(false);
					} else {
						setActionBarVisible(true);
					}
				}
			}

		});

		// The left menu is built before the map so the drawer has content; setUpMapIfNeeded
		// fetches the map fragment and configures it once.
		initialLeftMenu();
		initialRightDrawer();
		setUpMapIfNeeded();
		Log.v("life", "on create");
	}

	/**
	 * Showing the bar slides the map from top 0 up by the bar height, and hiding slides it from
	 * minus the bar height back to 0. mapMoveAnimation skips the move when the map is not at the
	 * start position, so repeated calls do nothing.
	 */
	private void setActionBarVisible(boolean show) {
		if (show) {
			getSupportActionBar().show();
			mapMoveAnimation(0, -actionBarHeight);
		} else {
			getSupportActionBar().hide();
			mapMoveAnimation(-actionBarHeight, actionBarHeight);
		}
	}

	/**
	 * Reads the narrow-bar flag and resolves the action bar height from the theme; if the
	 * attribute does not resolve, the height stays 0 and the map slide becomes a no-op.
	 */
	private void initialActionBar() {
		abs__split_action_bar_is_narrow = ResourcesCompat
				.getResources_getBoolean(mContext,
						R.bool.abs__split_action_bar_is_narrow);
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		}
		// Hide the normal Home icon.
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setIcon(android.R.color.transparent);
		// Only the narrow layout inflates the custom bar. Otherwise main_logo and the buttons stay
		// null, which refresh_start and refresh_end guard against.
		if (abs__split_action_bar_is_narrow) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setBackgroundDrawable(null);
			final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT,
					Gravity.CENTER);
			View customNav = LayoutInflater.from(this).inflate(
					R.layout.abs_custom_main_bar, null);
			getSupportActionBar().setCustomView(customNav, lp);
			main_logo = ((ImageView) getSupportActionBar().getCustomView()
					.findViewById(R.id.main_logo));
			refresh_btn = ((ImageButton) getSupportActionBar().getCustomView()
					.findViewById(R.id.refresh_btn));
			refreshing_btn = ((ProgressBar) getSupportActionBar()
					.getCustomView().findViewById(R.id.refreshing_btn));
			location_btn = ((ImageButton) getSupportActionBar().getCustomView()
					.findViewById(R.id.location_btn));

			refresh_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Recomputes the fetch box from the current view and then fetches, but only if
					// no fetch is running.
					updateScreenLatlng();
					iniMarker();
				}
			});

			main_logo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// One animation object is reused across taps; fill-after holds the bounced
					// frame until onAnimationEnd clears it.
					if (logoAnim == null) {
						logoAnim = new TranslateAnimation(0, 0, -25, 0);
					}
					logoAnim.setDuration(400);
					logoAnim.setFillAfter(true);
					logoAnim.setInterpolator(BOUNCE_INTERPOLATOR);
					logoAnim.setRepeatCount(0);
					main_logo.startAnimation(logoAnim);
					logoAnim.setAnimationListener(new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation arg0) {
							main_logo.clearAnimation();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
				}
			});
			location_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Needs a tracker that can locate and a known position to fly to zoom 13. When
					// the flight ends, markers are refetched only if the new center is near the
					// box edge and no fetch is running. A tracker that cannot locate opens the
					// enable-location dialog.
					if (mGPSTracker != null) {
						if (mGPSTracker.canGetLocation)
						{
							if(currentLocation != null)
							{
								map.animateCamera(CameraUpdateFactory
										.newLatLngZoom(currentLocation, 13),
										new GoogleMap.CancelableCallback() {
	
											@Override
											public void onCancel() {
											}

											@Override
											public void onFinish() {
												if (shouldRefreshMarker()) {
													updateScreenLatlng();
													if (loadMore) {
														loadMore = false;
														refreshMapShare();
														refreshMapQuestion();
													}
												}
											}
										});
							}
						} else {
							showAskLocationDialog();
						}
					}

				}

			});
		}
	}

	private void initialLeftMenu() {
		showInitialLeftMenu(true);
	}

	private void showInitialLeftMenu(boolean isInitial) {
		// A new navigation fragment is made when none is held or when none is attached under its
		// tag. The first time it is added, later it is replaced with a slide animation. After a
		// recreate the restored one is held again.
		if (navigationDrawerFragment == null)
			navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
					.findFragmentByTag(NAVIGATION_TAG);
		// A fresh fragment is also needed when the held one is no longer attached under its tag,
		// which happens after showSearchHistoryList replaces it in the drawer.
		if (navigationDrawerFragment == null
				|| getSupportFragmentManager().findFragmentByTag(NAVIGATION_TAG) == null) {
			navigationDrawerFragment = NavigationDrawerFragment.newInstance();
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			if (isInitial) {
				ft.add(R.id.left_drawer, navigationDrawerFragment,
						NAVIGATION_TAG);
			} else {
				ft.setCustomAnimations(R.animator.push_right_in,
						R.animator.push_right_out);
				ft.replace(R.id.left_drawer, navigationDrawerFragment,
						NAVIGATION_TAG);
			}
			ft.commit();
		}
	}

	private void showSearchHistoryList() {
		// The search history fragment takes the drawer's slot and is added only when not already
		// shown, so a second tap does not stack another transaction.
		if (getSupportFragmentManager().findFragmentByTag(SEARCH_HISTORY_TAG) == null) {
			searchFragment = SearchFragment.newInstance(SEARCH_PAGE,
					LOAD_HISTORY, SHOW_SEARCH_BAR);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(R.animator.push_left_in,
					R.animator.push_left_out);
			ft.replace(R.id.left_drawer, searchFragment, SEARCH_HISTORY_TAG);
			ft.commit();
		}
	}

	/**
	 * Codes other than INITIAL and SEARCH are ignored.
	 */
	public void switchLeftMenu(int tag) {
		switch (tag) {
		case INITIAL:
			showInitialLeftMenu(false);
			break;
		case SEARCH:
			showSearchHistoryList();
			break;
		}
	}

	/**
	 * Intentionally empty: no right drawer is built.
	 */
	private void initialRightDrawer() {
	}

	private void findViewById() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerListLeft = (LinearLayout) findViewById(R.id.left_drawer);
	}

	private void iniMapMarker() {

		// Wait until the map reports a usable visible region.
		handler.post(new Runnable() {

			@Override
			public void run() {
				vr = map.getProjection().getVisibleRegion();
				// The projection can report an all-zero region before the map is laid out. This
				// re-polls every 50 ms until either coordinate is non-zero, in any hemisphere.
				if (vr.latLngBounds.northeast.latitude != 0
						|| vr.latLngBounds.southwest.longitude != 0) {
					// The box and the center are computed before iniMarker so the fetch uses the
					// real region. The center averages the far-right and near-left corners, e.g.
					// (25.1, 121.6) and (24.9, 121.4) give (25.0, 121.5).
					updateScreenLatlng();
					setScreenCenterLatLng(new LatLng(
							(vr.farRight.latitude + vr.nearLeft.latitude) / 2,
							(vr.farRight.longitude + vr.nearLeft.longitude) / 2));
					iniMarker();
				} else {
					handler.postDelayed(this, 50);
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Returning from the location settings screen builds a new tracker and animates to the
		// position, without asking again.
		case ACTION_LOCATION_REQUEST:
			setUpLocationListener(MapCamera.AnimateCamera, false);
			break;
		case SHARELISTACTIVITY_REQUEST:
			if (resultCode == RESULT_OK) {
				// Both extras are JSON; the deleted list is an array of Share and the selected one
				// is a single Share.
				String selectedlist = data.getStringExtra("shareSelected");
				String deletedlist = data.getStringExtra("shareDeleted");
				if (deletedlist != null && !deletedlist.isEmpty()) {
					deletedShareList.clear();
					Type entityType = new TypeToken<ArrayList<Share>>() {
					}.getType();
					// Gson builds a new list, so the clear above only empties the previous object.
					deletedShareList = gson.fromJson(deletedlist, entityType);
					for (Marker m : map.getMarkers()) {
						// Only markers in the share group are matched, so a question with the same
						// id is not removed.
						for (Share s : deletedShareList) {
							// Share markers are matched to deleted items by id. The inner loop
							// breaks after the first match, and one marker is removed per match.
							if (m.getClusterGroup() == SHARE_MARKER_GROUP
									&& m.getObjId() == s.share_id) {
								m.remove();
								break;
							}
						}
					}
					// Clustering is set again so clusters are recomputed without the removed
					// markers, and the share icons are reloaded for what is displayed.
					updateClustering(4, true);
					updateMapShareIcon();
				}
				if (selectedlist != null && !selectedlist.isEmpty()) {
					updateMapShareFromIntent(selectedlist);
				}
			}
			break;
		case QUESTIONLISTACTIVITY_REQUEST:
			if (resultCode == RESULT_OK) {
				String qselectedlist = data.getStringExtra("questionSelected");
				String deletedlist = data.getStringExtra("questionDeleted");
				String aselectedlist = data.getStringExtra("answerSelected");
				if (deletedlist != null && !deletedlist.isEmpty()) {
					deletedQuestionList.clear();
					Type entityType = new TypeToken<ArrayList<Question>>() {
					}.getType();
					deletedQuestionList = gson.fromJson(deletedlist, entityType);
					for (Marker m : map.getMarkers()) {
						for (Question q : deletedQuestionList) {
							if (m.getClusterGroup() == QUESTION_MARKER_GROUP
									&& m.getObjId() == q.question_id) {
								m.remove();
								break;
							}
						}
					}
					// Question deletion reapplies clustering but does not reload icons; question
					// markers carry their icon from creation.
					updateClustering(4, true);
				}
				if (qselectedlist != null && !qselectedlist.isEmpty()) {
					updateMapQuestionFromIntent(qselectedlist);

				}
				if (aselectedlist != null && !aselectedlist.isEmpty()) {
					// A selected answer is a single JSON object; the camera flies to its
					// coordinates at zoom 13 without adding a marker.
					Type entityType = new TypeToken<Question._answer>() {
					}.getType();
					Question._answer answer = gson.fromJson(aselectedlist,
							entityType);
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(answer.answer_latitude,
									answer.answer_longitude), 13));

				}
			}
			break;
		case SHARE_POST_ACTIVITY_REQUEST:
			// After a new post, the matching group is refetched only if no fetch is running.
			if (resultCode == RESULT_OK && loadMore) {
				loadMore = false;
				refreshMapShare();
			}
			break;
		case QUESTION_POST_ACTIVITY_REQUEST:
			if (resultCode == RESULT_OK && loadMore) {
				loadMore = false;
				refreshMapQuestion();
			}
			break;
		case SEARCHACTIVITY_REQUEST:
			if (resultCode == RESULT_OK) {
				String postalAddressSelected = data
						.getStringExtra("searchAddressSelected");
				// The search result is "latitude;longitude", e.g. "25.03;121.56" splits into 25.03
				// and 121.56 before the camera moves.
				String[] location = postalAddressSelected.split(";");
				moveMapToLocation(Double.valueOf(location[0]),
						Double.valueOf(location[1]));
			}
			break;
		}
	}

	/**
	 * Slides the map's top margin from start to start + offset over 140 ms with linear timing,
	 * reposting every 5 ms. The bottom margin is the negative of the top, so the map keeps its
	 * height. Example: start 0, offset -96, at 70 ms t = 0.5 gives top -48 and bottom 48.
	 */
	private void mapMoveAnimation(final int start, final int offset) {
		if (abs__split_action_bar_is_narrow
				&& mapFragment.getView().getTop() == start) {
			final long startTime = SystemClock.uptimeMillis();

			final int duration = 140;

			handler.post(new Runnable() {
				@Override
				public void run() {
					long elapsedTime = SystemClock.uptimeMillis() - startTime;
					float t = interpolator.getInterpolation((float) elapsedTime
							/ duration);
					float abHeight = t * offset;
					map_params.setMargins(0, start + (int) abHeight, 0, -start
							- (int) abHeight);
					mapFragment.getView().setLayoutParams(map_params);
					// t can pass 1 between frames, so the last frame sets the exact end margins
					// instead of an interpolated one.
					if (t < 1.0) {
						// Post again 5ms later.
						handler.postDelayed(this, 5);
					} else {
						map_params.setMargins(0, start + offset, 0, -start
								- offset);
						mapFragment.getView().setLayoutParams(map_params);
					}
				}
			});
		}
	}

	/**
	 * Closes the drawer and flies to the point at zoom 13. Unlike the camera listener, the end of
	 * this flight always recomputes the box and refetches if no fetch is running, without checking
	 * the distance moved.
	 */
	public void moveMapToLocation(double lat, double lng) {
		closeLeftDrawer();
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(lat, lng), 13),
				new GoogleMap.CancelableCallback() {

					@Override
					public void onCancel() {
					}

					@Override
					public void onFinish() {
						updateScreenLatlng();
						if (loadMore) {
							loadMore = false;
							refreshMapShare();
							refreshMapQuestion();
						}
					}
				});
	}

	/**
	 * Parses one Question from the JSON extra and adds a marker only if no question with the same
	 * id is already listed. The camera flies to the question either way.
	 */
	private void updateMapQuestionFromIntent(String selectedlist) {
		Question question = new Question();
		Type entityType = new TypeToken<Question>() {
		}.getType();
		question = gson.fromJson(selectedlist, entityType);
		if (mapQuestionList != null) {

			boolean hasTheMarker = false;
			for (Question q : mapQuestionList) {
				if (q.question_id == question.question_id) {
					hasTheMarker = true;
					break;
				}
			}
			if (!hasTheMarker) {
				mapQuestionList.add(question);
				// Question markers all use the weather38 icon and open their info window at once
				// so the chosen item is visible.
				Marker m = map.addMarker(new MarkerOptions()
						.position(
								new LatLng(question.question_latitude,
										question.question_longitude))
						.title(question.question_content)
						.snippet(
								postUtil.getTimeFormat(
												question.question_timediff,
												question.question_time)
										+ " by " + question.user_nickname)
						.icon(BitmapDescriptorFactory
								.fromBitmap(postUtil
										.decodeSampledBitmapFromResource(
												getResources(),
												R.drawable.weather38))));

				m.setData(question);
				m.setObjId(question.question_id);
				m.showInfoWindow();
				// The group is set so later deletion and toggling code finds this marker.
				m.setClusterGroup(QUESTION_MARKER_GROUP);

				System.gc();
			}
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					question.question_latitude, question.question_longitude),
					13));

		} else {
			Log.v("updateMapQuestionFromIntent", "sArray null");
		}
	}

	/**
	 * Same flow as the question version. Shares are deduplicated by share_id and their icon is
	 * picked by weather type.
	 */
	private void updateMapShareFromIntent(String selectedlist) {
		Share share = new Share();
		Type entityType = new TypeToken<Share>() {
		}.getType();
		share = gson.fromJson(selectedlist, entityType);
		if (mapShareList != null) {

			boolean hasTheMarker = false;
			for (Share s : mapShareList) {
				if (s.share_id == share.share_id) {
					hasTheMarker = true;
					break;
				}
			}
			if (!hasTheMarker) {
				mapShareList.add(share);
				// The icon is looked up by name, e.g. weather type 3 gives the drawable
				// "weather3".
				int resId = getResources().getIdentifier(
						"weather" + String.valueOf(share.share_weather_type),
						"drawable", getPackageName());
				Marker m = map.addMarker(new MarkerOptions()
						.position(
								new LatLng(share.share_latitude,
										share.share_longitude))
						.title(postUtil.getInfoContent(
								share.share_weather_type, share.share_content))
						.snippet(
								postUtil.getTimeFormat(
												share.share_timediff,
												share.share_time)
										+ " by " + share.user_nickname)
						.icon(BitmapDescriptorFactory
								.fromBitmap(postUtil
										.decodeSampledBitmapFromResource(
												getResources(), resId))));

				m.setData(share);
				m.setObjId(share.share_id);
				m.showInfoWindow();
				m.setClusterGroup(SHARE_MARKER_GROUP);

				System.gc();
			}
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
					share.share_latitude, share.share_longitude), 13));

		} else {
			Log.v("activity result", "sArray null");
		}
	}

	/**
	 * Stops any previous tracker and starts a new one, so only one is active. With a location it
	 * stores the position, then a runnable moves the camera as mapCamera says, reposting every 50
	 * ms while currentLocation is null. Without a location the dialog is shown only if showDialog
	 * is true.
	 */
	private void setUpLocationListener(final MapCamera mapCamera,
			boolean showDialog) {
		if (mGPSTracker != null)
			mGPSTracker.stopUsingGPS();
		mGPSTracker = new GPSTracker(MainActivity.this);
		if (mGPSTracker.canGetLocation) {
			setCurrentLatLng(new LatLng(mGPSTracker.getLatitude(), mGPSTracker
					.getLongitude()));
			final Handler handler = new Handler();
			handler.post(new Runnable() {

				@Override
				public void run() {
					if (currentLocation != null) {

						switch (mapCamera) {
						case MoveCamera: {
							Log.v("camera", "MoveCamera");
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(
									currentLocation, 13));
							break;

						}

						case AnimateCamera: {
							Log.v("camera", "AnimateCamera");
							map.animateCamera(CameraUpdateFactory
									.newLatLngZoom(currentLocation, 13));
							break;

						}
						case None: {
							break;
						}
						}

					} else {
						handler.postDelayed(this, 50);
					}
				}
			});

		} else if (showDialog) {
			showAskLocationDialog();
		}
	}

	/**
	 * Sets up the map if it has not already been instantiated. Called from
	 * {@link #onCreate(Bundle)} and again from {@link #onResume()}, so that
	 * {@link #setUpMap()} only runs once a map is available.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (map == null) {
			// The fragment's layout params are captured before setUpMap, which sets their margins.
			mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			map_params = (FrameLayout.LayoutParams) mapFragment.getView().getLayoutParams();
			map = mapFragment.getExtendedMap();
			// Check if we were successful in obtaining the map.
			if (map != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Configures the map settings, clustering and listeners.
	 * <p>
	 * This should only be called when we are sure that {@link #map} is
	 * not null.
	 */
	private void setUpMap() {
		// Enables the own-location layer and routes its updates to onMyLocationChange. The
		// built-in location button is off because the custom bar has its own.
		map.setMyLocationEnabled(true);
		map.setOnMyLocationChangeListener(this);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		// Zooms to level 14 over 2000 ms from whatever the start camera is.
		map.animateCamera(CameraUpdateFactory.zoomTo(14), 2000, null);
		// Sets default clustering with markers added dynamically; onResume then replaces it with a
		// size from updateClustering.
		map.setClustering(new ClusteringSettings().clusterOptionsProvider(
				new DemoClusterOptionsProvider(mContext)).addMarkersDynamically(true));
		// In the narrow layout the map starts pulled up by the bar height, which is the "bar
		// shown" end of mapMoveAnimation.
		if (abs__split_action_bar_is_narrow) {
			map_params.setMargins(0, -actionBarHeight, 0, actionBarHeight);
		} else {
			map_params.setMargins(0, 0, 0, 0);
		}
		mapFragment.getView().setLayoutParams(map_params);
		map.setOnCameraChangeListener(new OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition position) {

				// Spans and center are refreshed on every move, but the fetch box changes only
				// when a refetch is decided.
				vr = map.getProjection().getVisibleRegion();
				scLatSpan = Math.abs(vr.farRight.latitude
						- vr.nearLeft.latitude);
				scLngSpan = Math.abs(vr.farRight.longitude
						- vr.nearLeft.longitude);
				setScreenCenterLatLng(new LatLng((vr.farRight.latitude
						+ vr.nearLeft.latitude) / 2,
						(vr.farRight.longitude + vr.nearLeft.longitude) / 2));

				// A zoom change only reloads share icons, because new cluster splits can display
				// markers that were added without icons. A pan with the same zoom refetches once
				// the center nears the box edge and no fetch is running.
				if (previousZoomLevel != position.zoom) {
					updateMapShareIcon();
				} else if (shouldRefreshMarker()) {
					updateScreenLatlng();
					if (loadMore) {
						loadMore = false;
						refreshMapShare();
						refreshMapQuestion();
					}
				}
				previousZoomLevel = position.zoom;

			}

		});

		// One inflated layout is reused for every info window, and only its texts change.
		map.setInfoWindowAdapter(new InfoWindowAdapter() {

			LinearLayout infoWindow_layout = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.infowindow_layout, null);
			TextView info_title = ((TextView) infoWindow_layout
					.findViewById(R.id.info_title));
			TextView info_snippt = ((TextView) infoWindow_layout
					.findViewById(R.id.info_snippt));

			@Override
			public View getInfoContents(Marker marker) {
				String text = "";
				String snippt = "";
				// A cluster shows the first marker's title, an "and other" string, the count of
				// the others and a group-specific amount, e.g. 5 markers give the first title plus
				// 4. Its snippet uses the first marker's time.
				if (marker.isCluster()) {
					List<Marker> markers = marker.getMarkers();
					if (markers.size() > 0) {
						switch (markers.get(0).getClusterGroup()) {
						case SHARE_MARKER_GROUP:
							text += markers.get(0).getTitle()
									+ getResources()
											.getString(R.string.and_other)
									+ String.valueOf(markers.size() - 1)
									+ getResources().getString(
											R.string.shareAmount);
							snippt += getResources().getString(
									R.string.lastShareTime)
									+ markers.get(0).getSnippet();
							break;
						case QUESTION_MARKER_GROUP:
							text += markers.get(0).getTitle()
									+ getResources()
											.getString(R.string.and_other)
									+ String.valueOf(markers.size() - 1)
									+ getResources().getString(
											R.string.questionAmount);
							snippt += getResources().getString(
									R.string.lastQuestionTime)
									+ markers.get(0).getSnippet();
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

			// Returning null keeps the default window frame and fills it with getInfoContents.
			@Override
			public View getInfoWindow(Marker marker) {
				return null;

			}
		});

		// Opens the list page for the tapped marker, or for every marker in a tapped cluster. It
		// only does this when no fragment is tagged with TAG, and any exception during the tap is
		// caught, so that tap does nothing.
		map.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker m) {
				FragmentManager fm = getSupportFragmentManager();

				Fragment frag = fm.findFragmentByTag(TAG);
				try {
					if (frag == null) {

						switch (m.getClusterGroup()) {
						case SHARE_MARKER_GROUP: {
							if (infoShare.size() > 0) {
								infoShare.clear();
							}
							if (m.isCluster()) {

								List<Marker> markers = m.getMarkers();
								for (Marker mk : markers) {
									infoShare.add((Share) mk
											.getData());
								}
							} else {
								Object data = m.getData();
								if (data instanceof Share) {
									Share mutableData = (Share) data;
									infoShare.add(mutableData);
								}
							}
							// Shares reach ShareListActivity through the application object, not
							// an extra, so the list argument is null here.
							globalVariable.selectedMarkerData = infoShare;
							String slist = null;
							String sid = null;
							// 1 opens the share list
							showNewActivity(1, slist, sid, null);
							break;
						}
						case QUESTION_MARKER_GROUP: {
							if (infoQuestion.size() > 0) {
								infoQuestion.clear();
							}
							if (m.isCluster()) {
								List<Marker> markers = m.getMarkers();
								for (Marker mk : markers) {
									infoQuestion.add((Question) mk.getData());
								}
							} else {
								Object data = m.getData();
								if (data instanceof Question) {
									Question mutableData = (Question) data;
									infoQuestion.add(mutableData);
								}
							}
							// Questions travel as a JSON extra instead, through the same buffer
							// that was filled above.
							String qlist = gson.toJson(infoQuestion);
							String qid = null;
							// 2 opens the question list
							showNewActivity(2, qlist, qid, null);
							break;
						}
						}
					}
				} catch (Exception e) {

				}

			}
		});
	}

	/**
	 * Builds new settings on each call and replaces the map's clustering. When enabled,
	 * clusterSizeIndex must be between 0 and 4 to index CLUSTER_SIZES; when disabled, clustering
	 * is switched off.
	 */
	void updateClustering(int clusterSizeIndex, boolean enabled) {
		ClusteringSettings clusteringSettings = new ClusteringSettings();
		clusteringSettings.addMarkersDynamically(true);
		if (enabled) {
			clusteringSettings
					.clusterOptionsProvider(new DemoClusterOptionsProvider(
							mContext));
			double clusterSize = CLUSTER_SIZES[clusterSizeIndex];
			clusteringSettings.clusterSize(clusterSize);
		} else {
			clusteringSettings.enabled(false);
		}
		map.setClustering(clusteringSettings);

	}

	/**
	 * Loads weather icons only for displayed, visible, unclustered markers whose data is a Share.
	 * placeMapShareMarker adds share markers with no icon and relies on this call.
	 */
	private void updateMapShareIcon() {
		for (Marker m : map.getDisplayedMarkers()) {
			if (!m.isCluster() && m.isVisible()) {
				Object data = m.getData();
				if (data instanceof Share) {
					Share s = (Share) m.getData();
					int resId = getResources().getIdentifier(
							"weather" + String.valueOf(s.share_weather_type),
							"drawable", getPackageName());
					m.setIcon(BitmapDescriptorFactory.fromBitmap(postUtil
							.decodeSampledBitmapFromResource(getResources(),
									resId)));

				}
			}
		}
	}

	/**
	 * The worker thread only posts the loop back to the UI thread, so markers are added there
	 * later. refresh_end and the gc request below run before that loop, so the spinner stops as
	 * soon as placing is queued.
	 */
	private void placeMapShareMarker() {

		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						for (final Share shareInfo : mapShareList) {
							Marker m = map
									.addMarker(new MarkerOptions()
											.position(
													new LatLng(
															shareInfo.share_latitude,
															shareInfo.share_longitude))
											.title(postUtil
													.getInfoContent(
															shareInfo.share_weather_type,
															shareInfo.share_content))
											.snippet(
													postUtil.getTimeFormat(
															shareInfo.share_timediff,
															shareInfo.share_time)
															+ " by " + shareInfo.user_nickname));
							m.setData(shareInfo);
							m.setObjId(shareInfo.share_id);
							m.setClusterGroup(SHARE_MARKER_GROUP);
							// Each marker's visibility follows the saved share flag, so hidden
							// shares are still placed and can be toggled later.
							m.setVisible(Boolean
									.valueOf(SHOW_SHARE));
						}
						// Run after the loop so the newly added markers get their icons.
						updateMapShareIcon();
					}
				});
			}
		}).start();

		refresh_end();
		System.gc();
	}

	/**
	 * Swaps the refresh button for the spinner; in the non-narrow layout both are null and nothing
	 * happens.
	 */
	private void refresh_start() {
		if (refreshing_btn != null && refresh_btn != null) {
			refreshing_btn.setVisibility(View.VISIBLE);
			refresh_btn.setVisibility(View.GONE);
		}
	}

	private void refresh_end() {
		if (refreshing_btn != null && refresh_btn != null) {
			refreshing_btn.setVisibility(View.GONE);
			refresh_btn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same flow as placeMapShareMarker, except question markers get the fixed weather38 icon when
	 * added and need no icon pass afterwards.
	 */
	private void placeMapQuestionMarker() {

		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						for (final Question questionInfo : mapQuestionList) {
							Marker m = map
									.addMarker(new MarkerOptions()
											.position(
													new LatLng(
															questionInfo.question_latitude,
															questionInfo.question_longitude))
											.title(questionInfo.question_content)
											.snippet(
													postUtil.getTimeFormat(
															questionInfo.question_timediff,
															questionInfo.question_time)
															+ " by " + questionInfo.user_nickname)
											.icon(BitmapDescriptorFactory
													.fromBitmap(postUtil
															.decodeSampledBitmapFromResource(
																	getResources(),
																	R.drawable.weather38))));

							m.setData(questionInfo);
							m.setObjId(questionInfo.question_id);
							m.setClusterGroup(QUESTION_MARKER_GROUP);
							m.setVisible(Boolean.valueOf(SHOW_QUESTION));
						}
					}
				});
			}
		}).start();

		refresh_end();
		System.gc();
	}

	/**
	 * Full refresh used on first load and by the refresh button. It runs only when loadMore is
	 * true, clears it first, then starts both fetches and logs the current location.
	 */
	private void iniMarker() {

		if (loadMore) {
			loadMore = false;
			refresh_start();
			RefreshShareMarker();
			RefreshQuestionMarker();
			UpdateLocationLog();
		}

	}

	/**
	 * Fetches shares for the current box. Arguments go in the order URL, lat max, lat min, lng
	 * max, lng min, time window. The base onPostExecute replaces the list and sets loadMore, then
	 * every share marker is removed and the list is placed again. After a failed fetch the list is
	 * unchanged, so the old shares are re-added.
	 */
	private void RefreshShareMarker() {
		new InitialShareMarker() {
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				for (Marker m : map.getMarkers()) {
					if (m.getClusterGroup() == SHARE_MARKER_GROUP) {
						m.remove();
					}
				}
				placeMapShareMarker();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				"share/get_share?howeatoken=" + HOWEATOKEN,
				String.valueOf(scLatMax), String.valueOf(scLatMin),
				String.valueOf(scLngMax), String.valueOf(scLngMin), SHARE_TIME);
	}

	/**
	 * Question version of RefreshShareMarker with the same argument order, using the fixed
	 * QUESTION_TIME window.
	 */
	private void RefreshQuestionMarker() {
		new InitialQuestionMarker() {
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				for (Marker m : map.getMarkers()) {
					if (m.getClusterGroup() == QUESTION_MARKER_GROUP) {
						m.remove();
					}
				}
				placeMapQuestionMarker();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				"question/get_question?howeatoken=" + HOWEATOKEN,
				String.valueOf(scLatMax), String.valueOf(scLatMin),
				String.valueOf(scLngMax), String.valueOf(scLngMin),
				QUESTION_TIME);
	}

	/**
	 * Sends the time the notifications were last opened, stored under "openDrawerTime"; the task
	 * stores the returned count and draws the badge.
	 */
	private void UpdateNewNotificationCount() {
		String dateString = sp.getMyPref(mContext, "openDrawerTime");
		new GetNewNotificationCountTask() {
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				"user/get_notification_count?howeatoken=" + HOWEATOKEN,
				dateString);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_drawer:
			if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
			} else {
				if (navigationDrawerFragment != null) {

					// Before the drawer opens, the fragment reloads the saved search history so
					// entries from other screens appear.
					String searchHistory = sp.getMyPref(this, SEARCH_HISTORY);
					navigationDrawerFragment
							.refreshSearchHistoryData(searchHistory);
					navigationDrawerFragment.refreshSearchHistoryView();
				} else {
					showInitialLeftMenu(false);
				}
				mDrawerLayout.openDrawer(GravityCompat.START);
			}
			break;
		case R.id.action_share_list: {
			showSharePage(null, null, null, true);
			break;
		}

		case R.id.action_new: {
			FragmentManager fm = getSupportFragmentManager();
			PostDialogFragment option_dialog = PostDialogFragment
					.newInstance();
			option_dialog.show(fm, TAG_OPTION_DIALOG);
			break;
		}
		case R.id.action_notification: {
			// Stores now as "yyyy-MM-dd HH:mm:ss" as the last-opened time for the next count
			// request, then opens the list and clears the badge.
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateString = sdf.format(date);
			sp.setMyPref(mContext, "openDrawerTime", dateString);
			showNewActivity(SHOW_NOTIFICATION, null, null, null);
			DrawNotificationText(0);
			break;
		}

		case R.id.action_profile: {
			showNewActivity(SHOW_PROFILE, null, null, null);
			break;
		}

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void removeMarker(Marker m) {
		m.remove();
	}

	public void closeLeftDrawer() {
		mDrawerLayout.closeDrawer(GravityCompat.START);
	}

	public LatLng getCurrentLatLng() {
		return currentLocation;
	}

	/**
	 * Also mirrored into the application object so other screens can read the last known position.
	 */
	public void setCurrentLatLng(LatLng locatin) {
		currentLocation = locatin;
		globalVariable.CURRENT_LATLNG = locatin;
	}

	public LatLng getScreenCenterLatLng() {
		return ScreenCenterLocation;
	}

	public void setScreenCenterLatLng(LatLng locatin) {
		ScreenCenterLocation = locatin;
	}

	public void setNewNotificationCount(int count) {
		newNotificationCount = count;
	}

	public int getNewNotificationCount() {
		return newNotificationCount;
	}

	public String get_share_time() {
		return SHARE_TIME;
	}

	/**
	 * Persists the window first, then updates the copy used by the next share fetch.
	 */
	public void set_share_time(String share_time) {
		sp.setMyPref(mContext, "share_time", share_time);
		SHARE_TIME = share_time;
	}

	/**
	 * Removes a previous dialog under the same tag, then shows a new one that cannot be cancelled,
	 * so the user has to pick an option.
	 */
	@SuppressLint("Recycle")
	private void showAskLocationDialog() {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				TAG_ASKING);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		ft.commit();
		// Create and show the dialog.
		EnableLocationDialogFragment enableLocationFragment = EnableLocationDialogFragment
				.newInstance();
		enableLocationFragment.setCancelable(false);
		enableLocationFragment.show(getSupportFragmentManager(), TAG_ASKING);

	}

	/**
	 * Opens the share list for a result. notification_id is added only when given; is_latest is
	 * true for the menu entry and false when opened from markers.
	 */
	private void showSharePage(String list, String id, String notification_id,
			boolean is_latest) {
		Intent si = new Intent(this, ShareListActivity.class);
		si.putExtra("selectedMarkerList", list);
		si.putExtra("selectedShareId", id);
		si.putExtra("is_latest", is_latest);
		if (notification_id != null) {
			si.putExtra("notification_id", notification_id);
		}
		startActivityForResult(si, SHARELISTACTIVITY_REQUEST);
		overridePendingTransition(R.animator.push_up_in, R.animator.none);
	}

	/**
	 * Dispatches on the type codes 1, 2, SHOW_PROFILE, SHOW_SHARE_POST, SHOW_QUESTION_POST and
	 * SHOW_NOTIFICATION. Both post pages need a known location, passed as "latitude;longitude".
	 * Without one the location dialog appears only when the tracker reports it cannot locate;
	 * otherwise the call does nothing.
	 */
	public void showNewActivity(int type, String list, String id,
			String notification_id) {
		LatLng latlng = getCurrentLatLng();
		switch (type) {
		case 1:
			// share list
			showSharePage(list, id, notification_id, false);
			break;
		case 2:
			// question list
			Intent qi = new Intent(this, QuestionListActivity.class);
			qi.putExtra("selectedMarkerList", list);
			qi.putExtra("selectedQuestionId", id);
			if (notification_id != null) {
				qi.putExtra("notification_id", notification_id);
			}
			startActivityForResult(qi, QUESTIONLISTACTIVITY_REQUEST);
			overridePendingTransition(R.animator.push_up_in, R.animator.none);
			break;
		case SHOW_PROFILE: {
			Intent pi = new Intent(this, ProfileActivity.class);
			pi.putExtra(CURRENT_USER, true);
			pi.putExtra(SELECTED_USER_ID, USER_ID);
			startActivity(pi);
			overridePendingTransition(R.animator.push_up_in, R.animator.none);
			break;
		}

		case SHOW_SHARE_POST: {
			if (latlng == null) {
				if (mGPSTracker != null && !mGPSTracker.canGetLocation) {
					showAskLocationDialog();
				}
			} else {
				Intent spi = new Intent(this, SharePostActivity.class);
				spi.putExtra(
						"latlng",
						latlng.latitude + ";" + latlng.longitude);
				startActivityForResult(spi, SHARE_POST_ACTIVITY_REQUEST);
				overridePendingTransition(R.animator.push_up_in, R.animator.none);
			}
			break;
		}

		case SHOW_QUESTION_POST: {
			if (latlng == null) {
				if (mGPSTracker != null && !mGPSTracker.canGetLocation) {
					showAskLocationDialog();
				}
			} else {
				Intent api = new Intent(this, QuestionPostActivity.class);
				api.putExtra("latlng",
						latlng.latitude + ";" + latlng.longitude);
				startActivityForResult(api, QUESTION_POST_ACTIVITY_REQUEST);
				overridePendingTransition(R.animator.push_up_in, R.animator.none);
			}
			break;
		}
		case SHOW_NOTIFICATION: {
			Intent ni = new Intent(this, NotificationActivity.class);
			ni.putExtra(NOTIFICATION_COUNT, getNewNotificationCount());
			startActivity(ni);
			overridePendingTransition(R.animator.push_up_in, R.animator.none);
			break;
		}
		}
	}

	/**
	 * Builds the window string the fetch task expects, e.g. "3" and "30" give "3:30", which is
	 * sent as "-3 hours -30 minutes".
	 */
	public void setShareTime(String hr, String min) {
		SHARE_TIME = hr + ":" + min;
		sp.setMyPref(mContext, "share_time", SHARE_TIME);
	}

	/**
	 * Starts a share fetch without checking loadMore; callers check and clear it first.
	 */
	public void refreshMapShare() {
		refresh_start();
		RefreshShareMarker();
	}

	public void refreshMapQuestion() {
		refresh_start();
		RefreshQuestionMarker();
	}

	/**
	 * mapSettingFragment is only assigned in showMapSetting, so this must be called after that
	 * dialog exists. Markers of the group are shown or hidden in place rather than refetched, and
	 * icons are reloaded for newly visible shares.
	 */
	public void toggleMapShare(boolean checked) {
		SHOW_SHARE = String.valueOf(checked);
		mapSettingFragment.SHOW_SHARE(SHOW_SHARE);
		sp.setMyPref(mContext, "show_share",String.valueOf(checked));
		for (Marker m : map.getMarkers()) {
			if (m.getClusterGroup() == SHARE_MARKER_GROUP) {
				m.setVisible(checked);
			}
		}
		updateMapShareIcon();
	}

	public void toggleMapQuestion(boolean checked) {
		SHOW_QUESTION = String.valueOf(checked);
		mapSettingFragment.SHOW_QUESTION(SHOW_QUESTION);
		sp.setMyPref(mContext, "show_question", String.valueOf(checked));
		for (Marker m : map.getMarkers()) {
			if (m.getClusterGroup() == QUESTION_MARKER_GROUP) {
				m.setVisible(checked);
			}
		}
	}

	/**
	 * These three delegate to the navigation fragment and do nothing while none is held.
	 */
	public void hideSearchKeyboard() {
		if (navigationDrawerFragment != null) {
			navigationDrawerFragment.hideSearchKeyboard();
		}
	}

	public void hideSearchList() {
		if (navigationDrawerFragment != null) {
			navigationDrawerFragment.hideSearchList();
		}
	}

	public boolean getSearchListVisible() {
		boolean result = false;
		if (navigationDrawerFragment != null) {
			result = navigationDrawerFragment.getSearchListVisible();
		}
		return result;
	}

	/**
	 * The box reaches one span past each screen edge, so it is three screens tall and wide.
	 * Example: visible latitudes 24.9 to 25.1 (span 0.2) give scLatMin 24.7 and scLatMax 25.3. The
	 * marker span scales the degree span by MARKER_SIZE, e.g. 0.2 / 1080 * 154 is about 0.0285.
	 */
	private void updateScreenLatlng() {

		vr = map.getProjection().getVisibleRegion();
		scLatSpan = Math.abs(vr.farRight.latitude - vr.nearLeft.latitude);
		scLngSpan = Math.abs(vr.farRight.longitude - vr.nearLeft.longitude);
		markerLatSpan = scLatSpan / SCREEN_WIDTH * MARKER_SIZE;
		markerLngSpan = scLngSpan / SCREEN_HEIGHT * MARKER_SIZE;
		scLatMax = vr.farRight.latitude + scLatSpan;
		scLatMin = vr.nearLeft.latitude - scLatSpan;
		scLngMax = vr.farRight.longitude + scLngSpan;
		scLngMin = vr.nearLeft.longitude - scLngSpan;

	}

	/**
	 * True when the center is within half a span of any box edge, which means it has moved at
	 * least one span from where the box was built. Example: box 24.7 to 25.3 with span 0.2
	 * refreshes at latitude 25.2 or above, or 24.8 or below. The screen center must already be
	 * set.
	 */
	private boolean shouldRefreshMarker() {
		boolean should = false;
		if (getScreenCenterLatLng().latitude >= scLatMax - (scLatSpan / 2.0)
				|| getScreenCenterLatLng().latitude <= scLatMin
						+ (scLatSpan / 2.0)
				|| getScreenCenterLatLng().longitude >= scLngMax
						- (scLngSpan / 2.0)
				|| getScreenCenterLatLng().longitude <= scLngMin
						+ (scLngSpan / 2.0)) {
			should = true;
		}
		return should;
	}

	/**
	 * Fetches shares in a box and time window. doInBackground returns the raw response, or null
	 * when the request throws. onPostExecute replaces mapShareList only on a "success" status;
	 * callers subclass it to redraw markers.
	 */
	private class InitialShareMarker extends AsyncTask<String, Long, String> {
		String result = null;

		protected void onPreExecute() {
			Log.v("Initial Marker", "start get share marker task async http");
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null) {
					JSONObject jsonData = new JSONObject(result);
					if (jsonData.getString("status").equals("success")) {
						mapShareList.clear();
						String output = jsonData.getString("result");
						// The "result" field holds a JSON array that Gson maps straight to Share
						// objects.
						Share s[] = gson.fromJson(output, Share[].class);
						mapShareList.addAll(Arrays.asList(s));
					}
				}
				// Set even when the status is not a success or the result is null, so a failed
				// fetch still allows the next refresh; also when JSON parsing throws.
				loadMore = true;
			} catch (JSONException e) {
				e.printStackTrace();
				loadMore = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Turns "hours:minutes" into a relative offset, e.g. "12:00" becomes "-12 hours -00
			// minutes". The split is outside the try, so the window must contain a colon.
			String[] times = params[5].split(":");
			String stime = "-" + times[0] + " hours " + "-" + times[1]
					+ " minutes";
			RestClient client = new RestClient(MainActivity.this);
			// / PUT url postfix
			client.AddUrl(params[0]);
			try {
				// / add method post params
				client.AddParam("share_latitude_max", params[1]);
				client.AddParam("share_latitude_min", params[2]);
				client.AddParam("share_longitude_max", params[3]);
				client.AddParam("share_longitude_min", params[4]);
				client.AddParam("share_time", stime);
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
			} catch (Exception e) {
			}
			return result;

		}
	}

	/**
	 * Same as InitialShareMarker for questions, except this endpoint reports success as status
	 * "ok".
	 */
	private class InitialQuestionMarker extends AsyncTask<String, Long, String> {
		String result = null;

		protected void onPreExecute() {
			Log.v("Initial Marker",
					"start get question marker task async http");
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null) {
					JSONObject jsonData = new JSONObject(result);
					// Only an "ok" status replaces the list; any other status keeps the previous
					// questions for the redraw.
					if (jsonData.getString("status").equals("ok")) {
						mapQuestionList.clear();
						String output = jsonData.getString("result");
						Question q[] = gson.fromJson(output, Question[].class);
						mapQuestionList.addAll(Arrays.asList(q));
					}
				}
				// Set on every path, including null or failed responses, so the next refresh can
				// start.
				loadMore = true;
			} catch (JSONException e) {
				e.printStackTrace();
				loadMore = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String[] times = params[5].split(":");
			String qtime = "-" + times[0] + " hours " + "-" + times[1]
					+ " minutes";
			RestClient client = new RestClient(MainActivity.this);
			// / PUT url postfix
			client.AddUrl(params[0]);
			try {
				// / add method post params
				client.AddParam("question_latitude_max", params[1]);
				client.AddParam("question_latitude_min", params[2]);
				client.AddParam("question_longitude_max", params[3]);
				client.AddParam("question_longitude_min", params[4]);
				client.AddParam("question_time", qtime);
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
			} catch (Exception e) {
			}
			return result;

		}
	}

	/**
	 * Does nothing until a location is known; otherwise posts the current coordinates to the
	 * location log endpoint.
	 */
	private void UpdateLocationLog() {
		if (currentLocation == null) {
			return;
		}
		String currentLat = String.valueOf(currentLocation.latitude);
		String currentLng = String.valueOf(currentLocation.longitude);
		new UpdateLocationLogTask() {
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				"user/insert_location_log?howeatoken=" + HOWEATOKEN,
				currentLat, currentLng);
	}

	private class UpdateLocationLogTask extends
			AsyncTask<String, Long, String> {
		String result = null;

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					JSONObject jsonData = new JSONObject(result);
					// The status is only parsed; nothing depends on the outcome.
					if (jsonData.getString("status").equals("ok")) {
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		/**
		 * 
		 * Parameters : params[0] = url params[1] = current latitude
		 * params[2] = current longitude
		 **/
		@Override
		protected String doInBackground(String... params) {

			// A task cancelled before it ran skips the request. A failing request cancels itself,
			// and AsyncTask then calls onCancelled instead of onPostExecute.
			if (isCancelled()) {
				return null;
			}
			RestClient client = new RestClient(MainActivity.this);
			// / PUT url postfix
			client.AddUrl(params[0]);
			try {
				// / add method post params
				client.AddParam("location_latitude", params[1]);
				client.AddParam("location_longitude", params[2]);
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
			} catch (Exception e) {
				cancel(true);
			}
			return result;
		}
	}

	private class GetNewNotificationCountTask extends
			AsyncTask<String, Long, String> {
		String result = null;

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				try {
					Log.v("new notification", result);
					// The response's "count" field is a numeric string; it is stored for the
					// notification page and drawn on the menu icon.
					String count = new JSONObject(result).getString("count");
					setNewNotificationCount(Integer.parseInt(count));
					DrawNotificationText(Integer.parseInt(count));

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 
		 * Parameters : params[0] = url params[1] = notification time
		 **/
		@Override
		protected String doInBackground(String... params) {
			if (isCancelled()) {
				return null;
			}
			RestClient client = new RestClient(MainActivity.this);
			// / PUT url postfix
			client.AddUrl(params[0]);
			try {
				// / add method post params
				client.AddParam("notification_time", params[1]);
				client.Execute(RestClient.RequestMethod.POST);
				result = client.getResponse();
			} catch (Exception e) {
				cancel(true);
			}
			return result;
		}
	}

	/**
	 * Draws the unread count as a red rounded badge near the top right of the notification icon,
	 * or sets the plain icon when count is 0 or less. menu_notification must already be set by
	 * onCreateOptionsMenu.
	 */
	private void DrawNotificationText(int count) {
		Bitmap bitmap = postUtil.decodeSampledBitmapFromResource(
				getResources(), R.drawable.ic_action_flash_on);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (count > 0) {
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(getResources().getDimension(
					R.dimen.text_size_small));

			paintRect.setColor(getResources().getColor(R.color.red1));
			paintRect.setStyle(Paint.Style.FILL);

			// The badge branch decodes the icon again at full size and draws on a mutable
			// ARGB_4444 copy, because resource bitmaps cannot be drawn on.
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_action_flash_on);

			String text = String.valueOf(count);

			paint.getTextBounds(text, 0, text.length(), bounds);

			// Centers the text near the right edge and high up, e.g. width 64 and text width 12
			// give x = 54, and height 64 with text height 10 gives y of about 28.4.
			float x = (bitmap.getWidth() - paint.measureText(text) / 1.2f);
			float y = (bitmap.getHeight() - bounds.height()) / 1.9f;

			Bitmap bmpTrendChart = bitmap.copy(Bitmap.Config.ARGB_4444,
					true);
			Canvas canvas = new Canvas(bmpTrendChart);

			// badge background behind the count
			canvas.drawRoundRect(
					new RectF(x - paint.measureText(text) / 2.0f
							- paint.getTextSize() / 4, y - paint.getTextSize(),
							x + paint.measureText(text) / 2.0f
									+ paint.getTextSize() / 4, y
									+ paint.getTextSize() / 4), 6, 6, paintRect);

			canvas.drawText(text, x, y, paint);

			// The source is recycled only after the copy is made; the copy is what the menu shows.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}

			// Sets the density so the drawable is not scaled a second time on high-density
			// screens.
			bmpTrendChart.setDensity(dm.densityDpi);
			Drawable d = new BitmapDrawable(getResources(), bmpTrendChart);
			menu_notification.setIcon(d);
		} else {
			
			bitmap.setDensity(dm.densityDpi);
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			menu_notification.setIcon(d);
		}
	}

	/**
	 * Removes any open settings dialog, then creates a new one with the current window and flags.
	 * It keeps the reference that toggleMapShare and toggleMapQuestion use.
	 */
	@SuppressLint("Recycle")
	public void showMapSetting() {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction. We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentManager supportFragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = supportFragmentManager
				.beginTransaction();
		Fragment prev = supportFragmentManager.findFragmentByTag(
				TAG_SETTING);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		ft.commit();
		// Create and show the dialog.
		mapSettingFragment = MapSettingFragment
				.newInstance(SHARE_TIME,SHOW_SHARE,SHOW_QUESTION);
		mapSettingFragment.show(supportFragmentManager, TAG_SETTING);
		
	}

	/**
	 * Intentionally empty.
	 */
	public void showSearchResult() {
	}

	@Override
	protected void onResume() {

		// Order matters. setUpLocationListener always creates mGPSTracker before the check below,
		// and the first qualifying resume posts iniMapMarker's runnable. That runnable runs after
		// loadMore is set to true further down, so its iniMarker call is allowed to fetch.
		super.onResume();
		closeLeftDrawer();
		globalVariable.selectedMarkerData = null;
		setUpLocationListener(MapCamera.None, true);
		setUpMapIfNeeded();
		if (mGPSTracker.canGetLocation && map != null && isInitial) {
			isInitial = false;
			iniMapMarker();
			// The first load also sets cluster size 96 and jumps the camera to the user without
			// animation.
			updateClustering(4, true);
			setUpLocationListener(MapCamera.MoveCamera, false);
		}
		loadMore = true;
		UpdateNewNotificationCount();
		// Rebuilds the box from the current view so pans made while paused are measured from here.
		updateScreenLatlng();
		Log.v("life", "on resume");
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Stops location updates while hidden; onResume builds a new tracker.
		if (mGPSTracker != null) {
			mGPSTracker.stopUsingGPS();
		}
		Log.v("life", "on pause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onBackPressed() {
		Fragment shm;
		Fragment sm;
		// With the drawer open, back first leaves the search history, then hides a visible search
		// list, and only then closes the drawer. With the drawer closed, back is passed on only
		// when no part of the drawer is on screen.
		if (mDrawerLayout.isDrawerOpen(mDrawerListLeft)) {
			shm = getSupportFragmentManager().findFragmentByTag(
					SEARCH_HISTORY_TAG);
			sm = getSupportFragmentManager().findFragmentByTag(SEARCH_TAG);

			if (shm != null && (shm instanceof SearchFragment)) {
				switchLeftMenu(INITIAL);
			} else if (sm != null && (sm instanceof SearchFragment)
					&& getSearchListVisible()) {
				hideSearchList();
				hideSearchKeyboard();
			} else {
				mDrawerLayout.closeDrawer(mDrawerListLeft);
			}
		} else {
			if (!mDrawerLayout.isDrawerVisible(mDrawerListLeft)) {
				super.onBackPressed();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_activity_actions, menu);
		// Kept so DrawNotificationText can replace this item's icon with the badge.
		menu_notification = menu.findItem(R.id.action_notification);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Fed by the map's location layer set up in setUpMap; it keeps currentLocation and the shared
	 * copy up to date for posts and the location button.
	 */
	@Override
	public void onMyLocationChange(Location location) {
		setCurrentLatLng(new LatLng(location.getLatitude(), location
				.getLongitude()));
		Log.v("latlng", location.toString());
	}
}
