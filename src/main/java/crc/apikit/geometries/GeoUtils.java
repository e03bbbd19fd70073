package crc.apikit.geometries;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Distances, angles and map scales on the earth (WGS84 for the lengths of a degree, the spherical
 * Web Mercator of the map for zoom levels).
 */
public class GeoUtils
{
    /**
     * The international mile is exactly 1609.344 m.
     */
    private static final double METERS_PER_MILE = 1609.344;
    /**
     * Metres per dp at the equator at zoom 0: the equator's length over a 256 dp world.
     */
    private static final double EQUATOR_METERS_PER_DP_AT_ZOOM_0 = 2 * Math.PI * 6378137 / 256;

    /**
     * A compass bearing (degrees clockwise from north) as a maths angle (radians counter-clockwise
     * from east) in [0, 2π): bearing 0 gives π/2, bearing 90 gives 0.
     */
    public static double getCartesianAngleFromBearing(double bearing)
    {
        // Java's % keeps the sign of the dividend: bearing 180 gives -90, which becomes 270, i.e.
        // 3π/2.
        double degrees = (90 - bearing) % 360;
        if (degrees < 0)
        {
            degrees += 360;
        }
        double radians = Math.toRadians(degrees);
        // A tiny negative remainder plus 360 can round to exactly 360.0, which would give 2π; that
        // maps to 0 to keep the range half-open.
        return radians >= 2 * Math.PI ? 0 : radians;
    }

    /**
     * The length of one degree of latitude at the latitude, about 110574 m at the equator and
     * 111694 m at the poles.
     */
    public static double getLatitudinalMetersPerDegreeAtLatitude(double latitude)
    {
        double phi = Math.toRadians(latitude);
        // At 45°: cos 90° = 0 and cos 180° = -1, so 111132.92 - 1.175 ≈ 111131.75 m.
        return 111132.92 - 559.82 * Math.cos(2 * phi) + 1.175 * Math.cos(4 * phi) - 0.0023 * Math.cos(6 * phi);
    }

    /**
     * The length of one degree of longitude at the latitude, about 111320 m at the equator and 0
     * at the poles.
     */
    public static double getLongitudinalMetersPerDegreeAtLatitude(double latitude)
    {
        double phi = Math.toRadians(latitude);
        // At 45°: 78780.78 + 66.11 - 0.08 ≈ 78847 m.
        return 111412.84 * Math.cos(phi) - 93.5 * Math.cos(3 * phi) + 0.118 * Math.cos(5 * phi);
    }

    public static double getMilesFromMeters(double meters)
    {
        return meters / METERS_PER_MILE;
    }

    /**
     * The zoom level at which a map widthDp wide shows metersWide across at the latitude.
     */
    public static double getZoomForMetersWide(double metersWide, double widthDp, double latitude)
    {
        // Mercator shrinks metres per dp by cos(latitude). At the equator 1000 m across 400 dp
        // gives log2(156543.03 × 400 / 1000) ≈ 15.93. Latitude ±90 or zero metres gives an
        // infinite zoom.
        double metersPerDpAtZoom0 = EQUATOR_METERS_PER_DP_AT_ZOOM_0 * Math.cos(Math.toRadians(latitude));
        return Math.log(metersPerDpAtZoom0 * widthDp / metersWide) / Math.log(2);
    }

    /**
     * The screen points (dp) that a distance covers at the latitude and zoom.
     */
    public static double getScreenPointsForDistanceAtLatitudeAndZoom(double meters, double latitude, float zoom)
    {
        // Each zoom level halves metres per dp: equator, zoom 10 gives 152.87 m/dp, so 1000 m ≈
        // 6.54 dp.
        double metersPerDp = EQUATOR_METERS_PER_DP_AT_ZOOM_0 * Math.cos(Math.toRadians(latitude)) / Math.pow(2, zoom);
        return meters / metersPerDp;
    }

    /**
     * A box metersWide wide and high centred on the point.
     */
    public static LatLngBounds calculateBounds(LatLng center, double metersWide)
    {
        double halfLat = metersWide / 2 / getLatitudinalMetersPerDegreeAtLatitude(center.latitude);
        double halfLon = metersWide / 2 / getLongitudinalMetersPerDegreeAtLatitude(center.latitude);
        // LatLng clamps latitude to ±90 and wraps longitude, so a box reaching a pole or the 180th
        // meridian is clipped or wraps.
        return new LatLngBounds(new LatLng(center.latitude - halfLat, center.longitude - halfLon),
                new LatLng(center.latitude + halfLat, center.longitude + halfLon));
    }

    /**
     * The bounds grown by the distance on every side (degrees of longitude measured at the
     * latitude of the side farther from the equator, so no side comes out short).
     */
    public static LatLngBounds padBounds(LatLngBounds bounds, double meters)
    {
        // A degree of longitude is shortest at the latitude farthest from the equator, so
        // measuring there gives the largest longitude pad.
        double latitude = Math.max(Math.abs(bounds.southwest.latitude), Math.abs(bounds.northeast.latitude));
        double padLat = meters / getLatitudinalMetersPerDegreeAtLatitude(latitude);
        double padLon = meters / getLongitudinalMetersPerDegreeAtLatitude(latitude);
        return new LatLngBounds(new LatLng(bounds.southwest.latitude - padLat, bounds.southwest.longitude - padLon),
                new LatLng(bounds.northeast.latitude + padLat, bounds.northeast.longitude + padLon));
    }
}
