/*
 * ShoppingCart invokes this callback after each change, outside the cart's lock and on the thread
 * that made the change.
 */
package com.calnelio.framework.shop.data;

public interface ICartListener {
    void cartChanged();
}
