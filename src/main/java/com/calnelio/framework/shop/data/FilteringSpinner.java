/*
 * Carries only the fields the Filtering constructor reads and reports the SPINNER type, so callers
 * can choose how to show it.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FilteringSpinner extends Filtering {
    private static final long serialVersionUID = 1L;

    FilteringSpinner(JSONObject o) throws JSONException {
        super(o);
    }

    @Override
    public Type getType() {
        return Type.SPINNER;
    }
}
