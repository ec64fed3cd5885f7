/*
 * Keeps the items that pass every active filter in a FilteringState, in input order. When the
 * state as a whole is inactive, every item is kept. Inactive individual filters are skipped, so an
 * active state with no active filters also keeps every item.
 */
package com.calnelio.reference;

import com.calnelio.framework.shop.data.ShopItem;

import java.util.ArrayList;

public class FilteringController {
    public ShopItem[] applyFilter(ShopItem[] items, FilteringState state) {
        ArrayList<ShopItem> result = new ArrayList<>();
        for (ShopItem i : items) {
            if (state.isFilterActive()) {
                boolean founded = true;
                for (FilteringState.AbsFilteringState fstate : state.getFilteringStates().values()) {
                    // The first active filter that rejects the item stops the checks, so later
                    // filters are not tested for that item.
                    if (fstate.isFilterActive()) {
                        if (!fstate.testItem(i)) {
                            founded = false;
                            break;
                        }
                    }
                }
                if (founded) result.add(i);
            } else {
                result.add(i);
            }
        }
        // Returns a new array even when all items pass.
        return result.toArray(new ShopItem[0]);
    }
}
