/*
 * A mutable cart line pairing a product with its quantity; ShopApiExecutor sends it as productId
 * and count.
 */
package com.calnelio.framework.shop.data;

import java.io.Serializable;

/**
 * One cart line; count is at least 1 while the line is in the cart.
 */
public class CartItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public ShopItem item;
    public int count;

    public CartItem(ShopItem item, int count) {
        this.item = item;
        this.count = count;
    }
}
