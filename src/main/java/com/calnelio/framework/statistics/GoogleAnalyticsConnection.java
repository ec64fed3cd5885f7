/*
 * Sends page views to a Google Analytics tracker as a path with a leading slash. Events are
 * dropped, and exceptions go to Flurry's error report rather than to the tracker.
 */
package com.calnelio.framework.statistics;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.json.JSONObject;

public class GoogleAnalyticsConnection implements StatisticsConnection {
    private GoogleAnalyticsTracker tracker;

    public GoogleAnalyticsTracker getTracker()
    {
        return tracker;
    }

    public GoogleAnalyticsConnection(GoogleAnalyticsTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void logEvent(String name, JSONObject args) {
    }

    @Override
    public void logPageView(String pageName, JSONObject args) {
        // A page named "home" is tracked as "/home".
        tracker.trackPageView("/"+pageName);
    }

    @Override
    public void logException(Exception e, JSONObject args) {
        // Every exception is reported under the same error id "generic", with its message and
        // class name.
        FlurryAgent.onError("generic", e.getMessage(), e.getClass().getCanonicalName());
    }
}
