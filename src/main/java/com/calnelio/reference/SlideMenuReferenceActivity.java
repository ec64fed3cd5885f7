/*
 * Base activity whose window holds a left sliding menu, with layout helpers that route into that
 * menu and shortcuts that pass analytics events and page views to the application's statistics
 * object.
 */
package com.calnelio.reference;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.slidingmenu.lib.SlidingMenu;

/**
 * Activity base with a sliding menu. The SlidingMenu is the window content; setContentView puts a
 * layout above the menus and setBehindContentView makes a layout the left menu.
 */
public abstract class SlideMenuReferenceActivity extends FragmentActivity {
    protected ReferenceApplication application;
    private SlidingMenu slidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the application object is a ReferenceApplication.
        application = (ReferenceApplication) getApplication();
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        // Uses super because this class's own setContentView puts layouts inside the menu;
        // onCreate must run before either layout setter, which both use slidingMenu.
        super.setContentView(slidingMenu);
    }

    /**
     * Inflated with the activity's own inflater, so its ViewFactory applies.
     */
    @Override
    public void setContentView(int layoutResID) {
        slidingMenu.setContent(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    public void setBehindContentView(int layoutResID) {
        slidingMenu.setMenu(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    public void showContent() {
        slidingMenu.showContent();
    }

    public void toggle() {
        slidingMenu.toggle();
    }

    /**
     * args are key, value pairs.
     */
    public void onEvent(String name, String... args) {
        // With no pairs the single-argument overload is used.
        if (args.length == 0) {
            application.getStatistics().logEvent(name);
        } else {
            application.getStatistics().logEvent(name, args);
        }
    }

    public void onPageView(String page, String... args) {
        if (args.length == 0) {
            application.getStatistics().logPageView(page);
        } else {
            application.getStatistics().logPageView(page, args);
        }
    }

    public boolean isFirstActivity() {
        // Always false here; subclasses can override it.
        return false;
    }
}
