/*
 * Shows the notifications for the user named by the token argument as a paged list. The first page
 * comes from a JSON copy kept in shared preferences when one exists, otherwise from the
 * notification stream endpoint, and later pages load when scrolling stops near the end. Every
 * network fetch goes through GetNotificationTask, whose base onPostExecute appends the page to the
 * static notificationList, moves the maxNotificatoinId cursor to the last id and, when the list
 * was empty, rewrites the cached first page; each caller's override hides indicators or resets the
 * loadMoreNotification gate before calling it. Pull-to-refresh and a delayed refresh, run when new
 * notifications were counted, clear the list and restart from a null cursor. Tapping a row opens
 * its post and marks it read through SetNotificatioRecordnTask.
 */
package com.eh.howeather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eh.helper.PostUtil;
import com.eh.helper.RecyclingImageView;
import com.eh.helper.RestClient;
import com.eh.helper.SharedPref;
import com.eh.viewModel.Notification;
import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Must be added to a view that is a ViewGroup, since onViewCreated casts the root view to insert
 * the pull-to-refresh layout around it.
 */
public class NotificationFragment extends Fragment implements OnRefreshListener {
	
	/**
	 * Assigned in onViewCreated; every fetch callback and the delayed refresh use it to show or
	 * end the refreshing indicator, so they must not run before that.
	 */
	private PullToRefreshLayout mPullToRefreshLayout;
	
	/**
	 * Request codes passed with startActivityForResult when a notification opens its share or
	 * question post.
	 */
	private static final int SHARELISTACTIVITY_REQUEST = 2;
	private static final int QUESTIONLISTACTIVITY_REQUEST = 3;
	
	/**
	 * Count includes the loading footer. Example: 40 rows plus footer give a count of 41, so a
	 * page is requested once the last visible position reaches 16.
	 */
	private int visibleThreshold = 25; // so that the next page can be loaded before scroll to bottom
	/**
	 * Gate that keeps one load-more request in flight; it is cleared when a request starts and set
	 * again when it ends, then cleared by the base onPostExecute if the page came back empty,
	 * which stops paging until a refresh.
	 */
	private boolean loadMoreNotification = true;
	
	private NotificationAdapter nAdapter;
	/**
	 * Static, so it outlives a single fragment instance; onCreate only restores the cursor when it
	 * is already filled. The adapter renders this same list object.
	 */
	private static List<Notification> notificationList = new ArrayList<Notification>();
	private static Gson gson = new Gson(); // create Gson instance
	private PostUtil postUtil;
	private Context mContext;
	/**
	 * Paging cursor: id of the last row in notificationList, sent as notification_id_max; null
	 * means request the newest page.
	 */
	private String maxNotificatoinId;
	/**
	 * Loading footer, visible while a first page or load-more request is pending.
	 */
	private LinearLayout listFooterView = null;
	private SharedPref sp;
	private ListView mListView;
	/**
	 * "No notification" header, added only when the first fetch returns nothing and removed once a
	 * later page has rows.
	 */
	private TextView rightListHeaderView;
	private ProgressBar loadingPgb;
	
	/**
	 * Passed as the selectedMarkerList extra when a row opens its post.
	 */
	private String nf_list = null;
	private String nf_share_id = null;
	private String nf_question_id = null;
	private ImageFetcher mImageFetcher;
	
	// *** put in shared preference *** //
	private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;
	/**
	 * Thumbnail side: one seventh of the shorter screen side, e.g. 1080 by 1920 gives 1080/7 = 154
	 * after integer division.
	 */
	private int MARKER_SIZE;
	// ****************************** //
	
	// ***** SHARED PREFERENCE *******//
	private static final String HOWEATOKEN_PREF = "howeatoken_pref";
	private static final String NOTIFICATION_COUNT_PREF = "notification_count_pref";
	private String HOWEATOKEN = null;
	private static final String NOTIFICATION_PREF = "notification_list_pref";
	/**
	 * Value sent to the server to mark a notification as read.
	 */
	private static final String NOTIFICATION_IS_RECORD = "1";
	/**
	 * New-notification count from the arguments; above zero, updateCurrentNotification schedules a
	 * full refresh.
	 */
	private int notification_count = 0;
	// ***** SHARED PREFERENCE *******//
	
