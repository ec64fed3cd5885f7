/*
 * A thin wrapper that forwards a method name and parameters to the ApiInterface it was built with
 * and returns its reply unchanged.
 */
package com.calnelio.framework.networking;

import com.calnelio.framework.executing.ExecutingException;

import org.json.JSONObject;

/**
 * Runs API calls through an ApiInterface. No retries, no caching and no mutable state, so any
 * thread may use it.
 */
public class ApiExecutor {
    private final ApiInterface api;

    public ApiExecutor(ApiInterface api) {
        this.api = api;
    }

    /**
     * Returns the whole reply object. A null params is sent as an empty object.
     */
    public JSONObject execute(String method, JSONObject params) throws NetworkingException, ExecutingException {
        // Exceptions from DoApiRequest pass through untouched.
        return api.DoApiRequest(method, params != null ? params : new JSONObject());
    }
}
