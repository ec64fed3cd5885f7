/*
 * Horizontal scroll view that can scroll to a tab while leaving part of the previous tab visible,
 * either at once or after the next layout.
 */
package com.calnelio.reference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class OverridedScrollView extends HorizontalScrollView
{

    /**
     * Tab index waiting for the next layout; -1 means none.
     */
    private int indexOfTab = -1;


    public OverridedScrollView(Context context) {
        super(context);
    }

    public OverridedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverridedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only records the index. The scroll runs in onLayout, once the children have positions.
     */
    public void scrollToDelay(final int indexOfTab) {
        this.indexOfTab = indexOfTab;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
        if(indexOfTab != -1)
        {
            // Runs after super.onLayout so that the tab's left edge is already measured; the reset
            // then makes the scroll happen once.
            scrollToTab(indexOfTab);
            indexOfTab = -1;
        }
    }

    public void scrollToTab(int indexOfTab)
    {
        ViewGroup linearLayout = (ViewGroup) this.getChildAt(0);

        if (linearLayout == null)
            return;

        // Tabs are taken only from the even positions among the first child's children, so tab n
        // is child 2n.
        View view = linearLayout.getChildAt(indexOfTab * 2);

        int leftShift = 0;
        if (indexOfTab != 0)
        {
            View prevView = linearLayout.getChildAt((indexOfTab - 1) * 2);
            if (prevView != null)
            {
                // Shifts back by three quarters of the previous tab's width. For example, a
                // previous tab 200 px wide and a tab left edge of 600 give a scroll to 600 - 150 =
                // 450.
                leftShift = (prevView.getWidth() * 3) / 4;
            }
        }
        if (view != null)
        {
            // Keeps the current vertical offset and scrolls only horizontally.
            smoothScrollTo(view.getLeft() - leftShift, getScrollY());
        }
    }
}
