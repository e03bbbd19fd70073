// Stand-in for the Google Maps SDK's CameraUpdate (Google Play services cannot run here): a camera
// change that GoogleMap applies to its current camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera after this update, from the map's current camera and view. */
    abstract CameraPosition apply(GoogleMap map);
}
