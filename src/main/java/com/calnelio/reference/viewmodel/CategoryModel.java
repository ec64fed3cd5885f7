/*
 * Copies a ShopCategory's id, title, sortings and filterings into a serializable model and hands
 * the category to the ExtrasHolder constructor. The sortings and filterings arrays are the
 * category's own, shared rather than copied, so a change to an element shows in both.
 */
package com.calnelio.reference.viewmodel;

import com.calnelio.framework.shop.data.ExtrasHolder;
import com.calnelio.framework.shop.data.Filtering;
import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.Sorting;

/**
 * A snapshot of the shown category for the instance state; it keeps neither the category nor its
 * children.
 */
public class CategoryModel extends ExtrasHolder {
    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private Sorting[] sortings;
    private Filtering[] filterings;

    public CategoryModel(ShopCategory category) {
        super(category);
        id = category.id;
        title = category.title;
        sortings = category.sortings;
        filterings = category.filterings;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Sorting[] getSortings() {
        return sortings;
    }

    public Filtering[] getFilterings() {
        return filterings;
    }
}
