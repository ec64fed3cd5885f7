/*
 * Parses one product from JSON: id, title, cost and icon, then the per-item sorting and filtering
 * values, optional characteristics groups and extras. The sorting and filtering maps are keyed by
 * Sorting and Filtering ids, which is how those definitions are matched against a product.
 */
package com.calnelio.framework.shop.data;

import com.calnelio.framework.resources.GraphicsResource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A product. The id is its identity in the cart and in favourites.
 */
public class ShopItem extends ExtrasHolder {
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public Cost cost;
    public GraphicsResource icon;
    /** Integer values for NUMBER sortings, String values otherwise. */
    public HashMap<String, Object> sorting = new HashMap<String, Object>();
    /** Double values under range filter ids; only key presence counts for the others. */
    public HashMap<String, Object> filtering = new HashMap<String, Object>();
    /** Null when the server sends none. */
    public CharacteristicsGroup[] characteristics;

    public static ShopItem fromJson(JSONObject o) throws JSONException {
        ShopItem res = new ShopItem();
        res.id = o.getString("id");
        res.title = optString(o, "title");
        // "cost" must be an integer in the JSON; a missing value throws JSONException and the item
        // is not built.
        res.cost = new Cost(o.getInt("cost"));
        res.icon = GraphicsResource.fromJson(o.opt("icon"));

        JSONObject sorting = o.optJSONObject("sorting");
        if (sorting != null) {
            Iterator<?> keys = sorting.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object v = sorting.get(key);
                // Numbers are truncated to Integer, so 4.7 sorts as 4; anything else becomes its
                // string form, e.g. true becomes "true".
                res.sorting.put(key, v instanceof Number ? (Object) ((Number) v).intValue() : String.valueOf(v));
            }
        }
        JSONObject filtering = o.optJSONObject("filtering");
        if (filtering != null) {
            Iterator<?> keys = filtering.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object v = filtering.get(key);
                // Numbers become Double so range bounds can be compared against them, e.g. 12
                // becomes 12.0. Other values are kept as strings, since only the key matters for
                // them.
                res.filtering.put(key, v instanceof Number ? (Object) ((Number) v).doubleValue() : String.valueOf(v));
            }
        }
        // This check comes first so that characteristics stays null, not empty, when the array is
        // absent.
        if (o.optJSONArray("characteristics") != null) {
            ArrayList<JSONObject> groups = objects(o, "characteristics");
            res.characteristics = new CharacteristicsGroup[groups.size()];
            for (int i = 0; i < groups.size(); i++) {
                res.characteristics[i] = CharacteristicsGroup.fromJson(groups.get(i));
            }
        }
        res.readExtras(o);
        // The raw "images" value is handed to putJsonExtra after readExtras, whatever its JSON
        // type.
        if (o.has("images")) res.putJsonExtra("images", o.get("images"));
        return res;
    }
}
