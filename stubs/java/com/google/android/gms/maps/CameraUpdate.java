// Stand-in for the Google Maps CameraUpdate (the maps library can't be had here): a camera move.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A new camera target, with a new zoom or NaN to keep the current one. */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
