/*
 * A lazily created single instance that reads and writes strings and string sets by name in one
 * private preferences file. Every method takes a Context because the file is opened from it on
 * each call, and no state is held apart from the instance itself.
 */
package com.eh.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

public class SharedPref {
	static private SharedPref mInstance = null;

	private SharedPref() {
	}

	static public SharedPref newInstance() {
		if (mInstance == null) {
			mInstance = new SharedPref();
		}
		return mInstance;
	}
	
	private static SharedPreferences getPrefs(Context c)
    {
        return c.getSharedPreferences("userPrefs", Activity.MODE_PRIVATE);
    }

    public String getMyPref(Context c, String prefName)
    {
		// Returns null when nothing is stored under the name, which AuthActivity uses to detect
		// missing settings and fill in defaults.
		return getPrefs(c).getString(prefName, null);
    }

    public void setMyPref(Context c, String prefName, String prefVal)
    {
        getPrefs(c).edit().putString(prefName, prefVal).apply();
    }
    
    @SuppressLint("NewApi")
	public void setMySetPref(Context c, String prefName, LinkedHashSet<String> prefValSet) {
		getPrefs(c).edit().putStringSet(prefName, prefValSet).apply();
	}
    
    @SuppressLint("InlinedApi")
	public void clearMyPref(Context mContext) {
		// commit writes synchronously, unlike apply in the setters, so the cleared state is on
		// disk when this returns.
		getPrefs(mContext).edit().clear().commit();
	}
    
    @SuppressLint("InlinedApi")
	public Set<String> getMySetPref(Context c, String prefName) {
    	return getPrefs(c).getStringSet(prefName, null);
	}
}
