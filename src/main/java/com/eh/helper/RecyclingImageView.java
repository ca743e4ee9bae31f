package com.eh.helper;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView for list rows that lets go of its image when it leaves the window, so the bitmap can
 * be freed.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared first, so the bitmap is released while detaching. The row must set its image
		// again when reattached.
		setImageDrawable(null);
		super.onDetachedFromWindow();
	}
}
