// Stand-in for the Google Maps SDK's Circle (Google Play services cannot run here): a circle on a
// GoogleMap, made by addCircle; remove() takes it off that map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final Marker.Owner m_owner;
    private final LatLng m_center;
    private final double m_radius;

    public Circle(Marker.Owner owner, CircleOptions options) {
        if (options.m_center == null) {
            throw new IllegalArgumentException("no center is set");
        }
        m_owner = owner;
        m_center = options.m_center;
        m_radius = options.m_radius;
    }

    public void remove() {
        m_owner.onRemove(this);
    }
}
