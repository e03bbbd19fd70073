// Stand-in for the Google Maps SDK's Marker (Google Play services cannot run here): a marker on a
// GoogleMap, made by addMarker; remove() takes it off that map.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Called by remove() to take this marker off the map that holds it. */
    public interface Owner {
        void onRemove(Object shape);

        void onShowInfoWindow(Marker marker);
    }

    private final Owner m_owner;
    private LatLng m_position;
    private BitmapDescriptor m_icon;
    private float m_anchorU;
    private float m_anchorV;
    private boolean m_visible;
    /**
     * Fixed here; the SDK's Marker also has setZIndex, setTitle and setSnippet.
     */
    private final float m_zIndex;
    private final String m_title;
    private final String m_snippet;

    public Marker(Owner owner, MarkerOptions options) {
        if (options.m_position == null) {
            throw new IllegalArgumentException("no position is set");
        }
        m_owner = owner;
        m_position = options.m_position;
        m_icon = options.m_icon;
        m_anchorU = options.m_anchorU;
        m_anchorV = options.m_anchorV;
        m_visible = options.m_visible;
        m_zIndex = options.m_zIndex;
        m_title = options.m_title;
        m_snippet = options.m_snippet;
    }

    public LatLng getPosition() {
        return m_position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null");
        }
        m_position = position;
    }

    public BitmapDescriptor getIcon() {
        return m_icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        m_icon = icon;
    }

    public void setAnchor(float u, float v) {
        m_anchorU = u;
        m_anchorV = v;
    }

    /** The anchor's horizontal place in the icon, 0 (left) to 1 (right). */
    public float getAnchorU() {
        return m_anchorU;
    }

    /** The anchor's vertical place in the icon, 0 (top) to 1 (bottom). */
    public float getAnchorV() {
        return m_anchorV;
    }

    public boolean isVisible() {
        return m_visible;
    }

    public void setVisible(boolean visible) {
        m_visible = visible;
    }

    public float getZIndex() {
        return m_zIndex;
    }

    public String getTitle() {
        return m_title;
    }

    public String getSnippet() {
        return m_snippet;
    }

    public void showInfoWindow() {
        m_owner.onShowInfoWindow(this);
    }

    public void remove() {
        m_owner.onRemove(this);
    }
}
