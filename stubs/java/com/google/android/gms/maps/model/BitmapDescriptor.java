// Stand-in for the Google Maps BitmapDescriptor (the maps library can't be had here): a marker image by resource id.
package com.google.android.gms.maps.model;

/** The image of a marker, kept as the drawable resource it comes from. */
public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
