package crc.carsapp.util.tasks;

import com.google.android.gms.maps.model.BitmapDescriptor;

import crc.carsapp.util.GoogleMapsMarkerWrapper;

/**
 * The following class is a data wrapper that transfers the marker that needs to be updated and the
 * corresponding image to the UI thread.
 */
class SignsMarkerImageTaskResultWrapper {
    /**
     * Set on the background thread and read only in onPostExecute, so it has no getters.
     */
    final GoogleMapsMarkerWrapper m_marker;
    /**
     * May be null if the cache could not build an icon. It is applied as returned.
     */
    final BitmapDescriptor m_bitmapDescriptor;

    SignsMarkerImageTaskResultWrapper(final GoogleMapsMarkerWrapper marker, final BitmapDescriptor bitmapDescriptor) {
        m_marker = marker;
        m_bitmapDescriptor = bitmapDescriptor;
    }
}
