/*
 * Callback for an ObservableScrollView that passes on scroll offset changes, with old and new
 * positions, as well as touch events.
 */
package com.calnelio.reference;

import android.view.MotionEvent;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView,
                        int x, int y, int oldx, int oldy);
    boolean onTouchEvent(MotionEvent event);

}
