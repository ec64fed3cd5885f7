/*
 * A horizontal scroll view that snaps to whole pages, each as wide as the view. When a touch ends
 * or is cancelled, it rounds the scroll offset to the nearest page, animates there and tells a
 * listener the page index. scrollToItem and getSelectedItemIndex use the same width-based page
 * arithmetic.
 */
package com.calnelio.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class PagingHorizontalScrollView extends HorizontalScrollView {
    public interface OnChangedItemListener {
        public void onChangedItem(int index);
    }

    private OnChangedItemListener onChangedItemListener = null;

    public PagingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    int scrollX			= getScrollX();
                    int featureWidth 	= getMeasuredWidth();
                    // Adding half the width rounds to the nearest page: with width 400 and scrollX
                    // 650, (650+200)/400 = 2, so it scrolls to 800.
                    int activeItem 		= (scrollX + (featureWidth/2))/featureWidth;
                    int scrollTo 		= activeItem*featureWidth;
                    smoothScrollTo(scrollTo, 0);
                    // Read just after the animation starts, while scrollX is still the release
                    // position, so it rounds that same position and reports activeItem.
                    if (onChangedItemListener!=null) onChangedItemListener.onChangedItem(getSelectedItemIndex());
                    // Returning true keeps the release event from the scroll view's own touch
                    // handling, so the snap animation is the only motion after release.
                    return true;
                }
                return false;
            }
        });
    }

    public void scrollToItem(int index) {
        // Page index times the measured width; before layout the width is 0, so any index scrolls
        // to 0.
        int scrollTo = index*getMeasuredWidth();
        smoothScrollTo(scrollTo,0);
    }

    public int getSelectedItemIndex() {
        int scrollX = getScrollX();
        int featureWidth = getMeasuredWidth();
        return (scrollX + (featureWidth/2))/featureWidth;
    }
    public void setOnChangedItemListener(OnChangedItemListener changedItemListener) {
        this.onChangedItemListener = changedItemListener;
    }
}
