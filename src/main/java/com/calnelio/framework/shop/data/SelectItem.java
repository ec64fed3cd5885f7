/*
 * A choice made of an id and a title, read from JSON. fromJson is the only way to fill it, because
 * the implicit constructor leaves both fields null.
 */
package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class SelectItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public static SelectItem fromJson(JSONObject o) throws JSONException {
        SelectItem res = new SelectItem();
        // A missing id throws JSONException, while the title stays optional.
        res.id = o.getString("id");
        res.title = ExtrasHolder.optString(o, "title");
        return res;
    }
}
