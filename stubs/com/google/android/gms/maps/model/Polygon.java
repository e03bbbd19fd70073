// Stand-in for the Google Maps SDK's Polygon (Google Play services cannot run here): an area on a
// GoogleMap, made by addPolygon; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final Marker.Owner m_owner;
    private final List<LatLng> m_points;
    private final int m_fillColor;
    private final int m_strokeColor;

    public Polygon(Marker.Owner owner, PolygonOptions options) {
        m_owner = owner;
        m_points = new ArrayList<>(options.m_points);
        m_fillColor = options.m_fillColor;
        m_strokeColor = options.m_strokeColor;
    }

    public void remove() {
        m_owner.onRemove(this);
    }
}
