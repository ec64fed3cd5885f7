/*
 * Holds the items and categories a search returned, exactly as given to the constructor; unlike
 * the other data classes it is not Serializable.
 */
package com.calnelio.framework.shop.data;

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
}
