/*
 * Base class that keeps a string-keyed map of extra values read from a JSON object's "extras"
 * member, with typed getters that return defaults when a value is absent. Subclasses call
 * readExtras from their JSON constructors. putJsonExtra normalizes each value, turning nested JSON
 * into text, so that the map stays serializable. The static helpers optString, graphicsArray and
 * objects are parsing utilities shared by the data classes in this package.
 */
package com.calnelio.framework.shop.data;

import com.calnelio.framework.resources.GraphicsResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Read access to the extra values the server sends with an object. Every value is Serializable;
 * JSON nulls are not stored.
 */
public abstract class ExtrasHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> extras = new HashMap<String, Object>();

    protected ExtrasHolder() {
    }

    /**
     * Copies the other holder's extras.
     */
    protected ExtrasHolder(ExtrasHolder other) {
        // A shallow copy: the two maps are separate, but values such as image arrays are shared
        // between them.
        extras.putAll(other.extras);
    }

    public boolean hasExtra(String key) {
        return extras.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtra(String key) {
        // Unchecked cast, so a wrong T fails only where the caller uses the result, with a
        // ClassCastException.
        return (T) extras.get(key);
    }

    public String getExtraString(String key) {
        return getExtraString(key, null);
    }

    public String getExtraString(String key, String def) {
        Object v = extras.get(key);
        // Any stored value is turned into text; for example, 3 gives "3" and true gives "true".
        return v == null ? def : String.valueOf(v);
    }

    public boolean getExtraBoolean(String key) {
        return getExtraBoolean(key, false);
    }

    public boolean getExtraBoolean(String key, boolean def) {
        Object v = extras.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        // Strings are converted by Boolean.parseBoolean, so only "true" in any letter case is
        // true; "yes" or "1" give false, not def.
        if (v instanceof String) return Boolean.parseBoolean((String) v);
        return def;
    }

    public int getExtraInteger(String key, int def) {
        Object v = extras.get(key);
        // Numbers are truncated by intValue, so 2.9 gives 2, while the string "2.9" fails parseInt
        // and gives def.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try {
                return Integer.parseInt((String) v);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Stores one JSON value: "images" becomes a GraphicsResource[] (only when non-empty), other
     * nested objects and arrays are kept as their text.
     */
    void putJsonExtra(String key, Object v) throws JSONException {
        // A null value or JSON null is skipped, so hasExtra stays false for that key.
        if (v == null || v == JSONObject.NULL) return;
        if (key.equals("images") && v instanceof JSONArray) {
            GraphicsResource[] images = graphicsArray((JSONArray) v);
            // An empty images array stores nothing, so hasExtra("images") is false rather than
            // holding a zero-length array.
            if (images.length > 0) extras.put(key, images);
        } else if (v instanceof JSONObject || v instanceof JSONArray) {
            extras.put(key, v.toString());
        } else {
            extras.put(key, v);
        }
    }

    void readExtras(JSONObject o) throws JSONException {
        JSONObject e = o.optJSONObject("extras");
        if (e == null) return;
        Iterator<?> keys = e.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            putJsonExtra(key, e.get(key));
        }
    }

    /**
     * An optional string; absent and JSON null both give null.
     */
    static String optString(JSONObject o, String key) throws JSONException {
        // isNull is checked first, so a JSON null gives null instead of being read through
        // getString.
        return o.has(key) && !o.isNull(key) ? o.getString(key) : null;
    }

    static GraphicsResource[] graphicsArray(JSONArray a) throws JSONException {
        GraphicsResource[] res = new GraphicsResource[a.length()];
        for (int i = 0; i < a.length(); i++) {
            res[i] = GraphicsResource.fromJson(a.get(i));
        }
        return res;
    }

    static ArrayList<JSONObject> objects(JSONObject o, String key) throws JSONException {
        ArrayList<JSONObject> res = new ArrayList<JSONObject>();
        // optJSONArray yields null for a missing or non-array value, which gives an empty list;
        // getJSONObject throws for any element that is not an object.
        JSONArray a = o.optJSONArray(key);
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                res.add(a.getJSONObject(i));
            }
        }
        return res;
    }
}
