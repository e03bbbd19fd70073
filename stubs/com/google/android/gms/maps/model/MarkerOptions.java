// Stand-in for the Google Maps SDK's MarkerOptions (Google Play services cannot run here): keeps
// what is set on it for GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng m_position;
    BitmapDescriptor m_icon;
    float m_anchorU = 0.5f;
    float m_anchorV = 1.0f;
    boolean m_visible = true;
    float m_zIndex;
    String m_title;
    String m_snippet;

    /**
     * Keeps a null position without complaint, and the Marker constructor throws later. The SDK's
     * position() throws IllegalArgumentException at once.
     */
    public MarkerOptions position(LatLng position) {
        m_position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        m_icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        m_anchorU = u;
        m_anchorV = v;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        m_visible = visible;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        m_zIndex = zIndex;
        return this;
    }

    public MarkerOptions title(String title) {
        m_title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        m_snippet = snippet;
        return this;
    }
}
