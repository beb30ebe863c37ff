// Stand-in for Google's camera move (a renderer that is not served): it keeps what it was made from.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /**
     * Public here; Google's CameraUpdate exposes no fields.
     */
    public final LatLngBounds bounds;
    public final int padding;
    public final Float zoom;

    CameraUpdate(LatLngBounds bounds, int padding, Float zoom) {
        this.bounds = bounds;
        this.padding = padding;
        this.zoom = zoom;
    }
}
