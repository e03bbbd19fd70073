// Stand-in for the Google Maps SDK's UiSettings (Google Play services cannot run here): keeps the
// flags set on it.
package com.google.android.gms.maps;

/**
 * Only stored; the SDK applies them.
 */
public final class UiSettings {
    private boolean m_rotateGesturesEnabled = true;
    private boolean m_tiltGesturesEnabled = true;
    private boolean m_myLocationButtonEnabled = true;
    private boolean m_zoomControlsEnabled;

    public void setRotateGesturesEnabled(boolean enabled) {
        m_rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        m_tiltGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        m_myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        m_zoomControlsEnabled = enabled;
    }
}
