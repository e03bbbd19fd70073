// Stand-in for the Google Maps SDK's PolylineOptions (Google Play services cannot run here):
// keeps what is set on it for GoogleMap.addPolyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> m_points = new ArrayList<>();
    int m_color = 0xff000000;
    float m_width = 10f;
    boolean m_clickable;
    float m_zIndex;

    public PolylineOptions add(LatLng point) {
        m_points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            m_points.add(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        m_color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        m_width = width;
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        m_clickable = clickable;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        m_zIndex = zIndex;
        return this;
    }
}
