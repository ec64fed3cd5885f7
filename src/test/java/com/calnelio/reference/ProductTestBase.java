package com.calnelio.reference;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.fenvatra.android.R;

/**
 * Taps, swipes and frames for the product card, photo viewer, reservation and related items tests.
 */
abstract class ProductTestBase extends AppTestBase {

    /** Clicks the text, or the clickable view or list row that holds it, then lets frames run. */
    static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text);
        }
        while (!view.isClickable() && !(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        if (view.isClickable()) {
            view.performClick();
        } else {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        frames(root);
    }

    /** Runs the clock on and draws the window, so delayed posts, pager scrolls and scrollers end. */
    static void frames(View anyView) {
        View root = anyView.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 3; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            root.draw(new Canvas(bitmap));
        }
    }

    /** A finger drag across the view from x1 to x2, halfway down. */
    static void swipe(View view, float x1, float x2) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y, 0));
        frames(view);
    }

    /** A finger tap at the middle of the view. */
    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        frames(view);
    }

    static void waitShown(final MainDashboardActivity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(activity.getWindow().getDecorView(), text) != null;
            }
        });
        frames(activity.getWindow().getDecorView());
    }

    static String text(MainDashboardActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** From the start screen: the "Акции" tile, then the product's row. */
    static MainDashboardActivity openFromActions(MainDashboardActivity activity, String title) throws Exception {
        activity.findViewById(R.id.mainActionButton).performClick();
        waitShown(activity, title);
        tap(activity.findViewById(R.id.catalogItems), title);
        waitShown(activity, "ОБЗОР");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.overview_title) != null;
            }
        });
        return activity;
    }

    /** The page the product pager shows. */
    static View shownPage(MainDashboardActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.multiPanel);
        for (int i = 0; i < pager.getChildCount(); i++) {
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
        return footer.getVisibility() == View.VISIBLE && footer.getX() == 0;
    }
}
