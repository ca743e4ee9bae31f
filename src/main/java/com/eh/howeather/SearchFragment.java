/*
 * Shows a list of addresses that is either the saved search history or Google geocoding results
 * for typed text, and reports the picked address to the host activity. onCreate reads the
 * arguments and loads the history, stored as JSON in shared preferences. onCreateView builds the
 * list from the static items list. The host calls UpdateSearchResult with each text change;
 * nonblank text runs SearchLocationTask in the background, and its onPostExecute refills items on
 * the UI thread. onItemClick moves the picked address to the newest end of the stored history and
 * drives the host's map, so the host must be MainActivity or QuestionMapActivity.
 */
package com.eh.howeather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eh.helper.PostUtil;
import com.eh.helper.RestClient;
import com.eh.helper.SharedPref;
import com.eh.viewModel.SearchAddress;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String FROM_PAGE = "from_page";
	private static final String LOAD_HISTORY = "load_history";
	private static final String SHOW_SEARCH_BAR = "show_search_bar";	
	private static final String QUESTION_MAP = "question";	
	private static final String SEARCH_PAGE = "search";	
	private static final String SEARCH_HISTORY = "SearchHistory";
	private static final int INITIAL = 0;
	
	private ListView search_list;
	private LinearLayout search_title;
	/**
	 * Static, so shared by every instance of the fragment; onCreate clears it. The adapter is
	 * built on this same list object, so clearing either one clears both, and onItemClick indexes
	 * into it.
	 */
	private static List<SearchAddress> items = new ArrayList<SearchAddress>();
	/**
	 * Kept oldest first, the order in which it is stored; every display copies it into items
	 * reversed, so the newest entry is on top.
	 */
	private static List<SearchAddress> searchHistoryList = new ArrayList<SearchAddress>();
	SearchAddressAdapter adapter;
	private Context mContext;
	private PostUtil postUtil;
	private SharedPref sp;
	private Gson gson = new Gson();
	private Intent backIt;
	
	/**
	 * Set true once blank text has switched the list to history, and read by a search response
	 * that arrives afterwards.
	 */
	boolean showHistory = false;
	
	private String FROM = null;	
	private String SHOW_BAR = null;
	private String HISTORY_LOADED = null;
	private int maxSearchCount = 15;
	/**
	 * Chooses the row icon for all rows at once: a search icon while showing results, a place icon
	 * while showing history.
	 */
	private boolean is_searching = false;
	/**
	 * Create a new instance of SearchFragment with the given page, search bar and history arguments.
	 */
	public static SearchFragment newInstance(String from, String show_bar, String load_history) {
		SearchFragment f = new SearchFragment();

		Bundle args = new Bundle();
		args.putString(FROM_PAGE, from);
		args.putString(SHOW_SEARCH_BAR, show_bar);
		args.putString(LOAD_HISTORY, load_history);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = SharedPref.newInstance();
		mContext = getActivity().getApplicationContext();
		postUtil = PostUtil.getInstance(mContext);
		items.clear();
		searchHistoryList.clear();
		String searchHistory = sp.getMyPref(getActivity(), SEARCH_HISTORY);
		FROM = getArguments() != null ? getArguments().getString(FROM_PAGE) : null;
		SHOW_BAR = getArguments() != null ? getArguments().getString(SHOW_SEARCH_BAR) : null;
		HISTORY_LOADED = getArguments() != null ? getArguments().getString(LOAD_HISTORY) : null;
		
		// Boolean.valueOf(null) is false, so history is loaded only when the argument is "true"
		// (in any case) and a stored value exists; otherwise the list starts in search mode.
		if (Boolean.valueOf(HISTORY_LOADED) && searchHistory!=null){	
			is_searching = false;
			Type entityType = new TypeToken<ArrayList<SearchAddress>>(){}.getType();
			searchHistoryList = gson.fromJson(searchHistory, entityType);
			// The oldest entries are dropped, so a stored list of 17 is shown as 15 entries.
			while (searchHistoryList.size() > maxSearchCount) {
				searchHistoryList.remove(0);
			}
		} else {
			is_searching = true;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.activity_search, container, false);
		if (getActivity() != null) {
			v.setOnTouchListener(new View.OnTouchListener() { // consume all touch events on this view
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

			//Set ListView
			search_list = (ListView) v.findViewById(R.id.search_list);  
			LinearLayout search_history_bar = (LinearLayout)v.findViewById(R.id.search_history_bar);
			search_title = (LinearLayout) v.findViewById(R.id.search_title);
			ImageButton abs_back_btn = (ImageButton) v.findViewById(R.id.abs_back_btn);
			
			// A map-question origin shows the title; a search-page origin hides it, since
			// showSearchTitle always hides it there.
			if (FROM != null) {
				if (FROM.equals(QUESTION_MAP)) {
					showSearchTitle(true);
				} else if (FROM.equals(SEARCH_PAGE)){
					showSearchTitle(false);
				}
			}
			if (SHOW_BAR != null) {
				if (Boolean.valueOf(SHOW_BAR)) {
					search_history_bar.setVisibility(View.VISIBLE);
				} else {
					search_history_bar.setVisibility(View.GONE);
				}
			}
			
			abs_back_btn.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					// Only a search-page origin reacts; it asks MainActivity to return its left
					// menu to INITIAL.
					if (FROM.equals(SEARCH_PAGE)) {
						((MainActivity)getActivity()).switchLeftMenu(INITIAL);
					}
				}
			});

			// Stored history [A, B, C] is shown as C, B, A.
			items.addAll(searchHistoryList);
			Collections.reverse(items);
			
			if (items.size()>0) {
				showSearchTitle(true);
			} else {
				items.clear();
				showSearchTitle(false);
			}
			
			adapter = new SearchAddressAdapter(getActivity(), R.layout.activity_search_row, items);
			
			search_list.setAdapter(adapter);
			search_list.setOnItemClickListener(this);

			search_list.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
					// Any scroll state change hides the soft keyboard in whichever of the two host
					// activities is attached.
					if (getActivity()!= null && getActivity() instanceof MainActivity) {
						((MainActivity) getActivity()).hideSearchKeyboard();
					} else if (getActivity() != null && getActivity() instanceof QuestionMapActivity) {
						((QuestionMapActivity) getActivity()).hideSearchKeyboard();
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		}
		return v;
	}
	/**
	 * true shows the title except on the search page, where it stays hidden; false always hides
	 * it.
	 */
	private void showSearchTitle(boolean bool){
		if (bool){
			if (FROM.equals(SEARCH_PAGE)) {
				search_title.setVisibility(View.GONE);
			} else {
				search_title.setVisibility(View.VISIBLE);	
			}
		}else{
			search_title.setVisibility(View.GONE);
		}
	}
	public class SearchAddressAdapter extends ArrayAdapter<SearchAddress> {
		int layoutResourceId;    
		private Context mContext;
		List<SearchAddress> dataList = null;
		DisplayMetrics dm;
		
		public SearchAddressAdapter(Context context, int layoutResourceId, List<SearchAddress> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.mContext = context;
			this.dataList = data;
			dm = getResources().getDisplayMetrics();

		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			if (row == null) {
				// Needs an Activity context; onCreateView passes getActivity().
				LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new ViewHolder();
				holder.txtTitle = (TextView) row.findViewById(R.id.search_address);		
				holder.search_row_icon = (ImageView) row.findViewById(R.id.search_row_icon);
				row.setTag(holder);
				
			} else {
				holder = (ViewHolder) row.getTag();
			}
			
			SearchAddress aearchAddress = dataList.get(position);
			holder.txtTitle.setText(aearchAddress.address);
			if (is_searching) {
				holder.search_row_icon.setImageResource(R.drawable.action_search_light);
			} else {
				holder.search_row_icon.setImageResource(R.drawable.ic_action_place);
			}
			return row;
		}
		
		class ViewHolder {
			TextView txtTitle;
			ImageView search_row_icon;
		}    
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		SearchAddress sa;
		
		// ListView positions count header views, so with one header the first address is at
		// position 1 and is read from items index 0.
		if (search_list.getHeaderViewsCount() > 0) {
			sa = items.get(position - 1);
		} else {
			sa = items.get(position);
		}
		// History is re-read from preferences and every entry with the same address is removed
		// before the pick is appended. For example stored [A, B, C] with A picked becomes [B, C,
		// A]. With no stored value the in-memory list from onCreate is used.
		String searchHistory = sp.getMyPref(getActivity(), SEARCH_HISTORY);
		if(searchHistory!=null){
			Type entityType = new TypeToken<ArrayList<SearchAddress>>(){}.getType();
			searchHistoryList = gson.fromJson(searchHistory, entityType);
			for (Iterator<SearchAddress> it = searchHistoryList.iterator(); it.hasNext();){
				SearchAddress sa_ = it.next();
				if (sa_.address.equals(sa.address)) {		
					it.remove();
				}
			}
		}
		searchHistoryList.add(sa);
		// Appending past the cap drops the oldest entry, so 15 entries plus a new pick stays at
		// 15.
		while (searchHistoryList.size() > maxSearchCount)
			searchHistoryList.remove(0);
		
		String json = gson.toJson(searchHistoryList);
		sp.setMyPref(getActivity(), SEARCH_HISTORY, json);
		// A map-question origin removes this fragment with a slide-down animation and moves the
		// camera. A search-page origin stores "lat;lng" (for example 25.03 and 121.56 give
		// "25.03;121.56"), closes the drawer and moves the map.
		if (FROM != null) {
			if (FROM.equals(QUESTION_MAP)) {
				getActivity().getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.none2, R.animator.push_down_out) // hide 
				.remove(this).commit();
				((QuestionMapActivity)getActivity()).moveCameraToLocation(sa.lat,sa.lng);
			} else if (FROM.equals(SEARCH_PAGE)) {
				if (backIt == null) {
					backIt = new Intent();
				} 
				String location = String.valueOf(sa.lat)+ ";" +String.valueOf(sa.lng);		
				backIt.putExtra("searchAddressSelected", location);
				((MainActivity)getActivity()).closeLeftDrawer();
				((MainActivity)getActivity()).moveMapToLocation(sa.lat,sa.lng);
			}

		}
		
		
	}  

	/**
	 * Nonblank text starts an asynchronous geocode lookup; blank or whitespace-only text shows the
	 * history at once.
	 */
	public void UpdateSearchResult(String text) {
		if (text.trim().isEmpty()== false){
			showHistory = false;
			new SearchLocationTask() {
				@Override
				protected void onPostExecute(String result) {
					if (result != null) {
						try {
							JSONObject jsonData = new JSONObject(result);
							// Any status other than "OK" leaves the current list unchanged.
							if (jsonData.get("status").equals("OK")) {							
								if (FROM.equals(QUESTION_MAP)) {
									is_searching = true;	
								} 
								showSearchTitle(false);
								JSONArray results = (JSONArray)jsonData.get("results");
								if (results.length() == 0) {
									if (items.size() > 0) {
										items.clear();
										adapter.clear();
									} 	

									adapter.notifyDataSetChanged();
								} else {
									// Old rows are cleared before the new results are added, so
									// rows from an earlier query never remain.
									if (items.size() > 0) {
										items.clear();
										adapter.clear();
										adapter.notifyDataSetChanged();
									}
									// If blank text arrived while this request was in flight, the
									// history is shown again instead of these now stale results.
									if (showHistory == false) {
										for (int i = 0; i < results.length(); i++) {								
											String address = results.getJSONObject(i).getString("formatted_address").toString(); 
											JSONObject location = results.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");				

											SearchAddress sa = new SearchAddress();
											// Coordinates are read as strings and parsed to
											// double.
											sa.lat = Double.valueOf(location.getString("lat"));
											sa.lng = Double.valueOf(location.getString("lng"));
											sa.address = address;

											items.add(sa);														
										}

										adapter.notifyDataSetChanged();
									} else {
										if (FROM.equals(QUESTION_MAP)) {
											is_searching = false;
										} 
										showHistory = true;		
										items.clear();
										adapter.clear();
										items.addAll(searchHistoryList);
										Collections.reverse(items);
										showSearchTitle(true);
										adapter.notifyDataSetChanged();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}	 	
				};
			}.execute(postUtil.swapGoogleapisParameter(String.format("https://maps.googleapis.com/maps/api/geocode/json?address=%1$s&sensor=false&language=default", encodeQueryValue(text))));
		} else {
			showHistory = true;
			items.clear();
			adapter.clear();
			// History is shown only when it was loaded in onCreate; otherwise the list stays empty
			// and the title is hidden.
			if (Boolean.valueOf(HISTORY_LOADED)){
				items.addAll(searchHistoryList);
				Collections.reverse(items);
			}
			if (items.size()>0) {
				showSearchTitle(true);
				if (FROM.equals(QUESTION_MAP)) {
					is_searching = false;
				} 
			}else {
				showSearchTitle(false);
			}
			adapter.notifyDataSetChanged();
		}
	}	

	/**
	 * The Java platform must support UTF-8, so the wrapped exception is not expected to occur.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the GET off the UI thread and returns the response body, or null when the fragment is
	 * detached or the task was cancelled. A failed request calls cancel(true), so AsyncTask skips
	 * onPostExecute and the list stays as it was.
	 */
	private class SearchLocationTask extends AsyncTask<String,Integer,String>{

		String result = null;

		@Override
		protected void onPreExecute() {
			Log.v("Fetch Google Location", "start send gecoder task async http");
		}

		@Override
		protected String doInBackground(String... params) {
			// getActivity() is checked because RestClient needs the Activity, which may be gone by
			// the time the task runs.
			if(isCancelled() || getActivity() == null)
				return null;
			RestClient client = new RestClient(getActivity());
			client.AddUrl(params[0]);
			try {
				client.Execute(RestClient.RequestMethod.GET);
				result = client.getResponse();
			} catch (Exception e) {
				cancel(true);
			}

			return result;
		}
	}
}
