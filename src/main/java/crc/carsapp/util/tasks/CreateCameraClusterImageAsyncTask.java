/*
 * Builds cluster icons for camera map markers off the UI thread and applies them back on it. The
 * caller passes one list of marker and cluster-size pairs; doInBackground asks the shared
 * ImageCache for an icon for each marker still on the map, and onPostExecute sets the icon, a
 * centred anchor and visibility for each pair. The context is held weakly, so if it is gone, no
 * icons are built and no marker is shown.
 */
package crc.carsapp.util.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.BitmapDescriptor;

import crc.carsapp.modules.cameras.CameraMarkerManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The following task tries to create the image for all the visible clusters on the map. Once all
 * the clusters have been processed for the area, in the post execute step, all relevant markers are
 * marked visible.
 */
public class CreateCameraClusterImageAsyncTask extends AsyncTask<List<CameraClusterAsyncTaskDataWrapper>, Void,
        List<CameraClusterImageTaskResultWrapper>> {
    private final WeakReference<Context> m_context;

    public CreateCameraClusterImageAsyncTask(final Context context) {
        m_context = new WeakReference<>(context);
    }

    @Override
    protected List<CameraClusterImageTaskResultWrapper> doInBackground(List<CameraClusterAsyncTaskDataWrapper>... inputDataWrapperListArray) {
        // Exactly one list must be passed; any other count is a programming error and throws.
        if (inputDataWrapperListArray.length != 1) {
            throw new IllegalArgumentException("A single CameraClusterAsyncTaskDataWrapper should " +
                    "be passed to execute CreateCameraClusterImageAsyncTask");
        }

        final ImageCache imageCache = ImageCache.getSharedInstance();
        final List<CameraClusterAsyncTaskDataWrapper> inputDataWrapperList = inputDataWrapperListArray[0];
        // Presized to the input count, but entries for removed markers are skipped, so the result
        // can be shorter.
        final List<CameraClusterImageTaskResultWrapper> resultWrapperArray =
                new ArrayList<>(inputDataWrapperList.size());
        final Context context = m_context.get();

        if (context != null) {
            // The grid cell size in pixels for the current screen is read once and shared by every
            // icon in the batch.
            final int markerWidth = CameraMarkerManager.getScaledClusterGridWidth(context);
            final int markerHeight = CameraMarkerManager.getScaledClusterGridHeight(context);

            for (CameraClusterAsyncTaskDataWrapper wrapper : inputDataWrapperList) {
                final GoogleMapsMarkerWrapper marker = wrapper.getMarker();

                // Markers removed before the worker reaches them get no icon and stay out of the
                // result.
                if (marker.isRemoved()) {
                    continue;
                }

                // The icon is drawn 2 pixels smaller than the grid cell in each dimension, e.g. a
                // 60 by 40 cell gives a 58 by 38 icon.
                final BitmapDescriptor bitmapDescriptor =
                        imageCache.getCameraClusterIcon(context, wrapper.getClusterSize(), markerWidth - 2, markerHeight - 2);
                resultWrapperArray.add(new CameraClusterImageTaskResultWrapper(marker, bitmapDescriptor));
            }
        }

        return resultWrapperArray;
    }

    @Override
    protected void onPostExecute(List<CameraClusterImageTaskResultWrapper> inputDataWrapperList) {
        // Runs on the UI thread, where marker calls are made.
        for (CameraClusterImageTaskResultWrapper wrapper : inputDataWrapperList) {
            // Catching per marker lets the rest of the list still get icons when one marker fails.
            try {
                final GoogleMapsMarkerWrapper marker = wrapper.m_marker;
                marker.setIcon(wrapper.m_bitmapDescriptor);
                // Anchoring at 0.5, 0.5 centres the icon on the marker position instead of the
                // default bottom centre.
                marker.setAnchor(0.5f, 0.5f);
                marker.setVisible(true);
            } catch (RuntimeException e) {
                // If this occurs, then the marker was removed in the time it took to process the
                // image.
            }
        }
    }
}
