// Stand-in for the Google Maps Marker (the maps library can't be had here): a marker placed on the map.
package com.google.android.gms.maps.model;

/** A marker on the map, as its options gave it. */
public final class Marker {

    private final String mTitle;
    private final String mSnippet;
    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;

    public Marker(MarkerOptions options) {
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
