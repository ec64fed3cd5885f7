package com.calnelio.reference.model;

/**
 * Holds one shop location: id, address, metro, phone, hours, URL, integer latitude and longitude,
 * and an icon. Every field is set once in the constructor and read through a getter. The
 * constructor's arguments come in a different order from the fields: id, address, icon, metro,
 * phone, hours, url, then the two coordinates. An icon given as the text "null" is stored as null,
 * so getIcon returns null both for that text and for a null argument.
 */
public class ShopAddress {
    private String address;
    private String id;
    private String metro;
    private String phone;
    private String hours;
    private String url;
    private int latitude;
    private int longitude;
    private String icon;

    public ShopAddress(String id, String address, String icon, String metro, String phone, String hours, String url, int latitude, int longitude) {
        this.id = id;
        this.address = address;
        this.metro = metro;
        this.phone = phone;
        this.hours = hours;
        this.url = url;
        this.latitude = latitude;
        this.longitude = longitude;
        // the literal text "null" means no icon
        if (icon != null && icon.equals("null")) this.icon = null; else this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getMetro() {
        return metro;
    }

    public String getPhone() {
        return phone;
    }

    public String getHours() {
        return hours;
    }

    public String getUrl() {
        return url;
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public String getIcon() {
        return icon;
    }
}
