// Stand-in for the Google Maps SDK's PolygonOptions (Google Play services cannot run here): keeps
// what is set on it for GoogleMap.addPolygon.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    final List<LatLng> m_points = new ArrayList<>();
    int m_fillColor;
    int m_strokeColor = 0xff000000;
    float m_strokeWidth = 10f;
    boolean m_clickable;

    public PolygonOptions add(LatLng point) {
        m_points.add(point);
        return this;
    }

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            m_points.add(point);
        }
        return this;
    }

    public PolygonOptions fillColor(int color) {
        m_fillColor = color;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        m_strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        m_strokeWidth = width;
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        m_clickable = clickable;
        return this;
    }
}
