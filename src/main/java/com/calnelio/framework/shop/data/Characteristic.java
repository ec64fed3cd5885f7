/*
 * Holds one name and value pair parsed from server JSON.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One product feature: a name and its value.
 */
public class Characteristic implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public static Characteristic fromJson(JSONObject o) throws JSONException {
        Characteristic res = new Characteristic();
        // Either key may be missing or JSON null, which gives null for that field instead of
        // throwing.
        res.name = ExtrasHolder.optString(o, "name");
        res.value = ExtrasHolder.optString(o, "value");
        return res;
    }
}
