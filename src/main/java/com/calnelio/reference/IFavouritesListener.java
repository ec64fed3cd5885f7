/*
 * Callback invoked when the favourites change; it carries no details of the change.
 */
package com.calnelio.reference;

public interface IFavouritesListener {

    void changedFavourites();

}
