package crc.carsapp.util.tasks;

import com.google.android.gms.maps.model.BitmapDescriptor;

import crc.carsapp.util.GoogleMapsMarkerWrapper;

/**
 * The following class is a data wrapper that transfers the marker that needs to be updated and the
 * corresponding image to the UI thread.
 */
class CameraClusterImageTaskResultWrapper {
    /**
     * Set on the background thread and read only in onPostExecute, so it has no getters.
     */
    final GoogleMapsMarkerWrapper m_marker;
    /**
     * Icon built off the UI thread; it is applied to the marker only on the UI thread.
     */
    final BitmapDescriptor m_bitmapDescriptor;

    CameraClusterImageTaskResultWrapper(final GoogleMapsMarkerWrapper marker, final BitmapDescriptor bitmapDescriptor) {
        m_marker = marker;
        m_bitmapDescriptor = bitmapDescriptor;
    }
}
