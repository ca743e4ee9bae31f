package com.eh.helper;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view from nothing to its wrap-content height (type 0) or shrinks it away (type 1). An
 * expanded view ends at its layout height; a collapsed one ends GONE with its layout height back.
 */
public class ExpandCollapseAnimation extends Animation {
	private final View mView;
	private final int mType;
	private final int mHeight;
	private final int mLayoutHeight;

	public ExpandCollapseAnimation(View view, int durationMs, int type, Activity activity) {
		mView = view;
		mType = type;
		setDuration(durationMs);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Kept so both animations end on the layout's own height, e.g. WRAP_CONTENT, rather than a
		// fixed pixel count.
		mLayoutHeight = lp.height;
		// Measured against the screen width, as a GONE view has no size of its own.
		view.measure(View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels,
				View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Target height when expanding and start height when collapsing.
		mHeight = view.getMeasuredHeight();
		if (type == 0) {
			// Height is 0 before VISIBLE, so the view does not show at full size before the first
			// frame.
			lp.height = 0;
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The height scales linearly. With mHeight 200 at interpolatedTime 0.25, expanding gives
		// 50 and collapsing gives 150.
		if (interpolatedTime < 1f) {
			float f = (mType == 0) ? interpolatedTime : 1f - interpolatedTime;
			mView.getLayoutParams().height = (int) (mHeight * f);
		} else {
			mView.getLayoutParams().height = mLayoutHeight;
			if (mType == 1)
				mView.setVisibility(View.GONE);
		}
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		// True because the view's bounds change on every frame.
		return true;
	}
}
