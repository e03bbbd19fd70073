// Stand-in for the Google Maps SDK's CameraPosition (Google Play services cannot run here): the
// camera's target and zoom level.
package com.google.android.gms.maps.model;

/**
 * No tilt or bearing, unlike the SDK.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
