package com.calnelio.framework.shop.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class SearchResult {
    private ShopItem[] items;
    private ShopCategory[] categories;

    public SearchResult(ShopItem[] items, ShopCategory[] categories) {
        this.items = items;
        this.categories = categories;
    }

    public ShopItem[] getItems() {
        return items;
    }

    public ShopCategory[] getCategories() {
        return categories;
    }

    /**
     * {"items": [..], "categories": [..]}; a missing list gives an empty array.
     */
    public static SearchResult fromJson(JSONObject o) throws JSONException {
        ArrayList<JSONObject> list = ExtrasHolder.objects(o, "items");
        ShopItem[] items = new ShopItem[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = ShopItem.fromJson(list.get(i));
        }
        list = ExtrasHolder.objects(o, "categories");
        ShopCategory[] categories = new ShopCategory[list.size()];
        for (int i = 0; i < categories.length; i++) {
            categories[i] = ShopCategory.fromJson(list.get(i));
        }
        return new SearchResult(items, categories);
    }
}
