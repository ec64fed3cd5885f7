/*
 * Catalog screen that shows the items for one category and one item id. resumeData leaves
 * categoryItems empty rather than null. loadInBackground first loads and applies the category. It
 * loads child categories when the category's extra flag asks for them and none are present. It
 * then fetches the category's items when they are flagged and missing. Finally it sets
 * categoryItems to the executor's result for categoryId and itemId and builds the sortings.
 * setItemId must be called before loading.
 */
package com.calnelio.reference.fragments;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.reference.ReferenceApplication;

public class VirtualCatalogFragment extends CatalogFragment {
    private String itemId;

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void resumeData() {
        // The parent resume runs only when no items are held. Afterwards categoryItems is set to
        // an empty array, so the length checks in loadInBackground never see null.
        if (categoryItems == null || categoryItems.length == 0) {
            super.resumeData();
            // Cached items are the whole category's, not the ones of this item.
            categoryItems = new ShopItem[0];
        }
    }

    @Override
    protected void loadInBackground() throws ExecutingException {
        ReferenceApplication app = (ReferenceApplication) getActivity().getApplication();
        // load categories
        ShopCategory category = app.loadCategory(categoryId);
        applyCategory(category);
        // load children if need
        if (categoryModel.getExtraBoolean("multishop_has_more_subcategories") && childCategories.length == 0) {
            // Loads the children of the cached category and applies that cached entry again, so
            // that childCategories picks up the loaded children.
            app.loadCategories(app.getCategories().get(categoryId));
            applyCategory(app.getCategories().get(categoryId));
        }
        // load items if need
        if (categoryModel.getExtraBoolean("multishop_load_category_items", true) && categoryItems.length == 0) {
            categoryItems = app.getShopCache().fetchItemsFromServer(categoryModel.getId());
        }
        // Whatever the steps above put into categoryItems, it is replaced here by the executor's
        // items for this category and item id.
        categoryItems = app.getExecutor().loadItems(categoryId, itemId);
        // The sortings are built only after the final item list is in place.
        buildSortings();
    }
}
