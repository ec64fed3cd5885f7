/*
 * ViewPager that, once it intercepts a gesture, asks its parents to leave the rest of that gesture
 * to it.
 */
package com.calnelio.reference;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that keeps its ancestors from taking over a swipe once it has started paging.
 */
public class SmartViewPager extends ViewPager {

    public SmartViewPager(Context context) {
        super(context);
    }

    public SmartViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(ev);
        // Until the pager claims the gesture, a parent can still intercept it, for example to
        // scroll vertically.
        if (intercepted && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return intercepted;
    }
}
