package com.calnelio.reference;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.fenvatra.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Page views and events reach the server, Flurry and Analytics. */
public class StatisticsTest extends AppTestBase {

    @Test
    public void screensAndTapsAreLoggedEverywhere() throws Exception {
        FlurryAgent.events.clear();
        GoogleAnalyticsTracker.getInstance().pageViews.clear();
        MainDashboardActivity activity = launch();
        activity.findViewById(R.id.shops_button).performClick();
        waitFor(() -> has(server.getPageViews(), "page", "shops") && has(server.getEvents(), "name", "view_shops"));
        assertTrue(has(server.getPageViews(), "page", "start"));
        assertEquals("YOUR_GOOGLE_ANALYTICS_ID", GoogleAnalyticsTracker.getInstance().accountId);
        assertTrue(GoogleAnalyticsTracker.getInstance().pageViews.containsAll(Arrays.asList("/start", "/shops")));
        boolean flurryEvent = false, flurryPage = false;
        for (Object[] event : FlurryAgent.events) {
            // Flurry gets page views as view_page events whose parameter map holds page_name, so
            // one scan of the recorded {name, params} pairs finds both kinds.
            flurryEvent |= event[0].equals("view_shops");
            flurryPage |= event[0].equals("view_page") && "shops".equals(((Map<?, ?>) event[1]).get("page_name"));
        }
        assertTrue(flurryEvent && flurryPage);
    }

    @Test
    public void eventLoggedWhileServerIsDownArrivesAfterBackOff() throws Exception {
        MainDashboardActivity activity = launch();
        waitFor(() -> has(server.getPageViews(), "page", "start"));
        server.stop();
        try {
            activity.findViewById(R.id.mainContactsButton).performClick();
            // The statistics thread's first attempt has failed and it sleeps before the next.
            waitFor(() -> Thread.getAllStackTraces().values().stream().map(Arrays::toString).anyMatch(s ->
                    s.contains("Thread.sleep") && s.contains("BackOffExecuting.execute") && s.contains("handleMessage")));
        } finally {
            // Restarting in finally keeps a server up for later tests even when the wait above
            // fails.
            restartServer();
        }
        waitFor(() -> has(server.getEvents(), "name", "view_contacts"));
    }

    private static boolean has(List<JSONObject> logged, String key, String value) {
        return logged.stream().anyMatch(o -> value.equals(o.optString(key)));
    }
}
