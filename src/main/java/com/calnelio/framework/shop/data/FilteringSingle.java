/*
 * Holds no settings of its own beyond what the Filtering constructor reads; only its type tag sets
 * it apart.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item passes when its filtering map has this filter's id.
 */
public class FilteringSingle extends Filtering {
    private static final long serialVersionUID = 1L;

    FilteringSingle(JSONObject o) throws JSONException {
        super(o);
    }

    @Override
    public Type getType() {
        return Type.SINGLE;
    }
}
