/*
 * Lets callers ask whether a marker wrapper belongs to an implementer.
 */
package crc.carsapp.overlayManagers;

import crc.carsapp.util.GoogleMapsMarkerWrapper;

public interface OverlayQueryable {

    boolean hasMarker(GoogleMapsMarkerWrapper markerWrapper);
}
