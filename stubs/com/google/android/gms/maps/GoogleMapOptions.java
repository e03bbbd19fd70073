// Stand-in for the Google Maps SDK's GoogleMapOptions (Google Play services cannot run here):
// keeps what is set on it for SupportMapFragment.newInstance.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    /**
     * This field and m_zoomGesturesEnabled are never read by GoogleMap, so unlike the SDK they
     * change nothing: there is no compass and there are no zoom gestures.
     */
    boolean m_compassEnabled = true;
    boolean m_rotateGesturesEnabled = true;
    boolean m_scrollGesturesEnabled = true;
    boolean m_tiltGesturesEnabled = true;
    boolean m_zoomControlsEnabled;
    boolean m_zoomGesturesEnabled = true;
    int m_mapType = GoogleMap.MAP_TYPE_NORMAL;

    public GoogleMapOptions compassEnabled(boolean enabled) {
        m_compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        m_rotateGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        m_scrollGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        m_tiltGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        m_zoomControlsEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        m_zoomGesturesEnabled = enabled;
        return this;
    }

    public GoogleMapOptions mapType(int mapType) {
        m_mapType = mapType;
        return this;
    }
}
