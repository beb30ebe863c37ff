// Stand-in for Google's placed marker (a renderer that is not served).
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    public final MarkerOptions options;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }
}
