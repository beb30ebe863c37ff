// Stand-in for Google's map fragment (a renderer that is not served): its view lists the titles of
// the markers placed on its map, one a line, so that the screen shows the map's result.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        // Ignores the options, unlike Google's fragment, which applies them to its map.
        return new SupportMapFragment();
    }

    /** The fragment's map, once its view exists; null before, as with the real one. */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        map = new GoogleMap(view);
        return view;
    }
}
