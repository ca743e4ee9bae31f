package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Plain stand-in for the Google Maps renderer's marker image: it holds the bitmap.
 */
public final class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Google Maps' descriptor has no getBitmap and gives no access to its image.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
