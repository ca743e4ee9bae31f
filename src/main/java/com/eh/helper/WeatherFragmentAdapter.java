/*
 * Supplies page fragments for a view pager. Each page is built from the same column, size and
 * page-size values plus its own position. Titles are the position as a string, and no page has an
 * icon.
 */
package com.eh.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.eh.howeather.WeatehrPageFragment;
import com.viewpagerindicator.IconPagerAdapter;

public class WeatherFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

	private int mCount;
	private int mColumn;
	private int mSize;
	private int pageSize;

	public WeatherFragmentAdapter(FragmentManager fm, int Columns, int Pages, int Size, int Page_Size) {
		super(fm);
		mCount = Pages;
		mColumn = Columns;
		mSize = Size;
		pageSize = Page_Size;
	}

	@Override
	public Fragment getItem(int position) {
		return WeatehrPageFragment.newInstance(mColumn, mSize, pageSize, position);
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return String.valueOf(position);
	}

	public void setCount(int count) {
		// Counts outside 1 to 10 are ignored; for example, setCount(12) keeps the old count and
		// does not refresh the pager.
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getIconResId(int index) {
		return 0;
	}

}
