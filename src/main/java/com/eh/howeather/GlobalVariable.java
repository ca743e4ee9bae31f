/*
 * Application-wide state shared across screens: selected marker shares, action bar height and
 * current location.
 */
package com.eh.howeather;

import android.app.Application;

import com.eh.viewModel.Share;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class GlobalVariable extends Application{
	public List<Share> selectedMarkerData;
	public int ACTIONBAR_HEIGHT;
	public LatLng CURRENT_LATLNG;
}
