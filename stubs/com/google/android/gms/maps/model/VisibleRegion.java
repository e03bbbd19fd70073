// Stand-in for the Google Maps SDK's VisibleRegion (Google Play services cannot run here): the
// bounds of what the map view shows.
package com.google.android.gms.maps.model;

/**
 * Bounds only; the SDK's also holds four corners.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
