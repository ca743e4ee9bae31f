/*
 * Maps each weather type number to its drawable id by array position; for example, type 2 gives
 * weather_origin2.
 */
package com.eh.helper;

import com.eh.howeather.R;

/**
 * Weather type pictures, indexed by Share.share_weather_type (0 to 6).
 */
public class WeatherTypeImages {
	public static final int[] mThumbIds = { R.drawable.weather_origin0, R.drawable.weather_origin1,
			R.drawable.weather_origin2, R.drawable.weather_origin3, R.drawable.weather_origin4,
			R.drawable.weather_origin5, R.drawable.weather_origin6 };
}
