/*
 * Inflates the photo layout straight into the host container instead of hosting a fragment.
 * ImageFetcher then loads the extra's URL into it, with the screen size as its target size.
 */
package com.eh.howeather;

import android.os.Bundle;
import android.widget.ImageView;

import com.example.android.bitmapfun.util.ImageFetcher;

/**
 * Shows the photo at the "extra_image" URL full size.
 */
public class ShareDetailActivity extends HostActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.photo_detail_name);
		showAbsRightBtn(false);
		getLayoutInflater().inflate(R.layout.activity_share_detail, activity_host);
		new ImageFetcher(this, SCREEN_WIDTH, SCREEN_HEIGHT).loadImage(
				getIntent().getStringExtra("extra_image"),
				(ImageView) findViewById(R.id.detail_image));
	}
}
