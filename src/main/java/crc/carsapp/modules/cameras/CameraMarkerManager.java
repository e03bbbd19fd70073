/*
 * Keeps one map marker per camera and groups them into screen-grid clusters. addOverlaysForModels
 * creates or moves markers in the inherited m_markers, then forces doCluster. doCluster hides
 * every marker, buckets them into scaled grid cells, and re-shows the markers of sparse cells. For
 * crowded cells it creates hidden cluster markers and passes them to an async task that builds
 * their images. Fetch updates remove the markers of removed cameras before adding new ones.
 * m_clusterMarkers is rebuilt on each recluster and by removeAllOverlays, and isClusterMarker
 * reads it.
 */
package crc.carsapp.modules.cameras;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.tasks.CameraClusterAsyncTaskDataWrapper;
import crc.carsapp.util.tasks.CreateCameraClusterImageAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CameraMarkerManager extends OverlayManager<Camera> {
    private final static String LOG_TAG = "CameraMarkerManager";

    /**
     * Cell size in unscaled units; it is multiplied by scaledDensity before use.
     */
    private static final int CLUSTER_GRID_WIDTH = 100;
    private static final int CLUSTER_GRID_HEIGHT = 100;

    /**
     * Minimum number of markers in one cell for that cell to become a cluster.
     */
    private static final int CLUSTER_COUNT_THRESHOLD_DEFAULT = 5;
    private final int SCALED_GRID_WIDTH;
    private final int SCALED_GRID_HEIGHT;
    /**
     * Set to Integer.MAX_VALUE when clustering is off, so no cell reaches it and every marker is
     * shown individually.
     */
    private final int m_clusterCountThreshold;

    /**
     * Maps an "x,y" grid cell key to the camera markers in that cell. A new map replaces it on
     * every recluster.
     */
    private ConcurrentHashMap<String, ArrayList<GoogleMapsMarkerWrapper>> m_clusters = new
            ConcurrentHashMap<>();
    private List<GoogleMapsMarkerWrapper> m_clusterMarkers = Collections.synchronizedList(new ArrayList<GoogleMapsMarkerWrapper>());
    /**
     * Zoom of the last clustering. The starting value of -1 makes the first doCluster call differ
     * by more than 0.3 at any zoom of zero or more, so that call always clusters.
     */
    private float m_clusterZoomLevel = -1.0f;

    public CameraMarkerManager(Context appContext, GoogleMap map, CameraCollection collection,
                               boolean clusteringActive) {
        SCALED_GRID_WIDTH = getScaledClusterGridWidth(appContext);
        SCALED_GRID_HEIGHT = getScaledClusterGridHeight(appContext);

        m_context = new WeakReference<>(appContext);
        m_map = map;
        // A null collection is replaced with an empty one, so setCollection always receives an
        // object.
        if (collection == null) {
            collection = new CameraCollection();
        }
        setCollection(collection);
        m_clusterCountThreshold = clusteringActive ? CLUSTER_COUNT_THRESHOLD_DEFAULT :
                Integer.MAX_VALUE;
    }

    public static int getScaledClusterGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, scaledDensity 2.0 gives a 200 px cell. The cast truncates any fraction.
        return (int) (CLUSTER_GRID_WIDTH * metrics.scaledDensity);
    }

    public static int getScaledClusterGridHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (CLUSTER_GRID_HEIGHT * metrics.scaledDensity);
    }

    /**
     * Reclusters only if the zoom has moved more than 0.3 since the last clustering.
     */
    public void doCluster() {
        doCluster(false);
    }

    private void doCluster(boolean forceRecluster) {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting clustering of camera markers");

        if (m_map == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "No valid map instance. Cannot cluster camera markers");
            return;
        }

        Projection projection = m_map.getProjection();
        CameraPosition cameraPosition = m_map.getCameraPosition();
        float zoomLevel =  cameraPosition.zoom;

        // With a last zoom of 12.0, a zoom of 12.2 is ignored and 12.4 triggers a recluster. The
        // stored zoom changes only when this triggers, so small steps add up against the last
        // clustering zoom.
        if (Math.abs(zoomLevel - m_clusterZoomLevel) > 0.3f) {
            m_clusterZoomLevel = zoomLevel;
            forceRecluster = true;
        }

        // A forced call with a small zoom change reclusters but keeps the old stored zoom.
        if (!forceRecluster) {
            return;
        }

        // Group the markers by screen grid cell. Cells with enough markers get a cluster marker,
        // the markers of the other cells are shown individually
        m_clusters = new ConcurrentHashMap<>();

        for (GoogleMapsMarkerWrapper marker : getAllMarkers()) {
            // Every marker starts hidden. Only markers in sparse cells are shown again below, and
            // markers in clustered cells stay hidden under their cluster marker.
            marker.setVisible(false);
            Point point = projection.toScreenLocation(marker.getPosition());
            // With 200 px cells, point (250, 130) falls in cell "1,0". Integer division truncates
            // toward zero, so x from -199 to 199 all land in column 0.
            int gridIndexX = point.x / SCALED_GRID_WIDTH;
            int gridIndexY = point.y / SCALED_GRID_HEIGHT;
            // Locale.US keeps the digits ASCII, so parseInt can read the key back later.
            String clusterKey = String.format(Locale.US, "%d,%d", gridIndexX, gridIndexY);
            ArrayList<GoogleMapsMarkerWrapper> cluster = m_clusters.get(clusterKey);
            if (cluster == null) {
                cluster = new ArrayList<>();
                m_clusters.put(clusterKey, cluster);
            }

            cluster.add(marker);
        }

        // The previous cluster markers are removed from the map before the new set is built.
        for (GoogleMapsMarkerWrapper marker : m_clusterMarkers) {
            marker.remove();
        }

        m_clusterMarkers = new ArrayList<>();

        List<CameraClusterAsyncTaskDataWrapper> taskDataList = new ArrayList<>();

        for (Map.Entry<String, ArrayList<GoogleMapsMarkerWrapper>> entry : m_clusters.entrySet()) {
            ArrayList<GoogleMapsMarkerWrapper> cluster = entry.getValue();

            // With the default threshold of 5, a cell with 4 markers shows them individually, and
            // a cell with 5 becomes one cluster.
            if(cluster.size() < m_clusterCountThreshold) {
                for (GoogleMapsMarkerWrapper marker : cluster) {
                    marker.setVisible(true);
                }
            } else {
                // The cell key is split back into its grid column and row.
                String[] latLon = entry.getKey().split(",");
                // The cluster sits at the cell centre. For example, column 1 with 200 px cells
                // gives x = 200 + 100 = 300.
                int pointX = Integer.parseInt(latLon[0]) * SCALED_GRID_WIDTH
                        + SCALED_GRID_WIDTH / 2;
                int pointY = Integer.parseInt(latLon[1]) * SCALED_GRID_HEIGHT
                        + SCALED_GRID_HEIGHT / 2;
                LatLng clusterPosition = projection.fromScreenLocation(new Point(pointX, pointY));

                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(clusterPosition);
                markerOptions.anchor(0.5f, 0.5f);
                // The cluster marker starts hidden. It is handed to the async task together with
                // its camera count.
                markerOptions.visible(false);
                GoogleMapsMarkerWrapper markerWrapper = new GoogleMapsMarkerWrapper(markerOptions,
                        m_map);

                m_clusterMarkers.add(markerWrapper);
                int numberOfCameras = cluster.size();
                CameraClusterAsyncTaskDataWrapper taskDataWrapper = new
                        CameraClusterAsyncTaskDataWrapper(markerWrapper, numberOfCameras);
                taskDataList.add(taskDataWrapper);
            }
        }

        // The context is held weakly. If it has been collected, no task runs and the new cluster
        // markers get no image.
        Context appContext = m_context.get();
        if (appContext != null) {
            CreateCameraClusterImageAsyncTask cameraClusterTask =
                    new CreateCameraClusterImageAsyncTask(appContext);
            // THREAD_POOL_EXECUTOR lets this task run in parallel rather than queueing behind
            // other AsyncTasks on the default serial executor.
            cameraClusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskDataList);
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot do the camera cluster image " +
                    "async task.");
        }

        CrcLogger.LOG_INFO(LOG_TAG, "Finished clustering of camera markers");
    }

    @Override
    protected void addOverlaysForModels(List<Camera> cameraList) {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting addOverlaysForModels");

        if (m_map == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "No valid map instance. Cannot add camera overlays");
            return;
        }

        // Iterates over a copy rather than the caller's list.
        List<Camera> modifiableCameraList = new ArrayList<>(cameraList.size());
        modifiableCameraList.addAll(cameraList);
        for (Camera thisCamera : modifiableCameraList) {
            String id = thisCamera.getId();
            List<GoogleMapsMarkerWrapper> existingMarkers = m_markers.get(id);
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable
                    .menu_cameras);

            // A camera with no marker, or an empty marker list, gets one new marker. A known
            // camera only moves its first marker to the new location.
            if (existingMarkers == null || existingMarkers.size() == 0) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(thisCamera.getLocation());
                markerOptions.icon(markerIcon);
                markerOptions.anchor(0.5f, 0.5f);
                GoogleMapsMarkerWrapper newMarker = new GoogleMapsMarkerWrapper(markerOptions, m_map);

                existingMarkers = new ArrayList<>(1);
                existingMarkers.add(newMarker);
                m_markers.put(thisCamera.getId(), existingMarkers);
            } else {
                GoogleMapsMarkerWrapper currentMarker = existingMarkers.get(0);
                currentMarker.setPosition(thisCamera.getLocation());
            }
        }

        // Forced because new or moved markers must be bucketed even when the zoom has not changed.
        doCluster(true);

        CrcLogger.LOG_INFO(LOG_TAG, "Finished addOverlaysForModels");
    }

    @Override
    public void removeAllOverlays() {
        super.removeAllOverlays();

        // Cluster markers are kept outside the inherited marker map, so they are removed here
        // separately.
        for (GoogleMapsMarkerWrapper clusterMarker : m_clusterMarkers) {
            clusterMarker.remove();
        }

        // Both cluster structures are reset to empty so that isClusterMarker and later clustering
        // start fresh.
        m_clusterMarkers = Collections.synchronizedList(new ArrayList<GoogleMapsMarkerWrapper>());
        m_clusters = new ConcurrentHashMap<>();
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object updateData) {
        // A null update is logged and ignored, and the existing markers stay as they are.
        if (updateData == null) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of camera collection returned with no data");
            return;
        }
        CollectionUpdateData updates = (CollectionUpdateData) updateData;
        // The markers of removed cameras are taken out of m_markers and off the map. No recluster
        // follows unless addOverlaysForModels runs.
        for (Camera camera : (List<Camera>) updates.getRemovedModels()) {
            String id = camera.getId();
            List<GoogleMapsMarkerWrapper> removedMarkers = m_markers.remove(id);
            if (removedMarkers != null) {
                for (GoogleMapsMarkerWrapper marker : removedMarkers) {
                    marker.remove();
                }
            }
        }
        // New cameras get markers, and a recluster, only while markers are meant to be displayed.
        if (m_shouldDisplayMarkers) {
            addOverlaysForModels(updates.getNewModels());
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int httpErrorCode) {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of camera collection failed. Error code is " +
                httpErrorCode);
    }

    public boolean isClusterMarker(Marker marker) {
        boolean isClusterMarker = false;

        // Linear scan that compares each wrapper's underlying Marker with the given one. Wrappers
        // whose marker is null never match.
        for(GoogleMapsMarkerWrapper clusterMarkerWrapper : m_clusterMarkers) {
            Marker clusterMarker = clusterMarkerWrapper.getMarker();
            if (clusterMarker != null && clusterMarker.equals(marker)) {
                isClusterMarker = true;
                break;
            }
        }

        return isClusterMarker;
    }
}
