/*
 * Shows the app's left drawer, which holds a search box, the most recent searched addresses and a
 * map-settings button. Search history is read from shared preferences as JSON into a static list
 * in onCreate, before onCreateView builds history rows from it. The list is kept oldest first, so
 * rows are read from its end, newest first. Tapping a row moves that address to the end of the
 * list, saves the list back as JSON and moves the map there. Text typed in the box is handed to a
 * SearchFragment that this class adds, under a tag, to the result container.
 */
package com.eh.howeather;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eh.helper.SharedPref;
import com.eh.viewModel.SearchAddress;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NavigationDrawerFragment extends Fragment
{
	// load_history
	private static final String LOAD_HISTORY = "false";
	// preference key for the search history
	private static final String SEARCH_HISTORY = "SearchHistory";
	// home page search tag
	private static final String SEARCH_TAG = "SearchFragment";
	
	/**
	 * Passed with LOAD_HISTORY and SHOW_SEARCH_BAR as the three arguments to
	 * SearchFragment.newInstance, in both places the search fragment is created.
	 */
	private static final String SEARCH_PAGE = "search";
	
	private static final String SHOW_SEARCH_BAR = "false";
	
	private static final int INITIAL = 0;
	/**
	 * Passed to MainActivity.switchLeftMenu when "View all" is clicked.
	 */
	private static final int SEARCH = 1;
	
	/**
	 * Static, so it is shared by every instance and outlives any one of them;
	 * refreshSearchHistoryData replaces it whole with a freshly parsed list.
	 */
	private static List<SearchAddress> searchHistoryList = new ArrayList<SearchAddress>();
	
	private SharedPref sp;
	private Gson gson = new Gson();
	private Context mContext;
	private LinearLayout search_result_container;
	private LinearLayout search_history_partial;
	private InputMethodManager imm;
	
	private EditText searchEtxt;
	/**
	 * Set only by refreshSearchHistoryData; the row loop treats it as the list's length.
	 */
	private int history_size = 0;
	private LinearLayout view_all_layout;
	/**
	 * How many of the newest entries get a row; more entries than this reveal view_all_layout.
	 */
	private int visibleCount = 3;
	
	/**
	 * Stays null until a click or keystroke creates or finds the fragment under SEARCH_TAG.
	 */
	private SearchFragment searchFragment = null;
	private FragmentManager supportFragmentManager = null;
	
	public static NavigationDrawerFragment newInstance()
	{
		NavigationDrawerFragment f = new NavigationDrawerFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		sp = SharedPref.newInstance();
		mContext = getActivity().getApplicationContext();
		
		// Loaded here so the list is filled before onCreateView builds rows; a null preference
		// leaves the previous static list in place.
		String searchHistory = sp.getMyPref(getActivity(), SEARCH_HISTORY);
		refreshSearchHistoryData(searchHistory);
		
		supportFragmentManager = getActivity().getSupportFragmentManager();
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.navigation_drawer_left, container, false);
		// When detached, the bare layout is returned with no fields set and no listeners wired.
		if (getActivity() == null) return v;
		
		// consume all touches on the drawer
		v.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				return true;
			}
		});
		
		searchEtxt = (EditText) v.findViewById(R.id.search_edtxt);
		final ImageView search_icon = (ImageView) v.findViewById(R.id.search_icon);
		final ImageButton searchClear = (ImageButton) v.findViewById(R.id.search_clear);
		
		searchEtxt.clearFocus();
		
		search_history_partial = (LinearLayout) v.findViewById(R.id.search_history_partial);
		search_result_container = (LinearLayout) v.findViewById(R.id.search_result_container);
		view_all_layout = (LinearLayout) v.findViewById(R.id.view_all_layout);
		
		// Needs search_history_partial and view_all_layout, so it must come after they are looked
		// up.
		refreshSearchHistoryView();
		
		view_all_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) getActivity()).switchLeftMenu(SEARCH);
			}
		});
		
		LinearLayout mapSettingBtn = (LinearLayout) v.findViewById(R.id.map_setting_btn);
		
		// hide search list initially
		hideSearchList();
		searchClear.setVisibility(View.GONE);
		search_icon.setVisibility(View.VISIBLE);
		
		searchEtxt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// If no fragment is tagged yet, one is added but the container stays hidden until
				// typing; otherwise results are reshown only when text is present.
				Fragment f = supportFragmentManager.findFragmentByTag(SEARCH_TAG);
				if(f == null){
					searchFragment = SearchFragment.newInstance(SEARCH_PAGE, LOAD_HISTORY, SHOW_SEARCH_BAR);
					FragmentTransaction ft = supportFragmentManager.beginTransaction();
					ft.add(R.id.search_result_container, searchFragment, SEARCH_TAG);
					ft.commit();
					hideSearchList();
				}
				else
				{
					if(searchEtxt.length() > 0){
						showSearchList();
					}
				}
			}
		});
		
		searchEtxt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				if (s.length() > 0)
				{
					searchClear.setVisibility(View.VISIBLE);
					search_icon.setVisibility(View.GONE);
				}
				else
				{
					searchClear.setVisibility(View.GONE);
					search_icon.setVisibility(View.VISIBLE);
					search_result_container.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Runs before every edit, so the first keystroke after a clear shows the container
				// again; when an edit empties the box, afterTextChanged hides it once more.
				if (search_result_container.getVisibility() == View.GONE)
				{
					search_result_container.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count)
			{
				if (searchFragment != null)
				{
					if (text != null)
					{
						searchFragment.UpdateSearchResult(text.toString());
					}
				}
				else // create the search fragment if missing
				{
					// After a recreate the restored one under the tag is taken instead, unless its
					// list was left in the container of a drawer since replaced ("View all").
					searchFragment = (SearchFragment) supportFragmentManager.findFragmentByTag(SEARCH_TAG);
					if (searchFragment != null && (searchFragment.getView() == null
							|| searchFragment.getView().getParent() == search_result_container)) return;
					// The keystroke that creates or takes the fragment is not passed to it. Only
					// later changes reach UpdateSearchResult.
					searchFragment = SearchFragment.newInstance(SEARCH_PAGE, LOAD_HISTORY, SHOW_SEARCH_BAR);
					FragmentTransaction ft = supportFragmentManager.beginTransaction();
					ft.add(R.id.search_result_container, searchFragment, SEARCH_TAG);
					ft.commit();
				}
			}
		});
		
		searchClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// setText("") fires the TextWatcher, which also swaps the icons, hides the
				// container and, if the fragment exists, passes it the empty text.
				searchEtxt.setText("");
				searchClear.setVisibility(View.GONE);
				search_icon.setVisibility(View.VISIBLE);
				search_result_container.setVisibility(View.GONE);
			}
		});
		
		mapSettingBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) getActivity()).closeLeftDrawer();
				((MainActivity) getActivity()).showMapSetting();
			}
		});
		
		return v;
	}
	
	public void hideSearchKeyboard()
	{
		// searchEtxt is set only in onCreateView, so this needs the view to have been built.
		imm.hideSoftInputFromWindow(searchEtxt.getWindowToken(), 0);
	}
	
	public void hideSearchList()
	{
		search_result_container.setVisibility(View.GONE);
	}
	
	public void showSearchList()
	{
		search_result_container.setVisibility(View.VISIBLE);
	}
	
	public boolean getSearchListVisible()
	{
		// Only VISIBLE counts, so an INVISIBLE container reads as hidden.
		return search_result_container.getVisibility() == View.VISIBLE;
	}
	
	public void refreshSearchHistoryData(String searchHistory)
	{
		// With null input, both the list and history_size keep their previous values.
		if (searchHistory == null) return;
		
		// The anonymous TypeToken subclass keeps the generic type ArrayList<SearchAddress>, which
		// erasure would otherwise lose, so Gson builds SearchAddress objects.
		Type entityType = new TypeToken<ArrayList<SearchAddress>>() {
		}.getType();
		searchHistoryList = gson.fromJson(searchHistory, entityType);
		history_size = searchHistoryList.size();
	}
	
	public void refreshSearchHistoryView()
	{
		if (getActivity() == null) return;
		
		// Clears the old rows so that repeated calls do not stack duplicates.
		search_history_partial.removeAllViews();
		// Walks back from the end of the list. With history_size 5, indices 4, 3 and 2 are shown.
		// With history_size 2, indices 1 and 0 are shown, then index -1 breaks the loop.
		for (int i = 1; i <= visibleCount; i++)
		{
			final int index = history_size - i;
			if (index < 0) break;
			
			final SearchAddress s = searchHistoryList.get(index);
			
			// With a null parent, the row root's layout params from XML are not applied.
			View ct_content_v = getActivity().getLayoutInflater().inflate(R.layout.activity_search_row, null);
			TextView search_address = (TextView) ct_content_v.findViewById(R.id.search_address);
			search_address.setText(s.address);
			
			ct_content_v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Drops every entry with this address, duplicates included, then appends the
					// tapped one so it becomes the newest. The rows on screen and history_size are
					// not rebuilt here.
					for(Iterator<SearchAddress> it = searchHistoryList.iterator(); it.hasNext(); ) {
					    SearchAddress sa_ = it.next();
					    
					    if(sa_.address.equals(s.address))
					    	it.remove();
					}
					
					searchHistoryList.add(s);
					String json = gson.toJson(searchHistoryList);
					sp.setMyPref(getActivity(), SEARCH_HISTORY, json);
					((MainActivity) getActivity()).moveMapToLocation(s.lat, s.lng);
				}
			});
			search_history_partial.addView(ct_content_v);
		}
		
		// For example, 4 entries exceed the 3 rows shown, so "View all" appears.
		if (history_size > visibleCount)
			view_all_layout.setVisibility(View.VISIBLE);
		else
			view_all_layout.setVisibility(View.GONE);
	}
}
