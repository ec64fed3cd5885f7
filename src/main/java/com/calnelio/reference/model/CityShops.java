/*
 * Pairs a city name with its shop addresses; the array is stored and returned as passed, not
 * copied.
 */
package com.calnelio.reference.model;

/**
 * The shops of one city.
 */
public class CityShops {
    private String city;
    private ShopAddress[] shopAddresses;

    public CityShops(String city, ShopAddress[] shopAddresses) {
        this.city = city;
        this.shopAddresses = shopAddresses;
    }

    public String getCity() {
        return city;
    }

    public ShopAddress[] getShopAddresses() {
        return shopAddresses;
    }
}
