/*
 * Drives the main activity the way a user would for product-card tests: a synthesized tap, a wait
 * until a text appears, a route from the start screen into a product card, and readers for the
 * current pager page, the visible tabs and the price footer. Each helper looks views up by id in
 * the activity, so the caller must already have that screen on show. The tap and wait helpers end
 * with frames, so the next assertion reads a laid-out screen.
 */
package com.calnelio.reference;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.fenvatra.android.R;

/**
 * Touches, waits and pages for the product card, photo viewer, reservation and related items tests.
 */
abstract class ProductTestBase extends AppTestBase {

    /** A finger tap at the middle of the view. */
    static void touch(View view) {
        // Both events share t as their down time, and the up event is stamped 50 ms later, both at
        // the view's centre; a 200×80 view, for example, is touched at (100, 40).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        frames(view);
    }

    static void waitShown(MainDashboardActivity activity, String text) throws Exception {
        // Searches the whole decor view rather than one fragment, so the text may come from the
        // toolbar or the tabs as well as the content.
        waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
        frames(activity.getWindow().getDecorView());
    }

    /** From the start screen: the "Акции" tile, then the product's row. */
    static MainDashboardActivity openFromActions(MainDashboardActivity activity, String title) throws Exception {
        activity.findViewById(R.id.mainActionButton).performClick();
        waitShown(activity, title);
        tap(activity.findViewById(R.id.catalogItems), title);
        // ОБЗОР is a tab title, so the card's tabs are up; the next wait also needs
        // overview_title, so the overview page itself exists before the caller goes on.
        waitShown(activity, "ОБЗОР");
        waitFor(() -> activity.findViewById(R.id.overview_title) != null);
        return activity;
    }

    /** The page the product pager shows. */
    static View shownPage(MainDashboardActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.multiPanel);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the child whose left edge equals the pager's scroll offset; with
            // 1080-px pages and scrollX 1080, this picks the child laid out at left 1080. An
            // offset left mid-swipe matches no child and ends in the AssertionError below.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** The product tabs shown, with the selected one in brackets. */
    static List<String> tabs(MainDashboardActivity activity) {
        List<String> out = new ArrayList<String>();
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            // Hidden tabs and children that are not TextViews are skipped, so a result such as
            // ["[ОБЗОР]", "НАЛИЧИЕ"] holds only what a user can see.
            if (tab instanceof TextView && tab.getVisibility() == View.VISIBLE) {
                String title = ((TextView) tab).getText().toString();
                out.add(tab.isSelected() ? "[" + title + "]" : title);
            }
        }
        return out;
    }

    /** Whether the price footer is on screen. */
    static boolean footerShown(MainDashboardActivity activity) {
        View footer = activity.findViewById(R.id.footer);
        // VISIBLE alone is not enough: the footer also needs x equal to 0, so a footer slid
        // sideways while still VISIBLE counts as not shown.
        return footer.getVisibility() == View.VISIBLE && footer.getX() == 0;
    }
}
