/*
 * Keeps the Google map's road-sign markers in step with a RoadSignCollection. Each update from the
 * fetchable is applied as additions, then removals, then changes. Markers are kept in m_markers
 * under the sign id, one marker per list, and their images are built off the main thread by
 * CreateSignMarkerImageAsyncTask, one task per batch. The context is held weakly, so image work is
 * skipped once it has been collected.
 */
package crc.carsapp.modules.signs;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.modules.signs.collections.RoadSignCollection;
import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.tasks.CreateSignMarkerImageAsyncTask;
import crc.carsapp.util.tasks.SignMarkerImageAsyncTaskDataWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RoadSignsOverlayManager extends OverlayManager<RoadSign>
{
    private static final String LOG_TAG = "RoadSignOverlayManager";

    /**
     * Resolved once in the constructor, because the context is later reachable only through a weak
     * reference.
     */
    private final String m_signNotActive;

    public RoadSignsOverlayManager(Context context, GoogleMap map, RoadSignCollection collection)
    {
        m_signNotActive = context.getString(R.string.sign_not_active);
        m_context = new WeakReference<>(context);
        m_map = map;
        m_modelCollection = collection;
    }

    // requires cast
    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object dataObj)
    {
        CollectionUpdateData updateData = (CollectionUpdateData) dataObj;
        if(dataObj == null) return;
        // New markers are added first, then stale ones removed, then existing ones re-anchored and
        // given new images.
        addOverlaysForModels(updateData.getNewModels());
        removeOverlaysForModels(updateData.getRemovedModels());
        updateOverlaysForModels(updateData.getUpdatedModels());
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int error)
    {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of road sign collection failed. Error code is " + error);
    }

    @Override
    protected void addOverlaysForModels(List<RoadSign> models)
    {
        // With no map, nothing is created or recorded in m_markers for these models.
        if(m_map == null)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot " +
                    "add road signs overlays to map");
            return;
        }

        final ArrayList<SignMarkerImageAsyncTaskDataWrapper>
                markerCreationData = new ArrayList<>(models.size());

        // The loop runs over its own list rather than the caller's.
        List<RoadSign> savedModels = new ArrayList<>(models.size());
        savedModels.addAll(models);

        for(RoadSign model : savedModels)
        {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(model.getLatLng());
            // Markers are created hidden.
            markerOptions.visible(false); // start as invisible

            // Adjust anchor so icon is near by road
            double theta = model.getPerpendicularRadiansOffset();
            // The anchor places the icon beside the road. With theta 0, x = 0 and y = 0.5, so the
            // point sits at the icon's left middle and the icon lies to its right. With theta π/2,
            // x = 0.5 and y = 1, so the icon sits above the point.
            float xAnchor = (float) (.5 + (-.5 * Math.cos(theta)));
            float yAnchor = (float) (.5 + (.5 * Math.sin(theta)));
            markerOptions.anchor(xAnchor, yAnchor); // x is left to right, y is top to bottom

            // Only inactive signs get a title and snippet; active signs have neither.
            if (!model.isActive())
            {
                markerOptions.title(model.getName());
                markerOptions.snippet(m_signNotActive);
            }

            GoogleMapsMarkerWrapper wrappedMarker = new GoogleMapsMarkerWrapper(markerOptions, m_map);
            // Signs have 1-to-1 mapping of model to marker, stored in a list of one
            ArrayList<GoogleMapsMarkerWrapper> markerList =
                    new ArrayList<>(1);

            markerList.add(wrappedMarker);
            m_markers.put(model.getId(), markerList);

            markerCreationData.add(new SignMarkerImageAsyncTaskDataWrapper(wrappedMarker, model));
        }

        // The markers are already recorded in m_markers at this point, so when the context is gone
        // they stay on the map without an image.
        Context context = m_context.get();
        if(context != null)
        {
            new CreateSignMarkerImageAsyncTask(context)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, markerCreationData);
        }
        else
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot get sign marker image.");
        }
    }

    private void removeOverlaysForModels(List<RoadSign> models)
    {
        for(RoadSign model : models)
        {
            // Taking the entry out of m_markers and removing its markers from the map keeps the
            // two in step; ids that have no entry are skipped.
            List<GoogleMapsMarkerWrapper> markers = m_markers.remove(model.getId());
            if(markers != null)
            {
                for(GoogleMapsMarkerWrapper marker : markers)
                {
                    marker.remove();
                }
            }
        }
    }

    private void updateOverlaysForModels(List<RoadSign> models)
    {
        ArrayList<SignMarkerImageAsyncTaskDataWrapper> taskData =
                new ArrayList<>(models.size());

        for(RoadSign model : models)
        {
            List<GoogleMapsMarkerWrapper> old = m_markers.get(model.getId());
            // Only signs that already have a marker are updated, and only their first marker.
            if(old != null && old.size() > 0)
            {
                GoogleMapsMarkerWrapper oldMarker = old.get(0);

                double theta = model.getPerpendicularRadiansOffset();
                float xAnchor = (float) (.5 + (-.5 * Math.cos(theta)));
                float yAnchor = (float) (.5 + (.5 * Math.sin(theta)));
                // The anchor is recomputed because the sign's perpendicular offset may have
                // changed in the update.
                oldMarker.setAnchor(xAnchor, yAnchor);

                taskData.add(new SignMarkerImageAsyncTaskDataWrapper(oldMarker, model));
            }
        }

        Context context = m_context.get();
        if(context != null)
        {
            // A task is started even when no updated sign had a marker and the list is empty.
            new CreateSignMarkerImageAsyncTask(context)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskData);
        }
        else
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Unable to " +
                    "download sign marker image");
        }
    }
}
