/*
 * One callback a page calls to make its pager refresh.
 */
package com.calnelio.reference.ProductPages;

/**
 * Lets a page ask its pager to refresh.
 */
public interface PagerDataSetChanged {
    void notifyDataSetChanged();
}
