package com.eh.viewModel;

/**
 * One geocoded search result; the search history keeps a list of these as JSON.
 */
public class SearchAddress {
	/**
	 * The text shown for the result. lat and lng are its coordinates.
	 */
	public String address;
	public double lat;
	public double lng;
}
