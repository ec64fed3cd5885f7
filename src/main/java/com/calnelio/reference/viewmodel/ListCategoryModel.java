/*
 * Copies a category's id, title and icon into a serializable row model and hands the category to
 * the ExtrasHolder constructor. The icon reference is shared with the category, and fields that
 * are null on the category stay null here.
 */
package com.calnelio.reference.viewmodel;

import com.calnelio.framework.resources.GraphicsResource;
import com.calnelio.framework.shop.data.ExtrasHolder;
import com.calnelio.framework.shop.data.ShopCategory;

/**
 * A subcategory row of the catalog list.
 */
public class ListCategoryModel extends ExtrasHolder {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private GraphicsResource icon;

    public ListCategoryModel(ShopCategory category) {
        super(category);
        id = category.id;
        title = category.title;
        icon = category.icon;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public GraphicsResource getIcon() {
        return icon;
    }
}
