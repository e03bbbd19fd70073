package crc.apikit.geometries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

/**
 * The distance, bearing and bounds rules behind Tell Me (distances in miles, the knowledge cone's
 * direction and fetch box), the map scale and the album maps' zoom and padded fetch bounds.
 */
public class GeoUtilsTest
{
    /**
     * Tolerance for the exact angle and bounds results; the distance tests give their own wider
     * tolerances.
     */
    private static final double EPSILON = 1e-9;

    @Test
    public void compassBearingsBecomeCounterClockwiseAnglesFromEast()
    {
        assertEquals(Math.PI / 2, GeoUtils.getCartesianAngleFromBearing(0), EPSILON);
        assertEquals(0, GeoUtils.getCartesianAngleFromBearing(90), EPSILON);
        assertEquals(3 * Math.PI / 2, GeoUtils.getCartesianAngleFromBearing(180), EPSILON);
        assertEquals(Math.PI, GeoUtils.getCartesianAngleFromBearing(270), EPSILON);
        // Bearings past a full turn wrap: 405° points like 45°, which is 90 − 45 = 45° from east,
        // or π/4.
        assertEquals(Math.PI / 4, GeoUtils.getCartesianAngleFromBearing(405), EPSILON);
        // 90 − 135 = −45°, carried into the range by a full turn to 315°, which is 7π/4.
        assertEquals(7 * Math.PI / 4, GeoUtils.getCartesianAngleFromBearing(135), EPSILON);
        // never 2π or more, which the knowledge cone refuses
        assertTrue(GeoUtils.getCartesianAngleFromBearing(90 + 1e-13) < 2 * Math.PI);
    }

    @Test
    public void distancesAndDegreeLengths()
    {
        // A mile is 1609.344 m, and 16 × 1609.344 = 25749.504.
        assertEquals(16.0, GeoUtils.getMilesFromMeters(25749.504), 1e-6);
        // A degree of latitude grows longer toward the poles, from about 110574 m at the equator
        // to about 111132 m at 45°.
        assertEquals(110574, GeoUtils.getLatitudinalMetersPerDegreeAtLatitude(0), 1);
        assertEquals(111132, GeoUtils.getLatitudinalMetersPerDegreeAtLatitude(45), 1);
        assertEquals(111320, GeoUtils.getLongitudinalMetersPerDegreeAtLatitude(0), 1);
        // a degree of longitude at 60° is about half of one at the equator
        assertEquals(55800, GeoUtils.getLongitudinalMetersPerDegreeAtLatitude(60), 10);
    }

    @Test
    public void zoomAndScreenPointsAreInverse()
    {
        // The zoom is chosen so that 25749.5 m at latitude 45 fills 360 screen points; the next
        // assertion turns that zoom back into points.
        double zoom = GeoUtils.getZoomForMetersWide(25749.5, 360, 45);
        assertEquals(360, GeoUtils.getScreenPointsForDistanceAtLatitudeAndZoom(25749.5, 45, (float) zoom), 0.01);
        // twice the distance across the same width is one zoom level out
        assertEquals(zoom - 1, GeoUtils.getZoomForMetersWide(2 * 25749.5, 360, 45), EPSILON);
    }

    @Test
    public void boundsAroundAPointAndPaddedBounds()
    {
        LatLng center = new LatLng(45, -93.2);
        LatLngBounds box = GeoUtils.calculateBounds(center, 25749.5);
        double kmPerDegreeLat = GeoUtils.getLatitudinalMetersPerDegreeAtLatitude(45) / 1000;
        // The box spans the whole distance from south to north, about 25.75 km, so it reaches half
        // of it, about 12.87 km, on each side of the center.
        assertEquals(25.7495 / kmPerDegreeLat, box.northeast.latitude - box.southwest.latitude, 1e-9);
        assertTrue(box.contains(new LatLng(45 + 12.8 / kmPerDegreeLat, -93.2)));
        assertFalse(box.contains(new LatLng(45 + 13 / kmPerDegreeLat, -93.2)));

        LatLngBounds view = new LatLngBounds(new LatLng(44.9, -93.3), new LatLng(45.0, -93.1));
        // Padding adds the whole distance on each side of the view rather than half, so 25.7 km
        // past the top edge is inside and 25.8 km is outside.
        LatLngBounds padded = GeoUtils.padBounds(view, 25749.5);
        assertTrue(padded.contains(new LatLng(45.0 + 25.7 / kmPerDegreeLat, -93.2)));
        assertFalse(padded.contains(new LatLng(45.0 + 25.8 / kmPerDegreeLat, -93.2)));
        double kmPerDegreeLon = GeoUtils.getLongitudinalMetersPerDegreeAtLatitude(45) / 1000;
        // To the west the padding is measured in degrees of longitude at 45°, which are shorter
        // than degrees of latitude.
        assertTrue(padded.contains(new LatLng(44.95, -93.3 - 25.7 / kmPerDegreeLon)));
        assertFalse(padded.contains(new LatLng(44.95, -93.3 - 26.0 / kmPerDegreeLon)));
    }
}
