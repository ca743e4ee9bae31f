package com.eh.helper;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference row with an icon, set with the inherited setIcon(Drawable).
 */
public class IconPreferenceScreen extends Preference {

	/**
	 * Only the two-argument constructor, the one used when inflating preference XML.
	 */
	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
