// Stand-in for Google's map (a renderer that is not served): it keeps the markers, the camera and
// the info window listener that the app gives it, and writes the markers' titles into its view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<Marker>();
    public CameraUpdate camera;
    public OnInfoWindowClickListener infoWindowClickListener;
    private final TextView view;
    private int nextId;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options);
        markers.add(marker);
        view.append(options.title + "\n");
        return marker;
    }

    public void clear() {
        markers.clear();
        view.setText("");
    }

    /**
     * Only records the update; Google's map moves its camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    /**
     * Does nothing here; Google's map shows its my-location layer and needs location permission
     * for that.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }
}
