/*
 * The contract each analytics back end implements. args is null when Statistics is called without
 * arguments.
 */
package com.calnelio.framework.statistics;

import org.json.JSONObject;

public interface StatisticsConnection {
    public void logEvent(String name, JSONObject args);
    public void logPageView(String pageName, JSONObject args);
    public void logException(Exception e, JSONObject args);
}
