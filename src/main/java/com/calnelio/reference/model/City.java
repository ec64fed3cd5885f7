package com.calnelio.reference.model;

/**
 * Holds a city's title, key and phone number. All three are set only by the constructor and read
 * through getters, because the fields are private and have no setters.
 */
public class City {
    public String getPhone() {
        return phone;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    private String title;
    private String key;
    private String phone;

    public City(String title, String key, String phone) {
        this.title = title;
        this.key = key;
        this.phone = phone;
    }
}
