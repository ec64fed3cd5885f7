/*
 * Describes one sort order a category offers: an id matched against ShopItem.sorting keys, a
 * title, and whether values compare as numbers or as strings. It is built only through fromJson.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class Sorting implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * NUMBER sorts by Integer values, STRING by String values.
     */
    public enum Type { NUMBER, STRING }

    private String id;
    private String title;
    private Type type;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }

    /**
     * An unknown type sorts as STRING.
     */
    public static Sorting fromJson(JSONObject o) throws JSONException {
        Sorting res = new Sorting();
        res.id = o.getString("id");
        res.title = ExtrasHolder.optString(o, "title");
        // optString gives an empty string when "type" is absent. The match is case-sensitive, so
        // only exactly "number" yields NUMBER.
        res.type = "number".equals(o.optString("type")) ? Type.NUMBER : Type.STRING;
        return res;
    }
}
