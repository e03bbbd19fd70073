/*
 * Downloads a marker icon through GetIconImageAsyncTask, applies it to a map marker and then makes
 * the marker visible. When an overlay manager is supplied, the update happens only if that manager
 * still tracks the marker; without one, the marker is always updated.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import crc.carsapp.overlayManagers.OverlayQueryable;
import crc.carsapp.util.GoogleMapsMarkerWrapper;

public class GetMarkerIconImageAsyncTask extends GetIconImageAsyncTask {
    private final static String LOG_TAG = "GetMarkerIconImageAsyncTask";
    private final GoogleMapsMarkerWrapper m_marker;
    /**
     * Null when the two-argument constructor is used, which turns off the tracking check.
     */
    private OverlayQueryable m_overlayManager;

    public GetMarkerIconImageAsyncTask(final Context context, final GoogleMapsMarkerWrapper marker) {
        super(context);
        m_marker = marker;
    }

    public GetMarkerIconImageAsyncTask(final Context context, final GoogleMapsMarkerWrapper marker,
                                       final OverlayQueryable overlayManager) {
        super(context);
        m_marker = marker;
        m_overlayManager = overlayManager;
    }

    @Override
    protected void onPostExecute(final Bitmap result) {
        // If an overlay manager was provided, check whether the marker is still being tracked by the manager
        if (m_overlayManager == null || m_overlayManager.hasMarker(m_marker)) {
            try {
                // With no image the marker is still made visible, keeping whatever icon it already
                // had.
                if (result != null) {
                    m_marker.setIcon(BitmapDescriptorFactory.fromBitmap(result));
                    m_marker.setAnchor(0.5f, 0.5f);
                }

                m_marker.setVisible(true);
                // Markers flagged keepOnTop reopen their info window after the update.
                if (m_marker.keepOnTop() && m_marker.getMarker() != null) {
                    m_marker.getMarker().showInfoWindow();
                }
            } catch (RuntimeException e) {
                // The marker has been removed in the meantime.
            }
        }
    }
}
