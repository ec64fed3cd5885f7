/*
 * Keeps the user's profile: selected city, past orders and favourite items, all held in memory.
 * The constructor calls tryLoad, and every method that changes state calls trySave afterwards.
 * Only changes to favourites are announced to listeners, through changedFavourites. Getters return
 * new arrays built from the lists.
 */
package com.calnelio.reference.storage;

import android.content.Context;

import com.calnelio.framework.events.IListenerSupport;
import com.calnelio.framework.events.ListenerSupportFactory;
import com.calnelio.framework.persistence.ContextPersistence;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.reference.IFavouritesListener;

import java.util.ArrayList;

public class ProfileStorage extends ContextPersistence {
    private String selectedCity;
    private ArrayList<OrderDescription> orders = new ArrayList<OrderDescription>();
    private ArrayList<ShopItem> favourites = new ArrayList<ShopItem>();
    /**
     * A single object from ListenerSupportFactory serves two roles: as an IFavouritesListener it
     * sends notifications, and cast to IListenerSupport it registers and removes listeners.
     */
    private final IFavouritesListener listeners;

    public void addFavouritesListener(IFavouritesListener listener) { ((IListenerSupport) listeners).addListener(listener); }
    public void removeFavouritesListener(IFavouritesListener listener) { ((IListenerSupport) listeners).removeListener(listener); }


    public ProfileStorage(Context context) {
        super(context);
        // tryLoad runs before the listener support exists, so listeners cannot be notified during
        // loading.
        tryLoad();
        listeners = ListenerSupportFactory.createListenerSupport(IFavouritesListener.class);
    }

    public ShopItem[] getFavourites() {
        return favourites.toArray(new ShopItem[favourites.size()]);
    }

    public void addFavourite(ShopItem item) {
        // The item is appended without checking for an existing entry with the same id, so adding
        // it twice stores it twice.
        favourites.add(item);
        trySave();
        listeners.changedFavourites();
    }

    public void removeFavourite(ShopItem item) {
        for (ShopItem i : favourites) {
            // Favourites match by id, not by object identity. Only the first match is removed, and
            // the break stops iterating the list it just changed, which would otherwise throw
            // ConcurrentModificationException.
            if (i.id.equals(item.id)) {
                favourites.remove(i);
                break;
            }
        }
        // Saving and notifying happen even when no item matched.
        trySave();
        listeners.changedFavourites();
    }

    public void clearFavourites() {
        favourites.clear();
        trySave();
        listeners.changedFavourites();
    }

    public boolean isFavourite(ShopItem item) {
        for (ShopItem i : favourites) {
            if (i.id.equals(item.id)) return true;
        }
        return false;
    }

    public String getSelectedCity() {
        return selectedCity;
    }

    public void setSelectedCity(String selectedCity) {
        this.selectedCity = selectedCity;
        // A city change is saved but is not announced to any listener.
        trySave();
    }

    public OrderDescription[] getOrders() {
        return orders.toArray(new OrderDescription[orders.size()]);
    }

    public void addOrder(OrderDescription description) {
        orders.add(description);
        trySave();
    }
}
