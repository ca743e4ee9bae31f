/*
 * Shows a scrolling list of weather shares, each row with a weather icon, an optional square
 * photo, a like toggle and count, up to three recent comments, a geocoded town name and an option
 * button. onCreate takes the rows from one of three sources: a JSON list in the arguments, the
 * marker selection held in the application object, or a paged server stream whose first full page
 * is also kept in preferences so it can show at once. The stream pages on scroll, using the last
 * share's id as an upper bound and guarded by canLoad, while pull-to-refresh reloads either the
 * stream or the exact shares already shown. Row actions post likes and deletions in background
 * tasks and open profile, photo, like and comment screens. Deleted or tapped shares go back to the
 * host activity through one shared result intent.
 */
package com.eh.howeather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.eh.helper.PostUtil;
import com.eh.helper.RecyclingImageView;
import com.eh.helper.RestClient;
import com.eh.helper.RestClient.RequestMethod;
import com.eh.helper.ShareOptionDialogFragment;
import com.eh.helper.SharedPref;
import com.eh.viewModel.Share;
import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * onItemClick is left empty because each row wires its own controls; onRefreshStarted is the
 * pull-to-refresh callback registered in onViewCreated.
 */
public class ShareListFragment extends Fragment implements AdapterView.OnItemClickListener,
        OnRefreshListener {
	private static final String TAG = ShareListFragment.class.getSimpleName();
	/**
	 * Tag under which this fragment is looked up in deleteStreamShare, so it can be removed once a
	 * fixed list runs empty.
	 */
	private static final String LIST_FRAGMENT_TAG = "MainActivity";
	private static final String TAG_OPTION_DIALOG = "ListDialogFragment";
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * Request code handed to the option dialog through setTargetFragment.
	 */
	private static final int OPTION_DIALOG_FRAGMENT = 5;

	/**
	 * Extra telling ProfileActivity whether the profile opened is the signed-in user's own;
	 * SELECTED_USER_ID carries the id shown.
	 */
	public static final String CURRENT_USER = "current_user";
	private static final String FROM_ACTION = "from_action";
	private static final String HOWEATOKEN_PREF = "howeatoken_pref";
	private static final String USER_ID_PREF = "user_id_pref";
	private static final String USER_NICKNAME_PREF = "user_nickname_pref";
	private static final String SELECTED_SHARE_ID = "selected_share_id";
	public static final String SELECTED_USER_ID = "selected_user_id";
	public static final String NOTIFICATION_ID_PREF = "notification_id";
	/**
	 * Value posted as notification_is_record when the fragment was opened from a notification.
	 */
	private static final String NOTIFICATION_IS_RECORD = "1";

	/**
	 * Static, so every instance shares it; onRefreshStarted clears and refills it with the ids of
	 * the shares shown before sending them to the server.
	 */
	private static List<Share_id_obj> share_id_list = new ArrayList<Share_id_obj>();
	/**
	 * Static holder of the last comment list returned by the comment page; onActivityResult makes
	 * it the comment list of the matching share.
	 */
	private static List<Share._share_comment> selected_share_comment = new ArrayList<Share._share_comment>();
	static final Interpolator ANIMATION_ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();

	private boolean fromNotification = false;
	private String notification_id = null;
	/**
	 * Gson turns a list of these into the share_id_json request parameter, one object per share,
	 * e.g. [{"share_id":7},{"share_id":9}].
	 */
	class Share_id_obj {
		int share_id;
	}

	private SharedPref sp;
	/**
	 * Application object; when its selectedMarkerData is set, that list becomes the one this
	 * fragment shows and edits.
	 */
	private GlobalVariable globalVariable;
	private ShareAdapter mAdapter;
	private ImageFetcher mImageFetcher;
	private AbsListView.LayoutParams mImageViewLayoutParams;
	private ListView mListView;
	private PullToRefreshLayout mPullToRefreshLayout;
	private InputMethodManager imm;
	/**
	 * One result intent shared by the location tap and deleteStreamShare, so extras put by one are
	 * still present when the other sets the result.
	 */
	private Intent backIt;
	private PostUtil postUtil;
	private Context mContext;
	private ProgressBar loadingPgb;
	/**
	 * Appended as a query parameter to every server request made here.
	 */
	private String HOWEATOKEN = null;
	/**
	 * Compared with share owners and likers while rows bind, so it must be non-null before any
	 * share row is shown; adding a like also parses it as an int.
	 */
	private String USER_ID = null;
	private String USER_NICKNAME = null;
	private String SHARE_TIME = null;
	private List<Share> shareList = null;
	private String shareString = null;
	/**
	 * Id of a single share to show; when set, the stream fetch asks for that share alone and
	 * paging stays off.
	 */
	private String shareSelectedId = null;
	/**
	 * Id of the share whose option button was tapped last; the dialog actions read it, together
	 * with userId, through the getters.
	 */
	private int shareId;
	private int userId;

	/**
	 * Read from preferences in onCreate; setUpScreenSize picks one of the two as the photo side.
	 */
	private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;
	private static final String SHARE_COMMENT_LIST = "share_comment_list";
	public static final String SHARE_LIKE_LIST = "share_like_list";
	/**
	 * Both the page size asked of the server and the prefetch distance: a new page is requested
	 * once the last visible position is within 25 of the list's count.
	 */
	private int visibleThreshold = 25;
	/**
	 * Side of the square photo in pixels: the screen width in portrait, the screen height in
	 * landscape. It stays 0 until setUpScreenSize sees one of those two orientations.
	 */
	private int longest;
	private static final String SHARE_DATA_STRING = "shareString";
	private static final String SHARE_SELECTED_ID = "shareSelectedId";
	private static final String SHARE_STREAM_PREF = "share_stream";
	private static final String SHARE_TIME_PREF = "share_time_pref";
	private static final String FROM_PENDINGINTENT = "fromPendingIntent";
	/**
	 * True when the rows come from the server stream, which enables paging, the saved first page
	 * and the stream refresh.
	 */
	boolean isShareStream = false;
	/**
	 * Gate for the next-page fetch: cleared while a page loads and while a single share or a fixed
	 * list is shown, set again after a page arrives.
	 */
	boolean canLoad = true;
	/**
	 * String id of the last share in the list, sent as share_id_max when the next page is
	 * requested; null until a list or page is loaded.
	 */
	private String maxShareId = null;
	private String shareContent = null;

	private Gson gson = new Gson();
	/**
	 * Grows with each deletion, so the result extra lists every share deleted during this
	 * fragment's life, not only the last one.
	 */
	private final List<Share> deletedShare = new ArrayList<Share>();
	private EditText comment_etxt = null;
	private LinearLayout comment_post_layout = null;
	private static final int COMMENT_PAGE_REQUEST = 1;
	/**
	 * One animation shared by all like buttons; each like tap replaces its listener so it acts on
	 * the button just pressed.
	 */
	private Animation alphaAm = null;
	/**
	 * Bound to the looper of the thread that builds the fragment; onCreateView uses it to delay
	 * the first stream refresh.
	 */
	private final Handler handler = new Handler();

	/**
	 * A null list selects stream mode in onCreate unless the application holds a marker selection.
	 * The token, user id and nickname are read by every request and row bind.
	 */
	public static ShareListFragment newInstance(String list, String share_selected_id,
			String howeatoken, String user_id, String user_nickname, String share_time,
			boolean fromNotification, String notification_id) {
		ShareListFragment f = new ShareListFragment();
		Bundle args = new Bundle();
		args.putString(SHARE_DATA_STRING, list);
		args.putString(SHARE_SELECTED_ID, share_selected_id);
		args.putString(HOWEATOKEN_PREF, howeatoken);
		args.putString(USER_ID_PREF, user_id);
		args.putString(USER_NICKNAME_PREF, user_nickname);
		args.putString(SHARE_TIME_PREF, share_time);
		args.putBoolean(FROM_PENDINGINTENT, fromNotification);
		args.putString(NOTIFICATION_ID_PREF, notification_id);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this.getActivity().getApplicationContext();
		sp = SharedPref.newInstance();
		globalVariable = (GlobalVariable) mContext.getApplicationContext();
		// Every argument is read with a null fallback, so a fragment created without arguments
		// starts in stream mode with no token or user id.
		HOWEATOKEN = getArguments() != null ? getArguments().getString(HOWEATOKEN_PREF) : null;
		USER_ID = getArguments() != null ? getArguments().getString(USER_ID_PREF) : null;
		USER_NICKNAME = getArguments() != null ? getArguments().getString(USER_NICKNAME_PREF)
				: null;
		SHARE_TIME = getArguments() != null ? getArguments().getString(SHARE_TIME_PREF) : null;
		shareSelectedId = getArguments() != null ? getArguments().getString(SHARE_SELECTED_ID)
				: null;
		fromNotification = getArguments() != null ? getArguments().getBoolean(FROM_PENDINGINTENT)
				: false;
		notification_id = getArguments() != null ? getArguments().getString(NOTIFICATION_ID_PREF)
				: null;
		shareString = getArguments() != null ? getArguments().getString(SHARE_DATA_STRING) : null;

		postUtil = PostUtil.getInstance(mContext);
		// Integer.parseInt throws NumberFormatException unless both stored values are decimal
		// integers, so the screen size must be saved before this fragment is created.
		SCREEN_WIDTH = Integer.parseInt(sp.getMyPref(mContext, "screen_width"));
		SCREEN_HEIGHT = Integer.parseInt(sp.getMyPref(mContext, "screen_height"));
		int orientation = getResources().getConfiguration().orientation;
		setUpScreenSize(orientation);

		imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the soft keyboard closed when the fragment opens.
		this.getActivity().getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		shareList = new ArrayList<Share>();
		// Source choice: a JSON list argument gives a fixed list; no argument but a marker
		// selection gives that selection; neither gives the stream.
		if (shareString != null) {
			isShareStream = false;
			Type entityType = new TypeToken<ArrayList<Share>>() {
			}.getType();
			shareList = gson.fromJson(shareString, entityType);
		} else {
			isShareStream = true;
			if (globalVariable.selectedMarkerData != null) {
				isShareStream = false;
				// The same list object, not a copy: deletions and refreshes here also change the
				// application's selection.
				shareList = globalVariable.selectedMarkerData;
			}
		}
		// The adapter holds a reference to shareList itself, so later clear and addAll calls on
		// shareList appear after notifyDataSetChanged.
		mAdapter = new ShareAdapter(this.getActivity(), R.layout.share_content_layout, shareList);
		if (isShareStream) {
			String share_stream_json = getSaveShareStream();
			// With no selected share and a saved first page, that page is shown at once and
			// maxShareId is set from its last share; onCreateView then requests a fresh first
			// page.
			if (shareSelectedId == null && share_stream_json != null) {
				Share[] s = gson.fromJson(share_stream_json, Share[].class);
				if (s.length > 0) {
					shareList.addAll(Arrays.asList(s));
					mAdapter.setItemList(shareList);
					this.setMaxShareId(String
							.valueOf(shareList.get(shareList.size() - 1).share_id));
					canLoad = true;
				}
			} else {
				// A selected share, or nothing saved, starts the fetch right away.
				getOneOrMoreShareStream(shareSelectedId);
			}
		} else
			this.setMaxShareId(String.valueOf(shareList.get(shareList.size() - 1).share_id));

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),
				IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
													// app memory
		mImageFetcher = new ImageFetcher(getActivity(), longest, longest);
		mImageFetcher.setLoadingImage(R.drawable.photo_placeholder);
		// The cache is registered through the activity's fragment manager and closed again in
		// onDestroy.
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

		// When opened from a notification, the server is told that this notification was seen; the
		// reply only matters when it reports a problem.
		if (fromNotification) {
			Log.v("intent data", "from notification = " + fromNotification);
			class SetNotificatioRecordnTask extends AsyncTask<String, Long, String> {
				String result = null;

				@Override
				protected void onPostExecute(String result) {
					if (result != null) {
						try {
							final JSONObject jsonData = new JSONObject(result);
							String status = jsonData.getString("status");
							String msg = jsonData.getString("msg");
							// Any status other than "ok" shows the server's msg as a toast;
							// malformed JSON, or a missing status or msg key, is only logged.
							if (!status.equals("ok"))
								postUtil.makeCustomToast("", msg, false, Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				protected String doInBackground(final String... params) {
					// Skips the request if the task was cancelled or the fragment has no activity;
					// a failed request cancels the task, and AsyncTask then skips onPostExecute.
					if (!isCancelled() && getActivity() != null) {
						final RestClient client = new RestClient(getActivity());
						client.AddUrl(params[0]);
						try {
							client.AddParam("notification_is_record", params[1]);
							client.AddParam("notification_id", params[2]);
							client.Execute(RequestMethod.POST);
							result = client.getResponse();
						} catch (Exception e) {
							cancel(true);
						}
						return result;
					}
					return null;
				}
			}

			// The three params are the URL with the token, the record flag and the notification
			// id, read as params[0], params[1] and params[2].
			new SetNotificatioRecordnTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"user/set_notification_is_record?howeatoken=" + HOWEATOKEN,
					NOTIFICATION_IS_RECORD, notification_id);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final int orientation = newConfig.orientation;
		setUpScreenSize(orientation);
	}

	private void setUpScreenSize(final int orientation) {
		// Any other orientation value leaves longest as it was.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			longest = SCREEN_HEIGHT;
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			longest = SCREEN_WIDTH;
		}

	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final ViewGroup viewGroup = (ViewGroup) view;
		mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());

		ActionBarPullToRefresh.from(getActivity())
				.insertLayoutInto(viewGroup)
				.theseChildrenArePullable(
						new int[] { R.id.post_listiew, R.id.post_content_layout }).listener(this)
				.setup(mPullToRefreshLayout);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case COMMENT_PAGE_REQUEST: {
			if (resultCode == Activity.RESULT_OK) {
				int share_id = data.getIntExtra("shareId", 0);
				final String commentlist = data.getStringExtra("shareComment");
				Type entityType = new TypeToken<ArrayList<Share._share_comment>>() {
				}.getType();
				selected_share_comment = gson.fromJson(commentlist, entityType);

				for (Share s : shareList) {
					if (s.share_id == share_id) {
						// The old list object is emptied before the new one takes its place.
						s.share_comment.clear();
						s.share_comment = selected_share_comment;
						mAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
			break;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.post_layout, container, false);
		loadingPgb = (ProgressBar) v.findViewById(R.id.post_loading_pgb);
		loadingPgb.setVisibility(View.GONE);

		// Consumes touches that no child handled, so they do not reach views under this fragment.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent arg1) {
				return true;
			}
		});
		mListView = (ListView) v.findViewById(R.id.post_listiew);
		// The loading footer is added before setAdapter, which older ListView versions require for
		// footers.
		final LinearLayout listFooterView = (LinearLayout) this.getActivity().getLayoutInflater()
				.inflate(R.layout.list_footer_loading_view, null);
		listFooterView.setVisibility(View.GONE);
		mListView.addFooterView(listFooterView);
		mListView.setAdapter(mAdapter);
		// In stream mode the center spinner shows only when no saved shares are already on screen.
		if (isShareStream) {
			if (shareList.size() > 0)
				loadingPgb.setVisibility(View.GONE);
			else
				loadingPgb.setVisibility(View.VISIBLE);
			if (shareSelectedId == null) {
				// One second after the view is built, the refresh indicator shows and the first
				// page is fetched to replace the saved one.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						mPullToRefreshLayout.setRefreshing(true);
						getOneOrMoreShareStream(shareSelectedId);
					}
				}, 1000);

			} else {
				// A single selected share never pages, so the loading footer is dropped.
				mListView.removeFooterView(listFooterView);
				getOneOrMoreShareStream(shareSelectedId);
			}
		} else
			mListView.removeFooterView(listFooterView);

		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
				// Any scroll hides the comment keyboard and the input panel when those views
				// exist.
				if (comment_etxt != null)
					imm.hideSoftInputFromWindow(comment_etxt.getWindowToken(), 0);
				if (comment_post_layout != null)
					comment_post_layout.setVisibility(View.GONE);
				// Photo decoding pauses during a fling and resumes in any other scroll state.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
				// Example: 50 shares plus the footer give a count of 51, so once the last visible
				// position reaches 26 while canLoad is true, the next 25 shares below maxShareId
				// are requested. canLoad is cleared first so further idle events do not send the
				// same request again.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isShareStream) {
					if (absListView.getLastVisiblePosition() >= absListView.getCount()
							- visibleThreshold && canLoad) {
						canLoad = false;
						// This subclass leaves replace false, so the page is appended; its
						// onPostExecute hides the footer and reopens paging before the shared
						// handling runs.
						new InitialShare() {
							@Override
							protected void onPreExecute() {
								listFooterView.setVisibility(View.VISIBLE);
							}

							@Override
							protected void onPostExecute(final String result) {
								listFooterView.setVisibility(View.GONE);
								canLoad = true;
								super.onPostExecute(result);
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								"share/get_share_stream?howeatoken=" + HOWEATOKEN,
								getMaxShareId(), String.valueOf(visibleThreshold));
					}
				}
			}

			@Override
			public void onScroll(final AbsListView absListView, final int firstVisibleItem,
					final int visibleItemCount, final int totalItemCount) {

			}
		});

		return v;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets the fetcher run again after onPause stopped it, and redraws rows whose shares may
		// have changed while another screen was on top.
		mImageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops fetcher work and writes its cache out while the fragment is not shown.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
		System.gc();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.activity_main, menu);

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View v, final int position,
			final long id) {
	}

	/**
	 * ArrayAdapter over the fragment's share list. The first mNumColumns positions are spacer rows
	 * of action-bar height; with mNumColumns at 0, as it is here, position n is simply share n.
	 */
	private class ShareAdapter extends ArrayAdapter<Share> {

		class ViewHolder {
			ImageView weather_icon;
			TextView weather_name;
			TextView like_count;
			LinearLayout view_share_like;
			ToggleButton like_btn;
			LinearLayout photo_holder;
			TextView share_user_name;
			TextView share_content_txt;
			TextView share_timediff_txt;
			TextView share_location_txt;
			LinearLayout option_btn;
			ImageView share_option_image;
			TextView option_txt;
			LinearLayout comment_btn;
			LinearLayout post_comment_layout;
			LinearLayout view_all_layout;
			TextView view_all_comment;

		}

		private final Context mContext;
		private int mNumColumns = 0;
		private int mActionBarHeight = 0;
		/**
		 * Starts as the same list object as the fragment's shareList, and the shown callers of
		 * setItemList pass that same list again.
		 */
		private List<Share> shareList = null;
		private int layoutResourceId;
		/**
		 * Most comments shown inline under a share; more than this adds a "view all" line.
		 */
		private int visibleThreads = 3;

		// Constructor to take in all known parameters
		public ShareAdapter(final Context context, final int layoutResourceId, final List<Share> data) {
			super(context, layoutResourceId, data);
			mContext = context;
			shareList = data;
			this.layoutResourceId = layoutResourceId;
			mImageViewLayoutParams = new AbsListView.LayoutParams(longest, longest,
					Gravity.CENTER);
		}

		public void setItemList(final List<Share> shList) {
			shareList = shList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return shareList.size() + mNumColumns;
		}

		@Override
		public Share getItem(final int position) {
			// Spacer positions have no share and return null.
			return position < mNumColumns ? null : shareList.get(position - mNumColumns);
		}

		@Override
		public long getItemId(final int position) {
			// Ids are list positions, so a share's id changes when shares before it are removed.
			return position < mNumColumns ? 0 : position - mNumColumns;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(final int position) {
			// Type 1 is a spacer and type 0 a share row, so the recycler never hands one kind of
			// view to the other.
			return (position < mNumColumns) ? 1 : 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(final int position, View rowView, final ViewGroup container) {
			if (position < mNumColumns) { // if it's just empty space
				if (rowView == null) {
					final LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
					rowView = inflater.inflate(layoutResourceId, null);
				}
				rowView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActionBarHeight)); // Empty Space is a empty view with the height of the action bar.
			} else {
				if (rowView == null) {
					final LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
					rowView = inflater.inflate(layoutResourceId, null);

					// configure viewHolder
					final ViewHolder viewHolder = new ViewHolder();
					viewHolder.weather_icon = (ImageView) rowView.findViewById(R.id.weather_type);
					viewHolder.weather_name = (TextView) rowView
							.findViewById(R.id.weather_name_txt);
					viewHolder.like_count = (TextView) rowView.findViewById(R.id.like_count_txt);
					viewHolder.view_share_like = (LinearLayout) rowView
							.findViewById(R.id.view_share_like);
					viewHolder.like_btn = (ToggleButton) rowView.findViewById(R.id.like_btn);
					viewHolder.photo_holder = (LinearLayout) rowView
							.findViewById(R.id.post_photo_holder);
					// The photo view is made in code and appended to photo_holder; later binds
					// read it back with getChildAt(0), which relies on photo_holder having no
					// other child before it.
					ImageView lazyImageView = new RecyclingImageView(mContext);
					lazyImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					lazyImageView.setLayoutParams(mImageViewLayoutParams);
					viewHolder.photo_holder.addView(lazyImageView);
					viewHolder.share_user_name = (TextView) rowView.findViewById(R.id.user_name);
					viewHolder.share_content_txt = (TextView) rowView
							.findViewById(R.id.content_txt);
					viewHolder.share_timediff_txt = (TextView) rowView
							.findViewById(R.id.timediff_txt);
					viewHolder.share_location_txt = (TextView) rowView
							.findViewById(R.id.location_txt);
					viewHolder.option_btn = (LinearLayout) rowView.findViewById(R.id.option_btn);
					viewHolder.share_option_image = (ImageView) rowView
							.findViewById(R.id.share_option_image);
					viewHolder.option_txt = (TextView) rowView.findViewById(R.id.option_txt);
					viewHolder.comment_btn = (LinearLayout) rowView.findViewById(R.id.comment_btn);
					viewHolder.post_comment_layout = (LinearLayout) rowView
							.findViewById(R.id.post_comment_layout);
					viewHolder.view_all_layout = (LinearLayout) rowView
							.findViewById(R.id.view_all_layout);
					viewHolder.view_all_comment = (TextView) rowView
							.findViewById(R.id.view_all_comment);
					rowView.setTag(viewHolder);
				}
				// fill data
				final ViewHolder holder = (ViewHolder) rowView.getTag();
				final Share s = shareList.get(position - mNumColumns);
				final String share_id = String.valueOf(s.share_id);
				// Picks the icon drawable by name from the weather type, e.g. type 3 looks up
				// weather_origin3; a name with no drawable gives id 0.
				final int resId = getResources().getIdentifier(
						"weather_origin" + String.valueOf(s.share_weather_type), "drawable",
						getActivity().getPackageName());
				holder.weather_icon
						.setImageBitmap(postUtil.decodeSampledBitmapFromResource(getResources(),
								resId));

				holder.weather_name
						.setText(postUtil.getWeatherName(s.share_weather_type));
				// The shown count is the number of likes held on the share.
				holder.like_count.setText(String.valueOf(s.share_likes.isEmpty() ? 0
						: s.share_likes.size()));
				holder.view_share_like.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View arg0) {
						final Intent sli = new Intent(getActivity(), ShareLikeActivity.class);
						String shareLikeJson = gson.toJson(s.share_likes);
						sli.putExtra(SHARE_LIKE_LIST, shareLikeJson);
						getActivity().startActivity(sli);
						getActivity().overridePendingTransition(R.animator.push_left_in,
								R.animator.none);
					}
				});
				holder.like_btn.setText(null);
				holder.like_btn.setTextOn(null);
				holder.like_btn.setTextOff(null);
				// Checked only if one of the likes belongs to USER_ID; the toggle is set on every
				// bind so a recycled row does not keep another share's state.
				if (s.share_likes.size() > 0) {
					for (Share._share_likes sl : s.share_likes) {
						if (USER_ID.equals(String.valueOf(sl.user_id))) {
							holder.like_btn.setChecked(true);
							break;
						} else
							holder.like_btn.setChecked(false);
					}
				} else
					holder.like_btn.setChecked(false);
				// A ToggleButton flips its checked state before onClick runs, so unchecked here
				// means the user just removed a like. The share's local likes and the shown count
				// change at once, e.g. "4" becomes "3" on unlike or "5" on like; the server call
				// follows and its reply is only logged.
				holder.like_btn.setOnClickListener(new View.OnClickListener() {
					String insert_share_like_url;

					@Override
					public void onClick(final View arg0) {
						String like_count = holder.like_count.getText().toString();
						if (!holder.like_btn.isChecked()) {
							holder.like_btn.setChecked(false);
							for (Share._share_likes sl : s.share_likes) {
								// Removing inside the for-each works only because the loop breaks
								// right after.
								if (USER_ID.equals(String.valueOf(sl.user_id))) {
									s.share_likes.remove(sl);
									break;
								}
							}
							holder.like_count.setText(String.valueOf(Integer
									.parseInt(like_count) - 1));
							insert_share_like_url = "share/delete_share_likes?howeatoken="
									+ HOWEATOKEN;
						} else {
							// Built once: fades the button from 30% to full opacity over 300 ms
							// and holds the end state.
							if (alphaAm == null) {
								alphaAm = new AlphaAnimation(0.3f, 1.0f);
								alphaAm.setDuration(300);
								alphaAm.setFillAfter(true);
								alphaAm.setRepeatCount(0);
							}
							holder.like_btn.startAnimation(alphaAm);
							alphaAm.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(final Animation animation) {
									holder.like_btn.setChecked(true);
								}

								@Override
								public void onAnimationRepeat(final Animation animation) {
								}

								@Override
								public void onAnimationEnd(final Animation arg0) {
									holder.like_btn.clearAnimation();
								}
							});
							// The new like is built from USER_ID and USER_NICKNAME, so USER_ID
							// must parse as an int.
							Share._share_likes s_l = new Share._share_likes();
							s_l.share_id = Integer.parseInt(share_id);
							s_l.user_id = Integer.parseInt(USER_ID);
							s_l.user_nickname = USER_NICKNAME;
							s.share_likes.add(s_l);
							holder.like_count.setText(String.valueOf(Integer
									.parseInt(like_count) + 1));
							insert_share_like_url = "share/insert_share_likes?howeatoken="
									+ HOWEATOKEN;
						}

						class ShareLikeTask extends AsyncTask<String, Integer, String> {
							String result = null;

							@Override
							protected void onPreExecute() {
								Log.v("async task", "start share like task async http");
							}

							@Override
							protected void onPostExecute(final String result) {
								if (result != null) {
									try {
										final JSONObject jsonData = new JSONObject(result);
										final String status = jsonData.getString("status");
										if (status.equals("success")) {
											Log.v("share like result", status);
										} else {
											Log.v("share like result", status);
										}
									} catch (final JSONException e) {
										e.printStackTrace();
									}
								}
							}

							@Override
							protected String doInBackground(final String... params) {
								// Posts share_id to the like or unlike URL chosen above; a failure
								// cancels the task, so nothing is logged.
								if (!isCancelled() && getActivity() != null) {
									final RestClient client = new RestClient(getActivity());
									client.AddUrl(params[0]);
									try {
										client.AddParam("share_id", params[1]);
										client.Execute(RequestMethod.POST);
										result = client.getResponse();
									} catch (final Exception e) {
										cancel(true);
									}
									return result;
								}
								return null;
							}
						}
						new ShareLikeTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, insert_share_like_url,
								share_id);
					}
				});
				final ImageView imageView = (ImageView) holder.photo_holder.getChildAt(0);
				if (!s.share_photo_url.equals("")) {
					holder.photo_holder.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
					String imageUrl;
					if (s.share_photo_url.contains("http://") || s.share_photo_url.contains("https://"))
						imageUrl = s.share_photo_url;
					else
						imageUrl = "https://s3.amazonaws.com/example_bucket/" + s.share_photo_url;
					imageView.setTag(imageUrl);
					mImageFetcher.loadImage(imageUrl, imageView);
				} else {
					holder.photo_holder.setVisibility(View.GONE);
					imageView.setVisibility(View.GONE);
				}
				// After the next layout pass the photo view gets a square of the current longest
				// as LinearLayout params; the listener removes itself, so each bind applies it
				// once.
				imageView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								imageView.getViewTreeObserver().removeGlobalOnLayoutListener(
										this);

								final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
										longest, longest, Gravity.CENTER);
								imageView.setLayoutParams(layoutParams);
							}
						});
				// The tag is read once at bind time, so the tap handler opens the URL tagged at
				// that moment; with no tag a tap does nothing.
				final Object ivTag = imageView.getTag();
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View arg0) {
						if (ivTag != null) {
							final Intent i = new Intent(getActivity(), ShareDetailActivity.class);
							i.putExtra("extra_image", ivTag.toString());
							getActivity().startActivity(i);
							getActivity().overridePendingTransition(R.animator.scale_up,
									R.animator.none2);
						}
					}
				});
				holder.share_user_name.setText(s.user_nickname.toString());
				// The owner's id rides on the name view's tag; a match with USER_ID opens the
				// profile as the user's own.
				holder.share_user_name.setTag(s.user_id);
				holder.share_user_name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View arg0) {
						final Intent pi = new Intent(getActivity(), ProfileActivity.class);
						if (holder.share_user_name.getTag().toString().equals(USER_ID)) {
							pi.putExtra(CURRENT_USER, true);
							pi.putExtra(SELECTED_USER_ID, USER_ID);
						} else {
							pi.putExtra(CURRENT_USER, false);
							pi.putExtra(SELECTED_USER_ID, holder.share_user_name.getTag()
									.toString());
						}
						getActivity().startActivity(pi);
						getActivity().overridePendingTransition(R.animator.push_up_in,
								R.animator.none);
					}
				});
				holder.share_content_txt.setText(s.user_nickname.toString() + " "
						+ postUtil.getInfoContent(s.share_weather_type, s.share_content));
				FetchLocation(new LatLng(s.share_latitude, s.share_longitude),
						holder.share_location_txt, s);
				// Tapping the location returns this share as JSON under shareSelected with
				// RESULT_OK and finishes the host activity; any shareDeleted extra already on
				// backIt goes back with it.
				holder.share_location_txt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View arg0) {
						if (backIt == null)
							backIt = new Intent();

						String list = gson.toJson(s);
						backIt.putExtra("shareSelected", list);
						Log.v("location click", backIt.getExtras().toString());
						getActivity().setResult(Activity.RESULT_OK, backIt);
						getActivity().finish();
					}
				});
				holder.share_timediff_txt.setText(postUtil.getTimeFormat(s.share_timediff,
						s.share_time));

				// Own shares get an options icon and the option dialog; other shares get a share
				// icon and the share chooser.
				if (USER_ID.equals(String.valueOf(s.user_id))) {
					holder.option_txt.setText(getString(R.string.option));
					holder.share_option_image
							.setImageDrawable(getResources().getDrawable(
									R.drawable.ic_action_overflow));
				} else {
					holder.option_txt.setText(getString(R.string.option_share));
					holder.share_option_image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_action_share));
				}
				holder.option_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// These setters run before any dialog opens because the dialog actions
						// read the share through getShareId, getUserId and getShareContent.
						setShareId(s.share_id);
						setUserId(s.user_id);
						setShareContent(postUtil.getInfoContent(s.share_weather_type,
								s.share_content));
						if (USER_ID.equals(String.valueOf(s.user_id))) {
							showOptionDialog();
						} else {
							showStreamShareDialog();
						}

					}
				});
				holder.comment_btn.setOnClickListener(null);
				holder.comment_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View arg0) {
						// The current comments go to the comment page as JSON; the from extra
						// tells it whether the comment button or the view-all line was tapped.
						String shareCommentJson = gson.toJson(s.share_comment);
						System.out.println("shareCommentJson = " + shareCommentJson);
						navigationToCommentPage(String.valueOf(s.share_id), shareCommentJson,
								"comment_btn");
					}
				});
				holder.view_all_layout.setVisibility(View.GONE);
				holder.view_all_comment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View arg0) {
						String shareCommentJson = gson.toJson(s.share_comment);
						navigationToCommentPage(String.valueOf(s.share_id), shareCommentJson,
								"view_comment");
					}
				});

				// Shows the last visibleThreads comments with the oldest of them on top. Example:
				// 5 comments give max_size 2, so j runs 4, 3, 2 and each is inserted at index 0,
				// leaving the order 2, 3, 4 plus a view-all line for 5. With exactly 3, max_size
				// is 0, all three show, and no view-all line appears.
				final int share_comment_size = s.share_comment.size();
				if (share_comment_size > 0) {
					holder.post_comment_layout.setVisibility(View.VISIBLE);
					// Recycled rows still hold the previous share's comment views.
					holder.post_comment_layout.removeAllViews();
					if (share_comment_size > visibleThreads) {
						String view_all_comment_txt = getString(R.string.view_all) + share_comment_size
								+ getString(R.string.comments);
						holder.view_all_comment.setText(view_all_comment_txt);
						holder.view_all_layout.setVisibility(View.VISIBLE);
					} else
						holder.view_all_layout.setVisibility(View.GONE);
					int max_size = 0;
					if (share_comment_size >= visibleThreads)
						max_size = share_comment_size - visibleThreads;
					for (int j = share_comment_size - 1; j >= max_size; j--) {
						Share._share_comment ct = s.share_comment.get(j);
						LayoutInflater inflater_ct = ((Activity) mContext).getLayoutInflater();
						View ct_content_v = inflater_ct.inflate(R.layout.comment_content_layout,
								null);
						final TextView ct_user_name = (TextView) ct_content_v
								.findViewById(R.id.comment_user_name);
						ImageView share_comment_badge = (ImageView) ct_content_v
								.findViewById(R.id.share_comment_badge);
						TextView ct_content_txt = (TextView) ct_content_v
								.findViewById(R.id.comment_txt);
						TextView t_timediff_txt = (TextView) ct_content_v
								.findViewById(R.id.ct_timediff_txt);
						LinearLayout comment_time_ago = (LinearLayout) ct_content_v
								.findViewById(R.id.comment_time_ago);
						share_comment_badge.setVisibility(View.GONE);
						comment_time_ago.setVisibility(View.GONE);
						ct_user_name.setText(ct.user_nickname.toString());
						ct_user_name.setTag(ct.user_id);
						ct_user_name.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View arg0) {
								final Intent pi = new Intent(getActivity(), ProfileActivity.class);
								if (ct_user_name.getTag().toString().equals(USER_ID)) {
									pi.putExtra(CURRENT_USER, true);
									pi.putExtra(SELECTED_USER_ID, USER_ID);
								} else {
									pi.putExtra(CURRENT_USER, false);
									pi.putExtra(SELECTED_USER_ID, ct_user_name.getTag()
											.toString());
								}
								getActivity().startActivity(pi);
								getActivity().overridePendingTransition(R.animator.push_up_in,
										R.animator.none);
							}
						});
						String share_comment_content = ct.share_comment_content;
						String update_share_comment_content = null;
						// The whole comment is HTML-escaped first, so text without URLs shows as
						// typed. When the content is null, the concatenation below appends the
						// literal text null.
						if (share_comment_content != null) {
							update_share_comment_content = TextUtils.htmlEncode(share_comment_content);
							Matcher matcher = PostUtil.urlPattern.matcher(share_comment_content);
							// Each pass adds the text up to the next URL and its link to linked, so
							// every URL found stays a link.
							final StringBuilder linked = new StringBuilder();
							int linkedEnd = 0;
							while (matcher.find()) {
								// Each URL match is escaped on its own and wrapped in an anchor
								// whose href and text are the same string; for a comment with one
								// URL the result is the escaped text before it, the anchor, then
								// the escaped text after it.
								int matchStart = matcher.start(1);
								int matchEnd = matcher.end();
								String url = TextUtils.htmlEncode(share_comment_content.substring(
										matchStart, matchEnd));
								linked.append(TextUtils.htmlEncode(share_comment_content
												.substring(linkedEnd, matchStart)))
										.append("<a href='").append(url).append("'>").append(url)
										.append("</a>");
								linkedEnd = matchEnd;
								update_share_comment_content = new StringBuilder(linked)
										.append(TextUtils.htmlEncode(share_comment_content
												.substring(matchEnd, share_comment_content.length())))
										.toString();
							}
						}
						// Html.fromHtml turns the escaped text back into what was typed and the
						// anchors into links, which LinkMovementMethod makes tappable.
						ct_content_txt.setMovementMethod(LinkMovementMethod.getInstance());
						ct_content_txt.setText(Html.fromHtml(TextUtils.htmlEncode(ct.user_nickname.toString())
								+ " " + update_share_comment_content));
						t_timediff_txt.setText(postUtil.getTimeFormat(ct.share_comment_timediff,
								ct.share_comment_time));
						holder.post_comment_layout.addView(ct_content_v, 0);
					}
				} else
					holder.post_comment_layout.setVisibility(View.GONE);
			}
			return rowView;
		}

		/**
		 * A location already stored on the share is reused. Otherwise it is geocoded, and the town
		 * name is stored on the share so rebinding the row does not geocode again. While the lookup
		 * runs the location is "". The text view's tag is the share its row shows now.
		 */
		private void FetchLocation(final LatLng data, final TextView tv, final Share s) {
			// A null point does nothing, leaving the view's previous text.
			if (data != null) {
				String value = null;
				if (s != null)
					value = s.getShareLocation();
				tv.setTag(s);
				if (value != null)
					tv.setText(value);
				else {
					s.setShareLocation("");
					tv.setText("");
					class FetchLocationTask extends AsyncTask<String, Integer, String> {
						String result = null;

						@Override
						protected void onPreExecute() {
							Log.v("Fetch Google Location", "start send gecoder task async http");
						}

						@Override
						protected void onPostExecute(final String result) {
							// Cleared first so any outcome that finds no town leaves the share to
							// be geocoded again on its next bind. Outcomes: a locality found
							// stores its name; an OK reply without one shows unknownPlace but
							// stores null; another status stores null and leaves the text empty;
							// no reply at all stores unknownPlace, which stops further lookups for
							// that share.
							s.setShareLocation(null);
							try {
								String results = "";
								if (result != null) {
									final JSONObject jsonData = new JSONObject(result);
									if (jsonData.get("status").equals("OK")) {
										final String address_components = ((JSONArray) jsonData
												.get("results")).getJSONObject(0)
												.getString("address_components");
										JSONArray jsonArray = new JSONArray(address_components);
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject jsonTitleObject = jsonArray.getJSONObject(i);
											// Only a component whose first type is locality counts
											// as the town.
											if (jsonTitleObject.getJSONArray("types").get(0)
													.toString().equals("locality")) {
												results = jsonArray.getJSONObject(i)
														.getString("long_name").toString();
												s.setShareLocation(results);
												break;
											}
										}
										if (results.trim().equals("")) {
											results = getString(R.string.unknownPlace);
											s.setShareLocation(null);
										}
										if (tv.getTag() == s)
											tv.setText(results);
									}
								} else {
									s.setShareLocation(getString(R.string.unknownPlace));
									if (tv.getTag() == s)
										tv.setText(getString(R.string.unknownPlace));
								}
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						protected String doInBackground(final String... params) {
							if (!isCancelled() && getActivity() != null) {
								final RestClient client = new RestClient(getActivity());
								client.AddUrl(params[0]);
								try {
									// Any exception leaves result null, which the post step treats
									// as no reply.
									client.Execute(RequestMethod.GET);
									result = client.getResponse();
								} catch (final Exception e) {
								}
								return result;
							}
							return null;
						}

					}
					// The point's latitude and longitude fill the geocoding URL, which
					// postUtil.swapGoogleapisParameter rewrites before it is sent.
					new FetchLocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							postUtil.swapGoogleapisParameter(String.format(
							"http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$s,%2$s&sensor=false&language=default",
							String.valueOf(data.latitude), String.valueOf(data.longitude))));
				}
			}
		}
	}

	/**
	 * With no selected id, fetches the first 25 shares to replace the list and reopens paging.
	 * With a selected id, e.g. "40", it sends share_id_max "41" and share_count "1" to fetch that
	 * one share, and sets canLoad false again after the shared handling because that handling sets
	 * it true. A non-numeric id throws NumberFormatException.
	 */
	private void getOneOrMoreShareStream(final String selectedId) {
		if (selectedId == null) {
			canLoad = true;

			// A null upper bound marks a first-page request, which InitialShare saves to
			// preferences when it comes back full.
			new InitialShare() {
				@Override
				protected void onPostExecute(final String result) {
					replace = true;
					super.onPostExecute(result);
					mPullToRefreshLayout.setRefreshComplete();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"share/get_share_stream?howeatoken=" + HOWEATOKEN, null,
					String.valueOf(visibleThreshold));
		} else {
			canLoad = false;

			new InitialShare() {
				@Override
				protected void onPostExecute(final String result) {
					replace = true;
					super.onPostExecute(result);
					mPullToRefreshLayout.setRefreshComplete();
					canLoad = false;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"share/get_share_stream?howeatoken=" + HOWEATOKEN,
					String.valueOf(Integer.parseInt(selectedId) + 1), String.valueOf(1));
		}
	}

	/**
	 * The comment page's result comes back to this fragment's onActivityResult under
	 * COMMENT_PAGE_REQUEST because the fragment itself starts it.
	 */
	private void navigationToCommentPage(final String share_id, final String shareCommentJson,
			final String from) {
		final Intent sci = new Intent(getActivity(), ShareCommentActivity.class);
		sci.putExtra(SELECTED_SHARE_ID, share_id);
		sci.putExtra(FROM_ACTION, from);
		sci.putExtra(SHARE_COMMENT_LIST, shareCommentJson);
		startActivityForResult(sci, COMMENT_PAGE_REQUEST);
		getActivity().overridePendingTransition(R.animator.push_left_in, R.animator.none);
	}

	/**
	 * Holds the last full first page of the stream as raw JSON; onCreate shows it before the
	 * network answers.
	 */
	private void setSaveShareStream(final String share_stream_json) {
		sp.setMyPref(mContext, SHARE_STREAM_PREF, share_stream_json);
	}

	private String getSaveShareStream() {
		return sp.getMyPref(mContext, SHARE_STREAM_PREF);
	}

	/**
	 * Setting this fragment as target lets the dialog reach it and its public actions through
	 * getTargetFragment.
	 */
	private void showOptionDialog() {
		final ShareOptionDialogFragment option_dialog = ShareOptionDialogFragment.newInstance();
		final FragmentManager fm = getActivity().getSupportFragmentManager();
		option_dialog.setTargetFragment(this, OPTION_DIALOG_FRAGMENT);
		option_dialog.show(fm, TAG_OPTION_DIALOG);
	}

	/**
	 * Deletes the share picked by the last option tap, only when USER_ID owns it. The row leaves
	 * the list before the server replies, and the reply is only logged. The host activity's result
	 * carries every share deleted so far as JSON under shareDeleted.
	 */
	public void deleteStreamShare() {
		if (backIt == null)
			backIt = new Intent();

		if (USER_ID.equals(String.valueOf(getUserId()))) {
			int share_id = getShareId();
			for (Share s : shareList) {
				if (String.valueOf(share_id).equals(String.valueOf(s.share_id))) {
					// Removing during the for-each works only because the loop breaks straight
					// after.
					shareList.remove(s);
					deletedShare.add(s);
					String list = gson.toJson(deletedShare);
					backIt.removeExtra("shareDeleted");
					backIt.putExtra("shareDeleted", list);
					getActivity().setResult(Activity.RESULT_OK, backIt);
					break;
				}
			}

			mAdapter.notifyDataSetChanged();
			// A fixed list left empty removes the fragment tagged LIST_FRAGMENT_TAG and pops the
			// back stack; an empty stream stays open.
			if (!isShareStream && mAdapter.getCount() == 0) {
				final Fragment fragment = this.getActivity().getSupportFragmentManager()
						.findFragmentByTag(LIST_FRAGMENT_TAG);
				if (fragment instanceof ShareListFragment) {
					final FragmentTransaction ft = this.getActivity().getSupportFragmentManager()
							.beginTransaction();
					ft.remove(fragment).commit();
					getActivity().getSupportFragmentManager().popBackStack();
				}
			}

			class ShareDeleteTask extends AsyncTask<String, Integer, String> {
				String result = null;

				@Override
				protected void onPreExecute() {
					Log.v("async task", "start share delete task async http");
				}

				@Override
				protected void onPostExecute(final String result) {
					if (result != null) {
						try {
							final JSONObject jsonData = new JSONObject(result);
							final String status = jsonData.getString("status");
							if (status.equals("success")) {
								Log.v("share delete result", status);
							} else {
								Log.v("share delete result", status);
							}
						} catch (final JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				protected String doInBackground(final String... params) {
					if (!isCancelled() && getActivity() != null) {
						final RestClient client = new RestClient(getActivity());
						client.AddUrl(params[0]);
						try {
							client.AddParam("share_id", params[1]);
							client.Execute(RequestMethod.POST);
							result = client.getResponse();
						} catch (final Exception e) {
							cancel(true);
						}
						return result;
					}
					return null;
				}
			}

			// Posts the share id to the delete URL; a failure cancels the task.
			new ShareDeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"share/delete_share?howeatoken=" + HOWEATOKEN, String.valueOf(share_id));
		}
	}

	/**
	 * Opens the system chooser with a plain-text link built from the share id picked last; nothing
	 * is sent to the server.
	 */
	public void showStreamShareDialog() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, "http://share-site.example/index.php?phid="
				+ getShareId());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent,
				getResources().getText(R.string.share_send_to)));
	}

	@Override
	public void onRefreshStarted(final View view) {
		if (!isShareStream) {
			share_id_list.clear();
			for (Share s : shareList) {
				Share_id_obj sio = new Share_id_obj();
				sio.share_id = s.share_id;
				share_id_list.add(sio);
			}
			String share_id_json = gson.toJson(share_id_list);

			new GetSpecificShareTask() {
				@Override
				protected void onPostExecute(final String result) {
					// The task clears the list once shares came back, so the reloaded shares
					// replace the old ones instead of being added after them.
					mPullToRefreshLayout.setRefreshComplete();
					super.onPostExecute(result);
					canLoad = false;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					"share/get_specific_shares?howeatoken=" + HOWEATOKEN, share_id_json);
		} else
			getOneOrMoreShareStream(shareSelectedId);
	}

	/**
	 * Posts share_id_json and, on status success with at least one share, replaces the whole list.
	 * An empty array, another status or no reply leaves the rows as they are; request errors are
	 * swallowed and give no reply.
	 */
	private class GetSpecificShareTask extends AsyncTask<String, Long, String> {
		String result = null;

		@Override
		protected void onPreExecute() {
			Log.v("async task", "update specific share task async http");
		}

		@Override
		protected void onPostExecute(final String result) {
			// The spinner hides whatever the reply, so a failed first load leaves an empty list on
			// screen.
			loadingPgb.setVisibility(View.GONE);
			if (result != null) {
				try {
					final JSONObject jsonData = new JSONObject(result);
					if (jsonData.getString("status").equals("success")) {
						Share[] s = gson.fromJson(jsonData.getString("result"), Share[].class);
						if (s.length > 0) {
							shareList.clear();
							shareList.addAll(Arrays.asList(s));
							mAdapter.setItemList(shareList);
							canLoad = false;
						}
					}
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected String doInBackground(final String... params) {
			if (!isCancelled() && getActivity() != null) {
				final RestClient client = new RestClient(getActivity());
				client.AddUrl(params[0]);
				try {
					client.AddParam("share_id_json", params[1]);
					client.Execute(RequestMethod.POST);
					result = client.getResponse();
				} catch (final Exception e) {
				}
				return result;
			}
			return null;
		}

	}

	/**
	 * Fetches one page of the stream; params are the URL, share_id_max or null, and share_count.
	 * Subclasses set replace or wrap onPostExecute to manage the footer, the refresh indicator and
	 * canLoad.
	 */
	private class InitialShare extends AsyncTask<String, Long, String> {
		String result = null;
		/**
		 * Captured in doInBackground so onPostExecute knows whether this was a first-page request;
		 * AsyncTask makes the value visible there.
		 */
		String maxId = null;
		// Set by a refresh: the shares shown are replaced only once a page came back.
		boolean replace = false;

		@Override
		protected void onPreExecute() {
			Log.v("async task", "start get task async http");
		}

		@Override
		protected void onPostExecute(final String result) {
			loadingPgb.setVisibility(View.GONE);
			if (result != null) {
				try {
					final JSONObject jsonData = new JSONObject(result);
					if (jsonData.getString("status").equals("success")) {
						String share_stream_json = jsonData.getString("result");
						Share[] s = gson.fromJson(share_stream_json, Share[].class);
						if (s.length > 0) {
							// Only a full first page is saved: 25 shares with no upper bound are
							// stored, while 12 shares, or any later page, are not.
							if (maxId == null && s.length == visibleThreshold)
								setSaveShareStream(share_stream_json);
							if (replace)
								shareList.clear();
							shareList.addAll(Arrays.asList(s));
							mAdapter.setItemList(shareList);
							// The last share of the whole list becomes the next upper bound; e.g.
							// after appending a page ending in id 310, the next request sends
							// "310".
							setMaxShareId(String.valueOf(shareList.get(shareList.size() - 1).share_id));
							// An empty page or failed reply leaves canLoad as it was, so the
							// scroll wrapper reopens paging itself.
							canLoad = true;
						}
					}
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected String doInBackground(final String... params) {
			if (!isCancelled() && getActivity() != null) {
				final RestClient client = new RestClient(getActivity());
				client.AddUrl(params[0]);
				try {
					maxId = params[1];
					if (maxId != null)
						client.AddParam("share_id_max", maxId);
					// share_count is always sent; share_id_max only when paging past a known
					// share.
					client.AddParam("share_count", params[2]);
					client.Execute(RequestMethod.POST);
					result = client.getResponse();
				} catch (final Exception e) {
				}
				return result;
			}
			return null;
		}

	}

	/**
	 * Kept as text because it goes straight into the request parameters.
	 */
	public void setMaxShareId(final String mxsid) {
		maxShareId = mxsid;
	}

	public String getMaxShareId() {
		return maxShareId;
	}

	/**
	 * Set by a row's option button before a dialog opens.
	 */
	public void setShareId(int sid) {
		shareId = sid;
	}

	public void setUserId(int uid) {
		userId = uid;
	}

	public int getShareId() {
		return shareId;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Display text of the share picked last, as built by postUtil.getInfoContent.
	 */
	public void setShareContent(String sc) {
		shareContent = sc;
	}

	public String getShareContent() {
		return shareContent;
	}
}
