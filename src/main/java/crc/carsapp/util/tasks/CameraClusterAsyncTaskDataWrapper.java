package crc.carsapp.util.tasks;

import crc.carsapp.util.GoogleMapsMarkerWrapper;

/**
 * The following class is a data wrapper for the image creation tasks for camera cluster markers.
 */
public class CameraClusterAsyncTaskDataWrapper {
    /**
     * The marker whose icon is built in the background; the task skips it if it is removed before
     * its turn comes.
     */
    private final GoogleMapsMarkerWrapper m_marker;
    /**
     * Number of cameras in the cluster, passed to the image cache to build the cluster icon.
     */
    private final int m_clusterSize;

    public CameraClusterAsyncTaskDataWrapper(final GoogleMapsMarkerWrapper marker, final int clusterSize) {
        m_marker = marker;
        m_clusterSize = clusterSize;
    }

    public GoogleMapsMarkerWrapper getMarker() {
        return m_marker;
    }

    public int getClusterSize() {
        return m_clusterSize;
    }
}
