package com.eh.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's media store, which Robolectric lacks. Android hands a file:// camera
 * output of an app that targets an old SDK to MediaStore.scanFile; this answers with a content
 * Uri and keeps which file each Uri names, so the host's camera can write the photo there.
 */
public class MediaStoreStandIn extends ContentProvider {
	public static final Map<Uri, String> files = new HashMap<Uri, String>();

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
		files.put(uri, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, uri);
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stores nothing and gives null, where the real media store returns the new row's Uri.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
