package crc.carsapp.util.tasks;

import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.util.GoogleMapsMarkerWrapper;

/**
 * The following class is a data wrapper for the image creation tasks for sign markers.
 */
public class SignMarkerImageAsyncTaskDataWrapper {
    /**
     * The marker that receives the sign icon once it has been built in the background.
     */
    private final GoogleMapsMarkerWrapper m_marker;
    /**
     * Passed to the image cache to choose which sign icon to build.
     */
    private final RoadSign m_roadSign;

    public SignMarkerImageAsyncTaskDataWrapper(final GoogleMapsMarkerWrapper marker, final RoadSign roadSign) {
        m_marker = marker;
        m_roadSign = roadSign;
    }

    GoogleMapsMarkerWrapper getMarker() {
        return m_marker;
    }

    RoadSign getRoadSign() {
        return m_roadSign;
    }
}
