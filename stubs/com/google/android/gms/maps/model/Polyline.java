// Stand-in for the Google Maps SDK's Polyline (Google Play services cannot run here): a line on a
// GoogleMap, made by addPolyline; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final Marker.Owner m_owner;
    private final List<LatLng> m_points;
    private final int m_color;
    private final float m_width;
    private final boolean m_clickable;

    public Polyline(Marker.Owner owner, PolylineOptions options) {
        m_owner = owner;
        m_points = new ArrayList<>(options.m_points);
        m_color = options.m_color;
        m_width = options.m_width;
        m_clickable = options.m_clickable;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(m_points);
    }

    public float getWidth() {
        return m_width;
    }

    public boolean isClickable() {
        return m_clickable;
    }

    public void remove() {
        m_owner.onRemove(this);
    }
}
