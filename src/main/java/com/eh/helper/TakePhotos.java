package com.eh.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.eh.howeather.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Camera photo files: one singleton remembers the file made for the last capture, so the photo can
 * be shown when the camera returns.
 */
public class TakePhotos {
	private static TakePhotos mInstance = null;

	private Context mContext;
	private final AlbumStorageDirFactory mAlbumStorageDirFactory = new PublicAlbumDirFactory();
	private String mCurrentPhotoPath = null;

	private TakePhotos() {
	}

	public static TakePhotos getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TakePhotos();
		}
		// The context is replaced on every call. mCurrentPhotoPath is kept between calls only
		// while the process lives.
		mInstance.mContext = context;
		return mInstance;
	}

	/**
	 * An empty "IMG_<time>_*.jpg" in the album named after the app.
	 */
	@SuppressLint("SimpleDateFormat")
	public File setUpPhotoFile() throws IOException {
		File albumDir = mAlbumStorageDirFactory.getAlbumStorageDir(mContext.getString(R.string.app_name));
		albumDir.mkdirs();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// createTempFile adds a unique part before ".jpg", so two photos taken in the same second
		// do not clash.
		File f = File.createTempFile("IMG_" + timeStamp + "_", ".jpg", albumDir);
		// Kept for handleBigCameraPhoto once the camera returns.
		mCurrentPhotoPath = f.getAbsolutePath();
		return f;
	}

	/**
	 * Shows the last captured photo, sampled down to about targetSize px, in view (if any).
	 */
	public void handleBigCameraPhoto(int targetSize, ImageView view) {
		if (view == null)
			return;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the size, with no pixels allocated.
		BitmapFactory.decodeFile(mCurrentPhotoPath, options);
		// Sampled by the short side. 3000x2000 with targetSize 500 gives 4, decoding 750x500.
		// targetSize must be above 0.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / targetSize);
		options.inJustDecodeBounds = false;
		view.setImageBitmap(BitmapFactory.decodeFile(mCurrentPhotoPath, options));
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds the file to the gallery.
	 */
	public void scanPhoto(String path) {
		// Asks the media scanner to add the file to the gallery.
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}
}
