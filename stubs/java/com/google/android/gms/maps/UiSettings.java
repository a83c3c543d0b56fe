// Stand-in for the Google Maps UiSettings (the maps library can't be had here): the map's controls.
package com.google.android.gms.maps;

/** Which controls the map shows. */
public final class UiSettings {

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
