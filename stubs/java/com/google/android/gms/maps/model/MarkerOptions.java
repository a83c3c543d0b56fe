// Stand-in for the Google Maps MarkerOptions (the maps library can't be had here): what a new marker shows.
package com.google.android.gms.maps.model;

/** Title, snippet, position and icon of a marker to be added. */
public final class MarkerOptions {

    private String mTitle;
    private String mSnippet;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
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
