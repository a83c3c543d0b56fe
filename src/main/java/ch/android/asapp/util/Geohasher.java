package ch.android.asapp.util;

import com.google.android.gms.maps.model.LatLng;

/**
 * Converts between positions and geohash strings, so a map position can be kept as text.
 */
public class Geohasher {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final int PRECISION = 12;

    /**
     * Returns the 12 character geohash of the cell holding the position.
     */
    public String encode(LatLng latLng) {
        double[] lat = {-90.0, 90.0};
        double[] lon = {-180.0, 180.0};
        StringBuilder hash = new StringBuilder(PRECISION);
        boolean isLon = true;
        int bits = 0;
        int ch = 0;
        while (hash.length() < PRECISION) {
            // Bits alternate between longitude and latitude, longitude first; each halves the range.
            double[] range = isLon ? lon : lat;
            double value = isLon ? latLng.longitude : latLng.latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            isLon = !isLon;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    /**
     * Returns the centre of the cell of a lower-case geohash such as encode gives.
     */
    public LatLng decode(String geohash) {
        double[] lat = {-90.0, 90.0};
        double[] lon = {-180.0, 180.0};
        boolean isLon = true;
        for (char c : geohash.toCharArray()) {
            int ch = BASE32.indexOf(c);
            for (int mask = 16; mask > 0; mask >>= 1) {
                double[] range = isLon ? lon : lat;
                double mid = (range[0] + range[1]) / 2;
                if ((ch & mask) != 0) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                isLon = !isLon;
            }
        }
        return new LatLng((lat[0] + lat[1]) / 2, (lon[0] + lon[1]) / 2);
    }
}
