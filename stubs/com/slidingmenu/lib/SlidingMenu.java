/*
 * Stand-in for the SlidingMenu library's view. It holds the content above a left and a right menu,
 * and opening a menu shifts the content aside by the menu width (no animation). Edge swipes open
 * the menus, and a tap or swipe on the content strip closes them. Listeners: onOpen, onOpened when
 * a menu opens; onClose, onClosed when it closes.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    private static final int NONE = -1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout leftContainer;
    private final FrameLayout rightContainer;
    private final AboveView aboveContainer;
    private View content;
    private View menu;
    private View secondaryMenu;

    private int mode = LEFT;
    private int showing = NONE;
    private int behindOffset;
    private float behindScrollScale;
    private int shadowWidth;
    private boolean fadeEnabled;

    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnCloseListener closeListener;

    public SlidingMenu(Context context) {
        super(context);
        leftContainer = new FrameLayout(context);
        rightContainer = new FrameLayout(context);
        aboveContainer = new AboveView(context);
        leftContainer.setVisibility(INVISIBLE);
        rightContainer.setVisibility(INVISIBLE);
        // Menus first, so the content is drawn over them.
        addView(leftContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(rightContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        addView(aboveContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        aboveContainer.removeAllViews();
        content = view;
        aboveContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getContent() {
        return content;
    }

    public void setMenu(View view) {
        leftContainer.removeAllViews();
        menu = view;
        leftContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getMenu() {
        return menu;
    }

    public void setSecondaryMenu(View view) {
        rightContainer.removeAllViews();
        secondaryMenu = view;
        if (view != null) {
            rightContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else if (showing == RIGHT) {
            showContent();
        }
    }

    public View getSecondaryMenu() {
        return secondaryMenu;
    }

    public void setMode(int mode) {
        this.mode = mode;
        if ((showing == RIGHT && mode == LEFT) || (showing == LEFT && mode == RIGHT)) {
            showContent();
        }
    }

    public void setBehindOffset(int px) {
        behindOffset = px;
        requestLayout();
    }

    public void setBehindScrollScale(float scale) {
        // Stored but never read here; the library scrolls the menu by this fraction of the
        // content's movement.
        behindScrollScale = scale;
    }

    public void setShadowWidth(int px) {
        // Stored but never read here; the library draws a shadow of this width beside the content.
        shadowWidth = px;
    }

    public void setFadeEnabled(boolean enabled) {
        // Stored but never read here; the library fades the menu in as it opens.
        fadeEnabled = enabled;
    }

    /**
     * The mode is ignored here, so edge swipes within the 48dp margin always open a menu; the
     * library also offers full-screen and no-touch modes.
     */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public boolean isMenuShowing() {
        return showing != NONE;
    }

    public void showMenu() {
        if (mode != RIGHT) {
            open(LEFT);
        }
    }

    public void showSecondaryMenu() {
        if (mode != LEFT && secondaryMenu != null) {
            open(RIGHT);
        }
    }

    public void showContent() {
        if (showing == NONE) {
            return;
        }
        if (closeListener != null) {
            closeListener.onClose();
        }
        showing = NONE;
        applyState();
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void open(int side) {
        if (showing == side) {
            return;
        }
        if (openListener != null) {
            openListener.onOpen();
        }
        showing = side;
        applyState();
        // onOpened fires right after the state changes here; the library calls it when the opening
        // scroll settles.
        if (openedListener != null) {
            openedListener.onOpened();
        }
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void applyState() {
        leftContainer.setVisibility(showing == LEFT ? VISIBLE : INVISIBLE);
        rightContainer.setVisibility(showing == RIGHT ? VISIBLE : INVISIBLE);
        int shift = showing == LEFT ? getMenuWidth() : showing == RIGHT ? -getMenuWidth() : 0;
        aboveContainer.setTranslationX(shift);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int menuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        leftContainer.getLayoutParams().width = menuWidth;
        rightContainer.getLayoutParams().width = menuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyState();
    }

    /**
     * Holds the content. While a menu shows it takes every touch: a tap or a swipe back closes
     * the menu. While closed, a swipe from an edge opens one.
     */
    private class AboveView extends FrameLayout {
        private final int touchSlop;
        private final int margin;
        private float downX;
        private boolean fromLeftEdge;
        private boolean fromRightEdge;
        private boolean swipeDone;

        AboveView(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            margin = (int) (48 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                swipeDone = fromLeftEdge = fromRightEdge = false;
            }
            if (showing != NONE) {
                return true;
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    fromLeftEdge = downX <= margin;
                    fromRightEdge = downX >= getWidth() - margin;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX;
                    if (dx > touchSlop && fromLeftEdge && mode != RIGHT) {
                        swipeDone = true;
                        showMenu();
                        return true;
                    }
                    if (-dx > touchSlop && fromRightEdge && mode != LEFT && secondaryMenu != null) {
                        swipeDone = true;
                        showSecondaryMenu();
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The rest of a gesture that opened or closed a menu does nothing more.
            if (swipeDone && ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return true;
            }
            if (showing == NONE) {
                // Reached when no child took the touch; an edge swipe opens a menu here too.
                boolean opened = onInterceptTouchEvent(ev);
                return opened || (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                        && (fromLeftEdge || fromRightEdge));
            }
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = ev.getX() - downX;
                    if ((showing == LEFT && -dx > touchSlop) || (showing == RIGHT && dx > touchSlop)) {
                        swipeDone = true;
                        showContent();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    showContent();
                    break;
            }
            return true;
        }
    }
}
