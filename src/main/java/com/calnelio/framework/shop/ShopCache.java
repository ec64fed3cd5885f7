/*
 * Remembers the last server result per category id and per product id in two synchronized maps.
 * Only the *FromServer methods fill them, through the shared ShopApiExecutor. Entries never
 * expire; they stay until clearCache runs or a later load for the same id replaces them.
 */
package com.calnelio.framework.shop;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.shop.data.ShopItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of category item lists and full products. The fetch* methods never touch the
 * network; the *FromServer ones load and store.
 */
public class ShopCache {
    private final ShopApiExecutor executor;
    private final Map<String, ShopItem[]> categoryItems = Collections.synchronizedMap(new HashMap<String, ShopItem[]>());
    private final Map<String, ShopItem> items = Collections.synchronizedMap(new HashMap<String, ShopItem>());

    public ShopCache(ShopApiExecutor executor) {
        this.executor = executor;
    }

    public ShopItem[] fetchCategoryItems(String categoryId) {
        return categoryItems.get(categoryId);
    }

    public ShopItem[] fetchItemsFromServer(String categoryId) throws ExecutingException {
        ShopItem[] res = executor.loadItems(categoryId);
        // Stored only after a successful load, so an ExecutingException leaves any earlier entry
        // in place.
        categoryItems.put(categoryId, res);
        return res;
    }

    /**
     * Only full products loaded by fetchItemFromServer are held here, never list items.
     */
    public ShopItem fetchItem(String productId) {
        return items.get(productId);
    }

    public ShopItem fetchItemFromServer(String productId) throws ExecutingException {
        ShopItem res = executor.loadItem(productId);
        // Same rule here: a failed load keeps the previously stored product.
        items.put(productId, res);
        return res;
    }

    /**
     * The two maps are cleared one after the other, not as one step, so a concurrent reader may
     * briefly see one map emptied and the other not.
     */
    public void clearCache() {
        categoryItems.clear();
        items.clear();
    }
}
