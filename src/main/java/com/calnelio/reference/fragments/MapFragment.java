/*
 * Map screen that puts a marker for every shop with coordinates in the chosen city, moves the
 * camera to the first of them and sets the activity title to the city.
 */
package com.calnelio.reference.fragments;

import android.os.Bundle;
import android.text.Html;

import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.model.CityShops;
import com.calnelio.reference.model.ShopAddress;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A marker per shop of the chosen city. CityShops is not saved, so after recreation the map is
 * empty.
 */
public class MapFragment extends SupportMapFragment {
    private CityShops cityShops;

    public void setCityShops(CityShops cityShops) {
        this.cityShops = cityShops;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once per created view, so each new map gets its markers once.
        GoogleMap map = getMap();
        // getMap is null when the map cannot be shown, and without shops there is nothing to
        // place.
        if (map == null || cityShops == null) {
            return;
        }
        LatLng first = null;
        for (ShopAddress address : cityShops.getShopAddresses()) {
            // Coordinates are millionths of a degree; 0 and 0 means the shop has none.
            if (address.getLatitude() == 0 && address.getLongitude() == 0) {
                continue;
            }
            // For example, a latitude of 55750000 becomes 55.75 degrees.
            LatLng position = new LatLng(address.getLatitude() / 1E6, address.getLongitude() / 1E6);
            // The marker title is the address with its HTML markup turned into plain text; the
            // phone is the snippet.
            map.addMarker(new MarkerOptions()
                    .position(position)
                    .title(Html.fromHtml(address.getAddress()).toString())
                    .snippet(address.getPhone()));
            if (first == null) {
                first = position;
            }
        }
        if (first != null) {
            // Zoom 11 centred on the first placed shop; with no placed shops the camera stays
            // where it was.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 11f));
        }
    }

    @Override
    public void onResume() {
        // The host must be a MainDashboardActivity; without city shops the title falls back to a
        // fixed string.
        super.onResume();
        ((MainDashboardActivity) getActivity()).updateTitle(cityShops != null ? cityShops.getCity() : "Карта");
    }
}
