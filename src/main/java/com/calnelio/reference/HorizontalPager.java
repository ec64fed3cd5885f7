/*
 * Lays every child out one view-width apart in a row and shows one of them by setting the
 * horizontal scroll offset. onInterceptTouchEvent lets touches through to the pages until the
 * finger moves past the touch slop. From then on, onTouchEvent scrolls with the finger, and on
 * release snapToScreen picks the page from the fling velocity or the scroll position and notifies
 * the listener. Every path that sets currentScreen keeps it within the child count.
 */
package com.calnelio.reference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Full-width pages side by side. A horizontal drag scrolls them and on release snaps (at once)
 * to the nearest page, or to the neighbour when flung. Taps reach the pages.
 */
public class HorizontalPager extends ViewGroup {
    /**
     * Compared against velocities computed per 1000 ms, so the value is in pixels per second.
     */
    private static final int SNAP_VELOCITY = 600;

    public static interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private int currentScreen = 0;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int maximumVelocity;
    /**
     * downX is where the gesture began and is used for the slop test; lastMotionX is the last x
     * already applied to the scroll.
     */
    private float downX;
    private float lastMotionX;
    /**
     * True from the moment the slop is passed until the finger lifts or the gesture is cancelled;
     * onLayout leaves the scroll alone while it is set.
     */
    private boolean dragging = false;
    private OnScreenSwitchListener onScreenSwitchListener;

    public HorizontalPager(Context context) {
        super(context);
        init();
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Clamped to the pages present; the jump is immediate either way. Before the first layout the
     * page is applied when laid out.
     */
    public void setCurrentScreen(int screen, boolean animate) {
        // With no children, min gives -1 and max raises it to 0. The listener is not called here.
        currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(currentScreen * getWidth(), 0);
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
        this.onScreenSwitchListener = onScreenSwitchListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When the parent fixes no height, children are measured unconstrained and the tallest one
        // decides. For example, pages of 300 and 500 pixels give 500, which resolveSize then
        // limits to any AT_MOST bound.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int maxHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
            height = resolveSize(maxHeight, heightMeasureSpec);
        }
        // Every page is then measured again at the final height, so all pages share one size.
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthSpec, childHeightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            // Page i spans i × width to (i + 1) × width, e.g. with a width of 480, page 2 starts
            // at 960.
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Children may have been replaced since the screen was chosen.
        currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        // While dragging, the finger owns the scroll, so a relayout mid-drag does not jump back.
        if (!dragging) {
            scrollTo(currentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Velocity is tracked from the down event on, so a drag taken over later still has its
        // full history.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                lastMotionX = downX;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                releaseVelocityTracker();
                break;
        }
        // Returning true once dragging takes the rest of the gesture away from the page, which
        // then receives a cancel.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                lastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) {
                    startDrag(x);
                }
                if (dragging) {
                    int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                    // Moving the finger left raises the offset. For example, scrollX 480, last x
                    // 200 and new x 150 give 530, clamped between the first and last pages.
                    int target = (int) (getScrollX() + lastMotionX - x);
                    lastMotionX = x;
                    scrollTo(Math.max(0, Math.min(target, maxScroll)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    // A positive velocity is a rightward fling and goes back a page, while a
                    // negative one goes forward; slower releases snap to the nearest page.
                    if (velocity > SNAP_VELOCITY && currentScreen > 0) {
                        snapToScreen(currentScreen - 1);
                    } else if (velocity < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
                        snapToScreen(currentScreen + 1);
                    } else {
                        snapToNearestScreen();
                    }
                }
                dragging = false;
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // A cancelled drag settles on the nearest page without any fling decision.
                    snapToNearestScreen();
                }
                dragging = false;
                releaseVelocityTracker();
                break;
        }
        return true;
    }

    private void startDrag(float x) {
        dragging = true;
        lastMotionX = x;
        if (getParent() != null) {
            // Stops an enclosing scrollable parent from taking over the gesture once it is
            // horizontal.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            // Recycled at the end of every gesture so the pooled tracker is returned; a new one is
            // obtained at the next event.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void snapToNearestScreen() {
        int width = getWidth();
        // Half a width is added before dividing in order to round. For example, width 480 and
        // scrollX 700 give 940 / 480 = 1; a zero width keeps the current page.
        snapToScreen(width == 0 ? currentScreen : (getScrollX() + width / 2) / width);
    }

    private void snapToScreen(int screen) {
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(screen * getWidth(), 0);
        boolean switched = screen != currentScreen;
        currentScreen = screen;
        // The listener runs only when the page actually changed, and after currentScreen is
        // updated.
        if (switched && onScreenSwitchListener != null) {
            onScreenSwitchListener.onScreenSwitched(screen);
        }
    }
}
