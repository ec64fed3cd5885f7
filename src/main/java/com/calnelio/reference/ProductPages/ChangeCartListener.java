/*
 * Callbacks a product page uses to have its screen add a given item to the cart or act on
 * favourites.
 */
package com.calnelio.reference.ProductPages;

import com.calnelio.framework.shop.data.ShopItem;

/**
 * Cart and favourites actions the product pages hand to their screen.
 */
public interface ChangeCartListener {
    void doAddToCart(ShopItem shopItem);

    void doFavourite();
}
