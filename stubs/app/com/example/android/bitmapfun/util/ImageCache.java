package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

/**
 * Small working replacement for the image cache of the "displaying bitmaps" sample, which no
 * registry serves. It is a memory cache only: bitmaps keyed by URL in an LruCache sized as a
 * share of the app's memory, kept across configuration changes in a retained fragment (one per
 * cache name). Nothing goes to disk.
 */
public class ImageCache {

	private final LruCache<String, Bitmap> mMemoryCache;

	private ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.mMemCacheSizeKb) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/** The cache kept for these params in the FragmentManager, made on first use. */
	static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		String tag = "ImageCache:" + params.mName;
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = new RetainFragment();
			fragmentManager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
		}
		if (fragment.mCache == null) fragment.mCache = new ImageCache(params);
		return fragment.mCache;
	}

	Bitmap get(String url) {
		return mMemoryCache.get(url);
	}

	void put(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	public static class ImageCacheParams {
		final String mName;
		int mMemCacheSizeKb = 5 * 1024;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			mName = diskCacheDirectoryName;
		}

		/** Sizes the memory cache as this share (0.01 to 0.8) of the app's maximum memory. */
		public void setMemCacheSizePercent(float percent) {
			// No range check here, unlike the sample, which throws IllegalArgumentException
			// outside 0.01 to 0.8.
			mMemCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/** Holds a cache across configuration changes of its activity. */
	public static class RetainFragment extends Fragment {
		ImageCache mCache;

		public RetainFragment() {
			setRetainInstance(true);
		}
	}
}
