// Stand-in for Google Maps v2's GoogleMap: keeps the markers added and the last camera move, so
// they can be read back (getMarkers, getCameraUpdate are stand-in only). Draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraUpdate cameraUpdate;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle(), options.getSnippet());
        markers.add(marker);
        return marker;
    }

    public final void moveCamera(CameraUpdate update) {
        cameraUpdate = update;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public CameraUpdate getCameraUpdate() {
        return cameraUpdate;
    }
}
