/*
 * Base of the catalog filter kinds, holding the id, title and collapsed flag that every filter
 * shares. fromJson reads the "type" key and dispatches to the matching subclass constructor, which
 * runs this constructor first.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A catalog filter. getType() always matches the subclass, and the subclasses do not extend one
 * another.
 */
public abstract class Filtering implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type { SINGLE, RANGE, FLAG, SPINNER }

    private String id;
    private String title;
    private boolean collapsed;

    protected Filtering(JSONObject o) throws JSONException {
        // id is required, and getString throws when it is missing; title and collapsed are
        // optional.
        id = o.getString("id");
        title = ExtrasHolder.optString(o, "title");
        collapsed = o.optBoolean("collapsed", false);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public abstract Type getType();

    /**
     * Gives null for an unknown type.
     */
    public static Filtering fromJson(JSONObject o) throws JSONException {
        // A missing type reads as an empty string and, like any other unmatched text, gives null,
        // so callers have to skip null results.
        String type = o.optString("type");
        if (type.equals("single")) return new FilteringSingle(o);
        if (type.equals("range")) return new FilteringRange(o);
        if (type.equals("flag")) return new FilteringFlag(o);
        if (type.equals("spinner")) return new FilteringSpinner(o);
        return null;
    }
}
