/*
 * Takes a method name and JSON params, returns a JSONObject, and throws networking or executing
 * failures.
 */
package com.calnelio.framework.networking;

import com.calnelio.framework.executing.ExecutingException;

import org.json.JSONObject;

public interface ApiInterface {
    public JSONObject DoApiRequest(String method, JSONObject params) throws NetworkingException, ExecutingException;
}
