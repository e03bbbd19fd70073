// Stand-in for the Google Maps SDK's CircleOptions (Google Play services cannot run here): keeps
// what is set on it for GoogleMap.addCircle.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng m_center;
    double m_radius;
    int m_strokeColor = 0xff000000;
    int m_fillColor;
    float m_strokeWidth = 10f;

    public CircleOptions center(LatLng center) {
        m_center = center;
        return this;
    }

    public CircleOptions radius(double radiusMeters) {
        m_radius = radiusMeters;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        m_strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        m_fillColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        m_strokeWidth = width;
        return this;
    }
}
