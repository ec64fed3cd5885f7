/*
 * Keeps a thread-safe shopping cart. Every read and change of the line list happens under the
 * cart's monitor, and each change then calls fireChanged, which notifies listeners after the lock
 * is released. Lines are matched by item id through a linear search, so two ShopItem objects with
 * the same id share one line.
 */
package com.calnelio.framework.shop.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Cart lines keyed by item id, in the order they were added. Listeners are not serialized, so a
 * cart with listeners can still go into a Bundle.
 */
public class ShoppingCart implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<CartItem> items = new ArrayList<CartItem>();
    /**
     * This field is transient, so it is null after deserialization. addCartListener recreates it,
     * and fireChanged and removeCartListener check for null.
     */
    private transient ArrayList<ICartListener> listeners;

    public void addItem(ShopItem item) {
        addItem(item, 1);
    }

    /**
     * Changes the line's count by delta; a line that reaches 0 or less is removed. A missing line
     * is added only for a positive delta.
     */
    public void addItem(ShopItem item, int delta) {
        synchronized (this) {
            CartItem line = findLine(item.id);
            if (line != null) {
                // Example: a line of 2 with delta -3 reaches -1 and is removed. A delta of 0
                // leaves the count unchanged but still notifies.
                line.count += delta;
                if (line.count <= 0) items.remove(line);
            } else if (delta > 0) {
                items.add(new CartItem(item, delta));
            } else {
                // Returning inside the lock skips fireChanged, because nothing changed.
                return;
            }
        }
        // Called after the synchronized block, so listeners never run while the cart is locked.
        fireChanged();
    }

    public synchronized int getItemCount(String itemId) {
        CartItem line = findLine(itemId);
        return line != null ? line.count : 0;
    }

    /**
     * The total quantity over all lines.
     */
    public synchronized int getItemsCount() {
        int res = 0;
        for (CartItem line : items) res += line.count;
        return res;
    }

    public synchronized int getItemsCost() {
        int res = 0;
        // Sums raw cost times count, e.g. 150 × 2 plus 99 × 1 gives 399.
        for (CartItem line : items) res += line.item.cost.getRawCost() * line.count;
        return res;
    }

    /**
     * Copies of the lines, so later cart changes do not reach them.
     */
    public synchronized CartItem[] getItems() {
        CartItem[] res = new CartItem[items.size()];
        for (int i = 0; i < res.length; i++) {
            // The ShopItem itself is shared with the cart; only the line objects are new.
            res[i] = new CartItem(items.get(i).item, items.get(i).count);
        }
        return res;
    }

    public void clear() {
        synchronized (this) {
            items.clear();
        }
        // Listeners are notified even when the cart was already empty.
        fireChanged();
    }

    public synchronized void addCartListener(ICartListener listener) {
        if (listeners == null) listeners = new ArrayList<ICartListener>();
        listeners.add(listener);
    }

    public synchronized void removeCartListener(ICartListener listener) {
        if (listeners != null) listeners.remove(listener);
    }

    /**
     * Callers must hold the cart's lock. The method returns the first line whose item id equals
     * itemId.
     */
    private CartItem findLine(String itemId) {
        for (CartItem line : items) {
            if (line.item.id.equals(itemId)) return line;
        }
        return null;
    }

    private void fireChanged() {
        ICartListener[] copy;
        synchronized (this) {
            if (listeners == null) return;
            // The copy lets a listener add or remove listeners during its callback without
            // disturbing the loop below.
            copy = listeners.toArray(new ICartListener[listeners.size()]);
        }
        for (ICartListener listener : copy) listener.cartChanged();
    }
}
