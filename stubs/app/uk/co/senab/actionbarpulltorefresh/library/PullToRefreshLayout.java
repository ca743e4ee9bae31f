package uk.co.senab.actionbarpulltorefresh.library;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Small working replacement for the pull-to-refresh layout. A touch that goes down on a pullable
 * child scrolled to its top and is dragged down by more than PULL_DISTANCE_DP before it is lifted
 * starts a refresh: an indeterminate progress bar shows along the top and the listener gets the
 * pulled view. setRefreshComplete() hides the bar again.
 */
public class PullToRefreshLayout extends FrameLayout {

	private static final int PULL_DISTANCE_DP = 64;

	private final ProgressBar mProgress;
	private final int mTouchSlop;
	private final int mPullDistance;
	private int[] mPullableIds = {};
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	/** The pullable view the current touch went down on, and whether it is being pulled. */
	private View mTouchedView;
	private boolean mPulling;
	private float mDownY;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = (int) (PULL_DISTANCE_DP * getResources().getDisplayMetrics().density);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(GONE);
		addView(mProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP));
	}

	void setPullable(int[] viewIds, OnRefreshListener listener) {
		mPullableIds = viewIds;
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		mProgress.setVisibility(refreshing ? VISIBLE : GONE);
		if (refreshing) mProgress.bringToFront();
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return onPull(ev) && mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return onPull(ev);
	}

	/** Follows one touch; returns whether this layout wants the rest of it. */
	private boolean onPull(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			mTouchedView = mRefreshing ? null : pullableViewAt((int) ev.getX(), (int) ev.getY());
			return mTouchedView != null;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && mTouchedView != null && dy > mTouchSlop)
				mPulling = !mTouchedView.canScrollVertically(-1);
			return mPulling;
		case MotionEvent.ACTION_UP:
			if (mPulling && dy > mPullDistance) {
				View pulled = mTouchedView;
				mTouchedView = null;
				mPulling = false;
				setRefreshing(true);
				mListener.onRefreshStarted(pulled);
				return true;
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mTouchedView = null;
			mPulling = false;
		}
		return false;
	}

	private View pullableViewAt(int x, int y) {
		Rect rect = new Rect();
		for (int id : mPullableIds) {
			View view = findViewById(id);
			if (view == null || !view.isShown()) continue;
			view.getDrawingRect(rect);
			offsetDescendantRectToMyCoords(view, rect);
			if (rect.contains(x, y)) return view;
		}
		return null;
	}
}
