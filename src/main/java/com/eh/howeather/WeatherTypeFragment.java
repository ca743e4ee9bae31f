/*
 * Shows the weather-type thumbnails in a full-screen dialog as pages of a ViewPager with a circle
 * indicator. onCreate reads the screen size saved in SharedPref, derives thumbnail size and grid
 * dimensions, and builds the adapter with them; onCreateView opens the page holding the
 * preselected type.
 */
package com.eh.howeather;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eh.helper.SharedPref;
import com.eh.helper.WeatherFragmentAdapter;
import com.eh.helper.WeatherTypeImages;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class WeatherTypeFragment extends DialogFragment {
	private static final String WEATHER_TYPE_PREF = "weatherType";
	ViewPager mPager;
	PageIndicator mIndicator;
	WeatherFragmentAdapter mAdapter;
	private static int TYPE_SIZE=0;
	private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;
	private int mImageThumbSpacing;
	private int columns;
	private int pages;
	private Context mContext;
	private SharedPref sp;
	private String SELECTED_WEATHER_TYPE;
	private double page_size;
	
	public static WeatherTypeFragment newInstance(String weatherType) {
		WeatherTypeFragment f = new WeatherTypeFragment();
		// Supply the weather type as an argument.
		Bundle args = new Bundle();
		args.putString(WEATHER_TYPE_PREF, weatherType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);

		mContext = this.getActivity().getApplicationContext();
		sp = SharedPref.newInstance();
		SELECTED_WEATHER_TYPE = getArguments() != null ? getArguments().getString(
				WEATHER_TYPE_PREF) : null;
		// The saved screen sizes must parse as integers, otherwise Integer.parseInt throws.
		SCREEN_WIDTH = Integer.parseInt(sp.getMyPref(mContext, "screen_width"));
		SCREEN_HEIGHT = Integer.parseInt(sp.getMyPref(mContext, "screen_height"));
		// swipe width/height based on screen width/height
		TYPE_SIZE = (SCREEN_HEIGHT<SCREEN_WIDTH)? SCREEN_HEIGHT/6 : SCREEN_WIDTH/6;
		
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.weather_thumbnail_spacing);
		int orientation = getResources().getConfiguration().orientation;
		setUpGridSize(orientation);
		mAdapter = new WeatherFragmentAdapter(getChildFragmentManager(), columns, pages, TYPE_SIZE, (int)page_size);		

		// Retained so the fragment and its adapter survive configuration changes.
		setRetainInstance(true);
	}
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
		setUpGridSize(newConfig.orientation);
	 }
	 
	/**
	 * Portrait example with 720x1280, size 120, spacing 10: columns = 720/130 = 5, rows =
	 * (1280-120)/130 = 8, page_size 40, pages = ceil(thumbnails/40). Other orientations leave the
	 * values unchanged.
	 */
	private void setUpGridSize(int orientation){
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			columns = (int) (((float)SCREEN_HEIGHT) / (TYPE_SIZE+mImageThumbSpacing));
			int rows = (int) (((float)(SCREEN_WIDTH-TYPE_SIZE)) / (TYPE_SIZE+mImageThumbSpacing));
			page_size = columns*rows;
			pages = (int) Math.ceil(WeatherTypeImages.mThumbIds.length/page_size);
		}else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			columns = (int) (((float)SCREEN_WIDTH) / (TYPE_SIZE+mImageThumbSpacing));
			int rows = (int) (((float)(SCREEN_HEIGHT-TYPE_SIZE)) / (TYPE_SIZE+mImageThumbSpacing));
			page_size = columns*rows;
			pages = (int) Math.ceil(WeatherTypeImages.mThumbIds.length/page_size);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
					View v = inflater.inflate(R.layout.simple_circles, container, false);
					mPager = (ViewPager) v.findViewById(R.id.pager);
					mPager.setAdapter(mAdapter);
					CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
					mIndicator = indicator;
					indicator.setViewPager(mPager);
					if(SELECTED_WEATHER_TYPE!=null && !SELECTED_WEATHER_TYPE.isEmpty()){
						// The type number divided by page_size and truncated gives its page, e.g.
						// type 45 with page_size 40 opens page 1.
						int cur_page = (int)(Integer.parseInt(SELECTED_WEATHER_TYPE)/page_size);
						indicator.setCurrentItem(cur_page);
					}
					return v;
	}	
}
