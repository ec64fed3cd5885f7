// Stand-in for Google Maps v2's SupportMapFragment: a plain empty view and a GoogleMap that only
// records what is put on it. No map is drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap();
        return new FrameLayout(getActivity());
    }

    /**
     * The map of the current view, or null while there is no view.
     */
    public final GoogleMap getMap() {
        return getView() != null ? map : null;
    }
}
