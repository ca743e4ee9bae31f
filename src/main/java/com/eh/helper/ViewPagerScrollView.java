package com.eh.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that gives horizontal swipes to a parent such as a ViewPager and keeps vertical ones.
 */
public class ViewPagerScrollView extends ScrollView {
    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;
    private boolean canScroll = true;

    public ViewPagerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(new YScrollDetector());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once the action up event is passed, return this scroll view to its initial state.
        if (ev.getAction() == android.view.MotionEvent.ACTION_UP) canScroll = true;

        // If this scroll view can be Y-scroll
        return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
    }

    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

        // This method indicates if this scroll-view can be Y-scroll
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // If view is scrolling
            if (canScroll) {
                if (Math.abs(distanceY) >= Math.abs(distanceX)) {
                	canScroll = true;
                } else {
                    canScroll = false;
                }
            }
            return canScroll;
        }
    }
}
