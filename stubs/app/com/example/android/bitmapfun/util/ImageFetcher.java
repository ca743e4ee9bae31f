package com.example.android.bitmapfun.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

/**
 * Small working replacement for the image fetcher of the "displaying bitmaps" sample, which no
 * registry serves. loadImage() shows the loading image, downloads the URL off the UI thread,
 * decodes it scaled down (by powers of two) to about the fetcher's size, keeps it in the memory
 * cache, and sets it on the ImageView if that view still waits for the URL. While work is paused
 * downloads wait; once tasks must exit early they skip their work.
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";

	private final int mImageWidth;
	private final int mImageHeight;
	private int mLoadingImage;
	private ImageCache mImageCache;
	/** The URL each view waits for; touched on the UI thread only. */
	private final Map<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();
	private final Object mPauseLock = new Object();
	private volatile boolean mPauseWork;
	private volatile boolean mExitTasksEarly;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	public void loadImage(Object data, final ImageView imageView) {
		// Null data becomes the URL "null", whose fetch fails and leaves the loading image; the
		// sample returns at once on null.
		final String url = String.valueOf(data);
		final ImageCache cache = mImageCache;
		Bitmap cached = cache == null ? null : cache.get(url);
		if (cached != null) {
			mWanted.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}
		mWanted.put(imageView, url);
		imageView.setImageResource(mLoadingImage);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				synchronized (mPauseLock) {
					while (mPauseWork && !mExitTasksEarly) {
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				if (mExitTasksEarly) return null;
				Bitmap bitmap = fetch(url);
				if (bitmap != null && cache != null) cache.put(url, bitmap);
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null && !mExitTasksEarly && url.equals(mWanted.get(imageView))) {
					mWanted.remove(imageView);
					imageView.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private Bitmap fetch(String url) {
		try {
			InputStream in = new URL(url).openConnection().getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
			in.close();
			byte[] bytes = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) > mImageWidth
					&& options.outHeight / (options.inSampleSize * 2) > mImageHeight)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		} catch (IOException e) {
			Log.w(TAG, "fetching " + url + " failed: " + e);
			return null;
		}
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseLock) {
			mPauseWork = pauseWork;
			mPauseLock.notifyAll();
		}
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		synchronized (mPauseLock) {
			mExitTasksEarly = exitTasksEarly;
			mPauseLock.notifyAll();
		}
	}

	/** The cache lives in memory only, so there is nothing to write out. */
	public void flushCache() {
	}

	/** Lets go of the cache; it stays with its retained fragment for a recreated screen. */
	public void closeCache() {
		mImageCache = null;
	}
}
