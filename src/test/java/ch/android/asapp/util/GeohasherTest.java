/*
 * Checks encode against a fixed twelve-character hash. Decoding and re-encoding must keep a point
 * within 1e-6 degrees and keep a five-character hash as the prefix of the new hash.
 */
package ch.android.asapp.util;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class GeohasherTest {

    private final Geohasher gh = new Geohasher();

    @Test
    public void encodesStandardGeohashAndDecodesBackIntoItsCell() {
        assertEquals("u4pruydqqvj8", gh.encode(new LatLng(57.64911, 10.40744)));
        LatLng zurich = new LatLng(47.376887, 8.541694);
        LatLng decoded = gh.decode(gh.encode(zurich));
        assertEquals(zurich.latitude, decoded.latitude, 1e-6);
        assertEquals(zurich.longitude, decoded.longitude, 1e-6);
        assertEquals("9q8yy", gh.encode(gh.decode("9q8yy")).substring(0, 5));
    }
}
