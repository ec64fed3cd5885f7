/*
 * Builds a category tree from JSON. fromJson reads the category's own fields, recurses into each
 * "childs" entry, then parses its sortings and filterings in server order. Extras are read last
 * through the ExtrasHolder base, and the public fields are filled only here.
 */
package com.calnelio.framework.shop.data;

import com.calnelio.framework.resources.GraphicsResource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ShopCategory extends ExtrasHolder {
    private static final long serialVersionUID = 1L;

    public String id;
    public String title;
    public GraphicsResource icon;
    /** Never null; loadCategories appends to it in place. */
    public List<ShopCategory> childs = new ArrayList<ShopCategory>();
    public Sorting[] sortings;
    public Filtering[] filterings;

    public static ShopCategory fromJson(JSONObject o) throws JSONException {
        ShopCategory res = new ShopCategory();
        res.id = o.getString("id");
        res.title = optString(o, "title");
        res.icon = GraphicsResource.fromJson(o.opt("icon"));
        for (JSONObject child : objects(o, "childs")) {
            // Recursion follows the JSON nesting, so each child carries its own children, sortings
            // and filterings.
            res.childs.add(fromJson(child));
        }
        ArrayList<JSONObject> list = objects(o, "sortings");
        // The array is sized from the list, so sortings keeps the server's order and is never
        // null.
        res.sortings = new Sorting[list.size()];
        for (int i = 0; i < list.size(); i++) {
            res.sortings[i] = Sorting.fromJson(list.get(i));
        }
        // Filters of an unknown type are left out.
        ArrayList<Filtering> filterings = new ArrayList<Filtering>();
        for (JSONObject f : objects(o, "filterings")) {
            Filtering filtering = Filtering.fromJson(f);
            if (filtering != null) filterings.add(filtering);
        }
        res.filterings = filterings.toArray(new Filtering[filterings.size()]);
        res.readExtras(o);
        return res;
    }
}
