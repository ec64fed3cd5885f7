/*
 * Stand-in for the Google Analytics v1 tracker (com.google.android.apps.analytics). It sends
 * nothing: it only records the account id of the session and the page views, so a test can read
 * them.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    public volatile String accountId;
    public final List<String> pageViews = Collections.synchronizedList(new ArrayList<String>());

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * The context is ignored here; the library uses it to store and send hits.
     */
    public void startNewSession(String accountId, Context context) {
        this.accountId = accountId;
    }

    public void trackPageView(String page) {
        pageViews.add(page);
    }
}