	/* * * IMAGE CACHE * * */
	private static final String N_IMAGE_CACHE_DIR = "notification_thumbs";
	
	/**
	 * Created with the fragment, so its delayed runnables run on the thread that created it.
	 */
	private final Handler handler = new Handler();
	
	
	// Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
    public NotificationFragment() {}

	// This method should be used instead of a constructor
	// to create a Fragment with required arguments.
	public static NotificationFragment newInstance(String howeatoken, int notification_count) {
	    // Token and count travel in the arguments bundle, so they are restored when the system
	    // recreates the fragment.
	    final NotificationFragment f = new NotificationFragment();

	    // Supply index input as an argument.
	    final Bundle args = new Bundle();
	    args.putString(HOWEATOKEN_PREF, howeatoken);
	    args.putInt(NOTIFICATION_COUNT_PREF, notification_count);
		f.setArguments(args);
	
	    return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Application context is used for preferences and toasts, so neither holds the activity.
	    mContext = getActivity().getApplicationContext();
	    postUtil = PostUtil.getInstance(mContext);
	    sp = SharedPref.newInstance();
	    
	    HOWEATOKEN = (getArguments() != null) ? getArguments().getString(HOWEATOKEN_PREF) : null;
	    notification_count = (getArguments() != null) ? getArguments().getInt(NOTIFICATION_COUNT_PREF, 0) : 0;
	
	    // Screen sizes must already be stored as integer strings; parseInt throws
	    // NumberFormatException otherwise.
	    SCREEN_WIDTH = Integer.parseInt(sp.getMyPref(mContext, "screen_width"));
	    SCREEN_HEIGHT = Integer.parseInt(sp.getMyPref(mContext, "screen_height"));
	    
	    MARKER_SIZE = (SCREEN_HEIGHT < SCREEN_WIDTH) ? SCREEN_HEIGHT/7 : SCREEN_WIDTH/7;
	    
	    // init adapter
	    nAdapter 	= new NotificationAdapter(getActivity(), 
				    				R.layout.activity_notification_row, 
				    				notificationList);
	    
	    /***** init notification list ****/
	    if (notificationList.size() == 0) {
			
			// if notification in shared preference, display it first
	    	String notification_json = sp.getMyPref(mContext, NOTIFICATION_PREF);
	    
	    	// A cached page is shown without any network request; parsing runs off the main
	    	// thread.
	    	if (notification_json != null) {
	    		new AsyncTask<String, Void, Notification[]>() {
	    			@Override
	    			protected void onPostExecute(Notification[] noti_array) {
	    				// loadingPgb and listFooterView are assigned in onCreateView, so this
	    				// callback depends on running after it.
	    				loadingPgb.setVisibility(View.GONE);
	    				listFooterView.setVisibility(View.GONE);
	    				// This class only writes the cache with a non-empty page, so the last
	    				// element read below exists.
	    				notificationList.addAll(Arrays.asList(noti_array));
			        	nAdapter.setItemList(notificationList);
	    				setMaxNotificationId(
			        			String.valueOf(notificationList.get(notificationList.size()-1).notification_id));
	    			}
	
					@Override
					protected Notification[] doInBackground(String... params) {
						// Gson maps the JSON array straight onto Notification fields by name.
						return gson.fromJson(params[0], Notification[].class);
					}
	    		}.execute(notification_json);
	    		
	    	} else {
	    		// no cached notification list
	    		
	    		/*** get notification list ***/
			    new GetNotificationTask() {
			    	@Override
			    	protected void onPostExecute(String result) {
			    		// First-page callback: hides the indicators, checks for an empty result,
			    		// then lets the base class append rows.
			    		listFooterView.setVisibility(View.GONE);
			    		loadingPgb.setVisibility(View.GONE);
			    		
			    		JSONObject jsonData;
			    		
			    		if(result != null){
			    			try {
			    			    
			    				/*** init ***/
			    			    jsonData = new JSONObject(result);
			    			    
			    			    // The response is parsed here a second time only to detect an
			    			    // empty first page; a non-success reply without a result key ends
			    			    // in the caught JSONException.
			    			    Notification[] n = gson.fromJson((jsonData.getString("result")), Notification[].class);
		    	    			// The header is added before the base onPostExecute runs; that
		    	    			// call removes headers only when the page has rows, so this header
		    	    			// stays.
		    	    			if (n.length <= 0 && notificationList.size()==0) {
		    	    				// no notification
		    	    				rightListHeaderView = new TextView(getActivity());
			    	    	    	rightListHeaderView.setPadding(0, 20, 0, 20);
			    	    	    	rightListHeaderView.setText(getResources().getString(R.string.no_notification_hint));
			    	    	    	rightListHeaderView.setTextColor(getResources().getColor(R.color.bar_black));
			    	    	    	rightListHeaderView.setTextSize(18);
			    	    	    	rightListHeaderView.setGravity(Gravity.CENTER);
			    	    	    	mListView.addHeaderView(rightListHeaderView);
		    	    			}
			    			    
			    			} catch (JsonSyntaxException e) {
			    				e.printStackTrace();
			    			} catch (JSONException e) {
			    				e.printStackTrace();
			    			}
			    		}

			    		// Appends rows, caches the page and sets the cursor.
			    		super.onPostExecute(result);
			    		
			    		mPullToRefreshLayout.setRefreshComplete();
			    		
			    	}
			    }.execute("user/get_notification_stream?howeatoken=" + HOWEATOKEN, getMaxNotificationId());
	    	}
	    } else {
	    	// Rows survived from an earlier instance, so only the cursor is restored and no
	    	// request is made; the cursor is still null on the path above, so that first request
	    	// carries no notification_id_max.
	    	setMaxNotificationId(String.valueOf(notificationList.get(notificationList.size()-1).notification_id));
	    }
	    
	    ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), N_IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
    	mImageFetcher = new ImageFetcher(getActivity(), MARKER_SIZE, MARKER_SIZE);
    	// Placeholder is shown until the remote thumbnail arrives.
    	mImageFetcher.setLoadingImage(R.drawable.photo_placeholder);
    	// The cache is registered with the activity's fragment manager, so it is tied to the
    	// hosting activity rather than to this fragment.
    	mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	    
	}

	// This is called after the fragment's view has been created.
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
	    // ** Get the view group containing the fragment content
		// ** Then create a new PullToRefreshLayout
		final ViewGroup viewGroup = (ViewGroup) view;
		// Wraps the existing root view; the list and its rows are marked pullable, and pulls call
		// onRefreshStarted on this fragment.
		mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());
		
		// ** Mark the list and its rows as pullable
		// ** Set the OnRefreshListener
		ActionBarPullToRefresh.from(getActivity()) 
			.insertLayoutInto(viewGroup)
			.theseChildrenArePullable(R.id.notification_list, R.id.notification_row)
			.listener(this)
			.setup(mPullToRefreshLayout);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated without attaching; the fragment manager adds it to the container.
		final View v = inflater.inflate(R.layout.activity_notification, container, false);
		
	    /* * * * INIT view * * * */
	    loadingPgb = (ProgressBar) v.findViewById(R.id.post_loading_pgb);
	    // Hidden at first; only the cached-page callback touches it again.
	    loadingPgb.setVisibility(View.GONE);
	    
	    mListView = (ListView) v.findViewById(R.id.notification_list);
	    
	    /***** LOADING MORE VIEW ****/
	    listFooterView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_footer_loading_view, null);
	    // addFooterView with isSelectable false keeps the footer out of item clicks; it sits after
	    // the rows, so row positions still match notificationList indexes.
	    listFooterView.setVisibility(View.VISIBLE); // set default visible due to initial get post list goes to online
	    mListView.addFooterView(listFooterView, null, false);
	    
	    // Set the adapter
	    mListView.setAdapter(nAdapter);
	    
	    // The scheduled refresh runs a second later, by which time onViewCreated has assigned
	    // mPullToRefreshLayout.
	    updateCurrentNotification();
	    // * * * * Detect Scroll * * * *
		// * * * * Load more notification list * * * *
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	    	@Override
	    	public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
	    		
	    	}

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				
				// Image decoding pauses during a fling and resumes for idle or touch scroll.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) mImageFetcher.setPauseWork(true);
				else mImageFetcher.setPauseWork(false);
				
				// Only when scrolling has stopped is the distance to the end checked, so one stop
				// starts at most one page request.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					
					// check if the end of the list is near
					if (absListView.getLastVisiblePosition() 
							>= (absListView.getCount()  - visibleThreshold)) {
						
						// A non-empty list is needed so a cursor exists; the gate stops repeated
						// idle stops from sending duplicate requests.
						if (notificationList.size() > 0 
								&& loadMoreNotification) {
							
							// Cleared before the request starts and set back only in its callback.
							loadMoreNotification = false;
							
							// Signal LOADING...
							listFooterView.setVisibility(View.VISIBLE);
							
							// load more
							new GetNotificationTask() {
					    	// The gate is set before the base call so an empty page can clear it
					    	// again and end paging.
					    	@Override
								protected void onPostExecute(String result) {
					    		listFooterView.setVisibility(View.GONE);
								loadMoreNotification = true;
								super.onPostExecute(result);
								// Ends the refresh indicator in case a pull started while this
								// page was loading.
								mPullToRefreshLayout.setRefreshComplete();
							}
							}.execute("user/get_notification_stream?howeatoken=" + HOWEATOKEN,
									getMaxNotificationId());
							
						}
						
					}
				}
			}
		});
		
		// Set OnItemClickListener so we can be notified on item clicks
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
				
				// With an empty list only the header or footer can be tapped, so nothing happens.
				if (notificationList.size() > 0) {
					
					/* * * * open notification reference post (share/questine)  * * * */
					final Notification notification = notificationList.get(position);
					
					int type = notification.notification_type;
					int nid = notification.notification_id;
					int nis_record = notification.notification_is_record;
					int post_id = notification.post_id;
					
					// Types 0 and 1 open the share list, 2 to 5 the question list; any other type
					// opens nothing but is still marked read below.
					if (type == 0 || type == 1) {
						
						// intent to shareListActivity
						nf_share_id = String.valueOf(post_id);
						Intent si = new Intent(getActivity(), ShareListActivity.class);
						si.putExtra("selectedMarkerList", nf_list);
						si.putExtra("selectedShareId", nf_share_id);
						si.putExtra("is_latest", false);
						si.putExtra("notification_id", nid);
						startActivityForResult(si, SHARELISTACTIVITY_REQUEST);
						getActivity().overridePendingTransition(R.animator.push_up_in, R.animator.none);
						// The hosting activity is finished right after launching the post screen.
						getActivity().finish();
						
					} else if (type == 2
							|| type == 3
							|| type == 4
							|| type == 5) {
						
						// intent to questionListActivity
						nf_question_id = String.valueOf(post_id);
						Intent qi = new Intent(getActivity(), QuestionListActivity.class);
						qi.putExtra("selectedMarkerList", nf_list);
						qi.putExtra("selectedQuestionId", nf_question_id);
						qi.putExtra("notification_id", nid);
						startActivityForResult(qi, QUESTIONLISTACTIVITY_REQUEST);
						getActivity().overridePendingTransition(R.animator.push_up_in, R.animator.none);
						getActivity().finish();
					}
	
					/* * * * set notification is_record = true  * * * */
					if (nis_record == 0) {
						
						// render the clicked item as visited
						final LinearLayout n_row = (LinearLayout) view.findViewById(R.id.notification_row);
						n_row.setBackgroundColor(getResources().getColor(R.color.white));
						
						// Sends the read flag and the notification id as POST parameters.
						new SetNotificatioRecordnTask() {
					    	@Override
					    	protected void onPostExecute(String result) {
					    		notification.notification_is_record = 1;
					    		super.onPostExecute(result);
					    	}
						}.execute("user/set_notification_is_record?howeatoken=" + HOWEATOKEN, 
								NOTIFICATION_IS_RECORD, String.valueOf(nid));
					}
				}
			}	
	    });
		
		
		return v;
	}//onCreateView
	
	// check if new messages comes in when enter the notificationFragment first time
	private void updateCurrentNotification() {
		
		// Runs only when the caller reported new notifications; a zero count keeps the cached or
		// restored rows as they are.
		if (notification_count > 0) {
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Shows the indicator because this refresh is not started by a pull.
					mPullToRefreshLayout.setRefreshing(true);
					
					new GetNotificationTask() {
				    	@Override
						protected void onPostExecute(String result) {
				    		loadMoreNotification = true;
				    		// Clearing before the base onPostExecute makes it treat the response
				    		// as the first page, which also rewrites the cached copy in
				    		// preferences; a failed request keeps the rows.
				    		if (result != null) notificationList.clear();
							super.onPostExecute(result);
							mPullToRefreshLayout.setRefreshComplete();
						}
					}.execute("user/get_notification_stream?howeatoken=" + HOWEATOKEN, null);
				}
			}, 1000);
			
		}
		
	}
	
	/**
	 * Called after every appended page with the id of the new last row.
	 */
	public void setMaxNotificationId(String mxnid) {
		maxNotificatoinId = mxnid;
	}
	
	public String getMaxNotificationId() {
		return maxNotificatoinId;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Lets the fetcher load images again after onPause told it to stop.
		mImageFetcher.setExitTasksEarly(false);
		// Redraws rows, e.g. read flags changed while the fragment was paused.
		nAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		
    	// Unpaused first so any waiting fetch can see the exit flag and stop.
    	mImageFetcher.setPauseWork(false);
    	mImageFetcher.setExitTasksEarly(true);
    	// Writes pending cache entries to disk before the fragment may be stopped.
    	mImageFetcher.flushCache();
    	
    	System.gc();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Releases the image cache when the fragment is destroyed.
        mImageFetcher.closeCache();
        System.gc();
    }
	
	// ==================================================================================
	// Intented to be used as a RESTfull web service client.
	private class GetNotificationTask extends AsyncTask<String, Long, String> {
		
		/**
		 * Stays null when the task is skipped or the request throws, which is what onPostExecute
		 * tests.
		 */
		String result = null;
		
		@Override
		protected void onPreExecute() {
			Log.v("async task", "start get notification async http");
		}
		
	    @Override
	    protected String doInBackground(String...strURL) {
	    	
	    	// A detached fragment has no activity for RestClient, so the task returns null without
	    	// a request.
	    	if (isCancelled() || getActivity() == null) return result;
	    	
			RestClient client = new RestClient(getActivity());
	        client.AddUrl(strURL[0]);
	        
	        /*** POST variables ***/
	        try {
	        	// The cursor is optional; the first page and refreshes pass null and omit it.
	        	if (strURL[1] != null) client.AddParam("notification_id_max", strURL[1]);
				
	            client.Execute(RestClient.RequestMethod.POST);
	            result = client.getResponse();
	            
	        } catch (Exception e) {
	            // Any failure, including the network call, leaves result null; onPostExecute still
	            // runs, so overrides that hide the footer or reset flags are not skipped.
	        }
	        
			return result;
			
	    }
	    
	    /**
	     * Shared callback: appends only when status is "success" and the page has rows. Overrides
	     * call it after their own work, so clearing the list first makes a refresh count as a
	     * first page.
	     */
	    protected void onPostExecute(String result){
	    	
	    	JSONObject jsonData;  
    		
    		if(result != null){
    			try {
    			    /*** init ***/
    			    jsonData = new JSONObject(result);
    			    String status = jsonData.getString("status");
    			    
    			    if (status.equals("success")) {
    		        	
    		        	String n_json = jsonData.getString("result");
    		    		Notification[] n = gson.fromJson(n_json, Notification[].class);
    		    		
    		    		// The only header this fragment adds is rightListHeaderView, so any header
    		    		// present is that one.
    		    		if (n.length > 0) {
    		    			/*** remove the right header view ***/
    		    	    	 if (mListView.getHeaderViewsCount() > 0) {
    		    	    		 mListView.removeHeaderView(rightListHeaderView);
    		    	    	 }
    		    	    	 
    		    	    	 // An empty list means this is the first page, so only that page is
    		    	    	 // kept as the offline copy.
    		    	    	 if (notificationList.size() == 0) {
    		    	    		 // cache the first page in shared preference
    		    	    		 sp.setMyPref(mContext, NOTIFICATION_PREF, n_json);
    		    	    	 }
    		    	    	 
    		    			 notificationList.addAll(Arrays.asList(n));
    			    		 nAdapter.setItemList(notificationList);
    			    		 // The next request continues after the last row now in the list.
    			    		 setMaxNotificationId(String.valueOf(notificationList.get(notificationList.size()-1).notification_id));
    		    			 
    		    		} else {
    		    			// An empty page ends paging until a refresh or the new-notification
    		    			// update resets the gate.
    		    			loadMoreNotification = false;
    		    		}
    			    }
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
	    }
	    
	}//GetNotificationTask
	// ==================================================================================
	
	/* * * * custom adapter * * * */
	public class NotificationAdapter extends ArrayAdapter<Notification> {
		
		/**
		 * Extra keys read by ProfileActivity to tell the user's own profile from another's.
		 */
		public static final String CURRENT_USER = "current_user";
		public static final String SELECTED_USER_ID = "selected_user_id";
		
		/**
		 * Same object as the outer static list; ArrayAdapter's count comes from the list given to
		 * its constructor, so setItemList must be handed that same list, as every caller here
		 * does.
		 */
		private List<Notification> notificationList = null;
		
		private AbsListView.LayoutParams mImageViewLayoutParams;
		private final Context mContext;
		private int layoutResourceId;
		private int longest;
		
		public NotificationAdapter(Context context, int layoutResourceId,
		        List<Notification> dataList) {
		    super(context, layoutResourceId, dataList);
		    this.mContext = context;
		    this.layoutResourceId = layoutResourceId;
		    this.notificationList = dataList;
		    
		    // Square thumbnail side, shared by every row's image view.
		    this.longest = MARKER_SIZE;
		    mImageViewLayoutParams = new AbsListView.LayoutParams(longest, longest);
		}
		
		/**
		 * Replaces the list used by getView and redraws the rows.
		 */
		public void setItemList(List<Notification> notfList) {
			this.notificationList = notfList;
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
		    View rowView = convertView;
		
		    // reuse views
		    if (rowView == null) {
		        // The adapter is built with getActivity(), so the context can be cast to Activity.
		        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		        rowView = inflater.inflate(layoutResourceId, null);
		
		        // configure view holder
		        final ViewHolder viewHolder = new ViewHolder();
		        viewHolder.notification_row = (LinearLayout) rowView.findViewById(R.id.notification_row);
		        
		        viewHolder.photo_holder = (LinearLayout) rowView.findViewById(R.id.right_row_photo_holder);
		        // Each row gets one image view, added as the first child of the photo holder;
		        // getView reads it back with getChildAt(0).
		        final ImageView imageView = new RecyclingImageView(mContext);
		        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(mImageViewLayoutParams);
		        viewHolder.photo_holder.addView(imageView);
		        
		        viewHolder.username_txt = (TextView) rowView.findViewById(R.id.right_row_username);
		        viewHolder.content_txt = (TextView) rowView.findViewById(R.id.right_row_content);
		        viewHolder.content_exp_txt = (TextView) rowView.findViewById(R.id.right_row_content_exp);
		        viewHolder.timediff_txt = (TextView) rowView.findViewById(R.id.right_row_timediff);
		        viewHolder.cut_line = rowView.findViewById(R.id.cut_line);
		        
		        rowView.setTag(viewHolder);
		    }
		    
		    // fill data
		    final ViewHolder holder = (ViewHolder) rowView.getTag();
		
		    final Notification n = notificationList.get(position);
		    
		    /* * * set background color * * */
			if (n.notification_is_record == 0) {
				// set background color as unread
				
				holder.notification_row.setBackgroundColor(((Activity)mContext).getResources().getColor(R.color.grey3));
				
			} else {
				// already visited
				holder.notification_row.setBackgroundDrawable(
						((Activity)mContext).getResources().getDrawable(R.drawable.list_item_background));
			
			}
		    
		    final ImageView imageView = (ImageView) holder.photo_holder.getChildAt(0);
		    
		    String imageUrl;
			// Without a photo the icon is looked up by name from the weather type, e.g. type 3
			// looks up weather_origin3 in drawables.
			if (n.notification_share_photo_url == null || n.notification_share_photo_url.equals("")) {
				// no photo: show the weather type icon instead
				int resId = mContext.getResources().getIdentifier("weather_origin" + String.valueOf(n.notification_share_weather_type), "drawable", mContext.getPackageName());
				imageView.setImageBitmap(postUtil.decodeSampledBitmapFromResource(mContext.getResources(), resId));
			} else {
				imageUrl = "https://photos.example/" + n.notification_share_photo_url;
				// The fetcher loads and caches the thumbnail off the main thread and sets it on
				// the view when ready.
				mImageFetcher.loadImage(imageUrl, imageView);
			}
		    
		    holder.username_txt.setText(n.sender_user_nickname.toString());
		    // The sender id is kept in the tag so the click handler reads the id of the row
		    // currently bound to this view.
		    holder.username_txt.setTag(n.user_id_sender);
		    
		    // open the sender's profile
			holder.username_txt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The profile screen opens 200 ms after the tap.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							Intent pi = new Intent((Activity)mContext, ProfileActivity.class);
							
							// A match with the current user's id opens the user's own profile.
							if (holder.username_txt.getTag().toString().equals(MainActivity.USER_ID)) {
								pi.putExtra(CURRENT_USER, true);
								pi.putExtra(SELECTED_USER_ID, MainActivity.USER_ID);
							} else {
								pi.putExtra(CURRENT_USER, false);
								pi.putExtra(SELECTED_USER_ID, holder.username_txt.getTag().toString());
							}
							
							((Activity)mContext).startActivity(pi);
							((Activity)mContext).overridePendingTransition(R.animator.push_up_in, R.animator.none);
						}
					}, 200);
				}
			});
		    
			// The explanation line is optional; null hides the separator and clears the text
			// below.
			String exp = postUtil.getNotificationExp(n.notification_type);
			String text = n.sender_user_nickname.toString() + " " + postUtil.getNotificationMsg(n.notification_type);
			
			holder.content_txt.setText(text);
			
			if (exp != null) {
				exp = mContext.getString(R.string.exp) + " " + exp;
				holder.cut_line.setVisibility(View.VISIBLE);
			} else {
				holder.cut_line.setVisibility(View.GONE);
			}
			
		    // Uses both the server's time difference and the timestamp to build the shown time.
		    holder.timediff_txt.setText(postUtil.getTimeFormat(n.notification_timediff, n.notification_time));
		    holder.content_exp_txt.setText(exp);
		
		    return rowView;
		}
		
		/**
		 * Caches the row's child views so findViewById runs only when a row is first inflated.
		 */
		class ViewHolder {
			LinearLayout notification_row;
		    LinearLayout photo_holder;
		    TextView username_txt;
		    TextView content_txt;
		    TextView content_exp_txt;
		    TextView timediff_txt;
		    View cut_line;
		}
	} // NotificationAdapter

	
	/**
	 * Marks one notification read on the server; a reply whose status is not "ok" shows its msg as
	 * a toast.
	 */
	private class SetNotificatioRecordnTask extends AsyncTask<String, Long, String> {
		
		String result = null;
		
	    @Override
	    protected String doInBackground(String...strURL) {
	    	
	    	// Skipped with a null result when cancelled or detached, so nothing is shown.
	    	if (isCancelled() || getActivity() == null) return result;
	    	
			RestClient client = new RestClient(getActivity());
	        client.AddUrl(strURL[0]);
	        
	        /*** POST variables ***/
	        try {
	        	// Parameter order matches execute: read flag, then notification id.
	        	client.AddParam("notification_is_record", strURL[1]);
	        	client.AddParam("notification_id", strURL[2]);
	        	
	            client.Execute(RestClient.RequestMethod.POST);
	            result = client.getResponse();
	            
	        } catch (Exception e) {
	        }
	        
			return result;
	    }
	    
	    protected void onPostExecute(String result){
	    	
    		if(result != null){
	            try {
	        	    
	                JSONObject jsonData = new JSONObject(result);
	                String status = jsonData.getString("status");
	                String msg = jsonData.getString("msg");
	                
			        // This endpoint reports success as "ok", unlike the stream's "success".
			        if (!status.equals("ok")) {
			        	Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			        }
	            } catch (JSONException e) {
			      e.printStackTrace();
	            }
    		}
	    }
	}
	
	
	/**
	 * A pull restarts from the newest page; the clear happens inside the callback only on a
	 * non-null result, so a failed pull keeps the rows.
	 */
	@Override
	public void onRefreshStarted(View view) {
		
		new GetNotificationTask() {
	    	@Override
			protected void onPostExecute(String result) {
	    		// Resets the gate so a list that had reached an empty page can page again.
	    		loadMoreNotification = true;
	    		// A pull-to-refresh drops all rows and reloads from the newest page, so the cached
	    		// first page is replaced as well; a failed one keeps the rows.
	    		if (result != null) notificationList.clear();
				super.onPostExecute(result);
				mPullToRefreshLayout.setRefreshComplete();
			}
		}.execute("user/get_notification_stream?howeatoken=" + HOWEATOKEN, null);
	}
	
}
