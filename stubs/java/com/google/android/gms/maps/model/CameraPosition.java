// Stand-in for the Google Maps CameraPosition (the maps library can't be had here): target and zoom.
package com.google.android.gms.maps.model;

/** Where the map's camera points and how far it is zoomed in. */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
