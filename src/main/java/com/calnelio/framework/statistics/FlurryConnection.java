/*
 * Forwards analytics calls to the Flurry agent. The JSON argument object is flattened into a
 * String-to-String map, because that is the form the agent takes. A page view becomes one
 * "view_page" event that carries the page name, and exceptions are dropped.
 */
package com.calnelio.framework.statistics;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryConnection implements StatisticsConnection {
    @Override
    public void logEvent(String name, JSONObject args) {
        HashMap<String, String> params = new HashMap<>();
        if (args != null) {
            // Each value goes through toString, so nested objects or arrays arrive as their JSON
            // text and numbers as decimal strings. A key whose lookup throws is skipped and the
            // remaining keys still go through; null args give an empty map.
            for (Iterator<String> i = args.keys(); i.hasNext(); ) {
                String key = i.next();
                try {
                    params.put(key, args.get(key).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        FlurryAgent.onEvent(name, params);
    }

    @Override
    public void logPageView(String pageName, JSONObject args) {
        HashMap<String, String> params = new HashMap<>();
        if (args != null) {
            for (Iterator<String> i = args.keys(); i.hasNext(); ) {
                String key = i.next();
                try {
                    params.put(key, args.get(key).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Put after args are copied, so a "page_name" key inside args is overwritten by pageName.
        params.put("page_name", pageName);
        FlurryAgent.onEvent("view_page", params);
    }

    /**
     * Does nothing, so exceptions logged through Statistics produce no Flurry call from this
     * connection.
     */
    @Override
    public void logException(Exception e, JSONObject args) {
    }
}
