/*
 * Parses a flag filter from JSON. The constructor reads the "values" array once, keeping each
 * entry's key in array order and its optional title in a map by key. The filter id and the other
 * shared fields come from the Filtering constructor, and getType lets callers cast to this class.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A set of flags, each with its own key in the items' filtering maps.
 */
public class FilteringFlag extends Filtering {
    private static final long serialVersionUID = 1L;

    private String[] keys;
    private HashMap<String, String> titles = new HashMap<String, String>();

    FilteringFlag(JSONObject o) throws JSONException {
        super(o);
        ArrayList<JSONObject> values = ExtrasHolder.objects(o, "values");
        keys = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            // "key" is required, so an entry without one throws JSONException and aborts the whole
            // filter.
            keys[i] = values.get(i).getString("key");
            // A repeated key appears twice in keys but keeps only the last title; getTitle returns
            // null for a key that was never listed.
            titles.put(keys[i], ExtrasHolder.optString(values.get(i), "title"));
        }
    }

    @Override
    public Type getType() {
        return Type.FLAG;
    }

    /**
     * In display order.
     */
    public String[] getKeys() {
        return keys;
    }

    public String getTitle(String key) {
        return titles.get(key);
    }
}
