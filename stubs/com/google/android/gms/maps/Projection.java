// Stand-in for the Google Maps SDK's Projection (Google Play services cannot run here): a
// Web Mercator projection of the camera's target and zoom over the map view's size and padding.
// A world is 256 dp wide at zoom 0 and doubles with each zoom level.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double MAX_LATITUDE = 85.05112877980659;

    private final CameraPosition m_camera;
    private final int m_width;
    private final int m_height;
    private final int[] m_padding;
    private final double m_worldSize;

    /**
     * Bearing and tilt play no part, unlike the SDK, whose projection also rotates and tilts with
     * the camera.
     */
    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        m_camera = camera;
        m_width = width;
        m_height = height;
        m_padding = padding.clone();
        m_worldSize = worldSize(camera.zoom, density);
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** x on a world of width 1 (0 at longitude -180). */
    static double unitX(double longitude) {
        return longitude / 360.0 + 0.5;
    }

    /** y on a world of height 1 (0 at the north edge). */
    static double unitY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOfUnitY(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private double centerX() {
        return m_padding[0] + (m_width - m_padding[0] - m_padding[2]) / 2.0;
    }

    private double centerY() {
        return m_padding[1] + (m_height - m_padding[1] - m_padding[3]) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (unitX(location.longitude) - unitX(m_camera.target.longitude)) * m_worldSize;
        // The shorter way round the world.
        dx = ((dx + m_worldSize / 2) % m_worldSize + m_worldSize) % m_worldSize - m_worldSize / 2;
        double dy = (unitY(location.latitude) - unitY(m_camera.target.latitude)) * m_worldSize;
        return new Point((int) Math.round(centerX() + dx), (int) Math.round(centerY() + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = unitX(m_camera.target.longitude) + (point.x - centerX()) / m_worldSize;
        double y = unitY(m_camera.target.latitude) + (point.y - centerY()) / m_worldSize;
        y = Math.max(0.0, Math.min(1.0, y));
        return new LatLng(latitudeOfUnitY(y), (x - 0.5) * 360.0);
    }

    /** The part of the view inside the padding. */
    public VisibleRegion getVisibleRegion() {
        int left = m_padding[0];
        int top = m_padding[1];
        int right = m_width - m_padding[2];
        int bottom = m_height - m_padding[3];
        LatLng southwest = fromScreenLocation(new Point(left, bottom));
        LatLng northeast = fromScreenLocation(new Point(right, top));
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (right - left >= m_worldSize) {
            west = -180.0;
            east = Math.nextDown(180.0);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(southwest.latitude, west),
                new LatLng(northeast.latitude, east)));
    }
}
