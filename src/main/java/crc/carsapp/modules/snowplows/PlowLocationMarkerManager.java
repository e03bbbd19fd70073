/*
 * Keeps one map marker for each snowplow whose display type is LOCATION, stored as a one-element
 * list under the plow's id in the inherited m_markers map. Update handling follows the same order
 * as the camera manager: removed plows, then new plows (only while m_shouldDisplayMarkers is set),
 * then updated plows removed and re-added. Every marker is recreated rather than moved, and its
 * icon comes from the shared ImageCache or, on a miss, from an async download while the marker is
 * hidden. hasMarker lets other code ask whether a given wrapper belongs to this manager.
 */
package crc.carsapp.modules.snowplows;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.overlayManagers.OverlayQueryable;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlowLocationMarkerManager extends OverlayManager<Snowplow> implements OverlayQueryable {
    /**
     * The tag string matches the camera manager's, so log lines from both classes carry the same
     * tag.
     */
    private static final String LOG_TAG = "PlowCameraMarkerManager";

    /**
     * The context is held weakly so setIcon can detect when it is gone; a null collection becomes
     * an empty SnowplowCollection.
     */
    public PlowLocationMarkerManager(Context context, GoogleMap map, SnowplowCollection plowCollection) {
        m_context = new WeakReference<>(context);
        m_map = map;

        if (plowCollection == null)
            plowCollection = new SnowplowCollection();

        setCollection(plowCollection);
    }

    @Override
    protected void addOverlaysForModels(@NonNull List<Snowplow> models) {
        if (m_map == null){
            CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot add snowplow overlays");
            return;
        }

        List<Snowplow> locationPlows = new ArrayList<>(models.size());
        locationPlows.addAll(models);
        int locationPlowCount = 0;

        for (Snowplow model : locationPlows){
            // Only LOCATION plows are drawn or counted here; CAMERA plows are left to the camera
            // manager.
            if (model.determinePlowDisplayType() != Snowplow.PLOW_DISPLAY_TYPE.LOCATION)
                continue;

            locationPlowCount++;
            String id = model.getId();
            // Only an entry holding exactly one marker is removed before redrawing; the put below
            // replaces whatever list is stored under the id.
            List<GoogleMapsMarkerWrapper> markersForModel = m_markers.get(id);

            // remove an already drawn marker before redrawing it
            if (markersForModel != null && markersForModel.size() == 1)
                removeOverlay(model);

            // generate options object
            MarkerOptions mo = new MarkerOptions()
                    .anchor(.5f, .5f)
                    .position(model.getLocation());

            // create marker
            GoogleMapsMarkerWrapper marker = new GoogleMapsMarkerWrapper(mo, m_map);

            // set icon - need to make sure icon is available or download it and update icon async
            setIcon(model, marker);

            // add marker to map overlays
            List<GoogleMapsMarkerWrapper> markers = new ArrayList<>(1);
            // The new marker has no icon yet when stored; setIcon above applies a cached bitmap or
            // hides it until a download finishes.
            markers.add(marker);
            m_markers.put(id, markers);
        }

        CrcLogger.LOG_INFO(LOG_TAG, "Of " + locationPlows.size() + " snowplows, " + locationPlowCount + " were added as plow location markers");
    }

    /**
     * Delegates to removeOverlay for each model, so ids without markers are ignored.
     */
    private void removeOverlays(@NonNull List<Snowplow> models){
        for (Snowplow model : models) {
            removeOverlay(model);
        }
    }

    /**
     * Takes the id's entry out of m_markers and then removes each of its wrappers from the map.
     */
    private void removeOverlay(@NonNull Snowplow model){
        List<GoogleMapsMarkerWrapper> markersForId = m_markers.remove(model.getId());

        if (markersForId != null){
            for (GoogleMapsMarkerWrapper marker : markersForId){
                marker.remove();
            }
        }
    }

    //region - Fetchable methods
    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object data) {
        if (data == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "No data returned in snowplow fetch");
            return;
        }

        // The cast assumes the update data is CollectionUpdateData; another type throws
        // ClassCastException.
        CollectionUpdateData updateData = (CollectionUpdateData) data;

        // Removed models
        List<Snowplow> removedModels = updateData.getRemovedModels();
        if (removedModels.size() > 0)
            removeOverlays(removedModels);

        // New models
        if (m_shouldDisplayMarkers){
            List<Snowplow> newModels = updateData.getNewModels();
            // New plows are added only while display is enabled; updated plows below are redrawn
            // even when it is off.
            addOverlaysForModels(newModels);
        }

        // Updated models
        List<Snowplow> updatedModels = updateData.getUpdatedModels();
        if (updatedModels.size() > 0){
            // Removal before re-adding means each updated plow ends with exactly one freshly built
            // marker.
            removeOverlays(updatedModels);
            addOverlaysForModels(updatedModels);
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int responseCode) {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of snowplow collection failed. Error code is " + responseCode);
    }
    // endregion

    @Override
    public boolean hasMarker(@NonNull GoogleMapsMarkerWrapper mw) {
        // Scans every id's list, so the cost grows with the number of plows; returns true if the
        // wrapper is stored under any id.
        for (List<GoogleMapsMarkerWrapper> markers : m_markers.values()){
            if (markers.contains(mw))
                return true;
        }

        return false;
    }

    /**
     * Needs a live context. An empty icon name leaves the marker as created and visible. A cached
     * bitmap is applied at once; a cache miss hides the marker and starts
     * GetMarkerIconImageAsyncTask with the key, the wrapper and this manager.
     */
    private void setIcon(@NonNull Snowplow model, @NonNull final GoogleMapsMarkerWrapper wrapper){
        Context context = m_context.get();

        if (context != null){
            ImageCache imageCache = ImageCache.getSharedInstance();
            Bitmap bitmap = null;

            String key = model.getLocationIconName();

            if (!key.isEmpty()){
                bitmap = imageCache.getImage(key);

                if (bitmap != null)
                    wrapper.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                else
                    wrapper.setVisible(false);
            }

            // True exactly when the key is non-empty and the cache missed, so a download starts
            // only in the branch that hid the marker.
            if (bitmap == null && !key.isEmpty()){
                new GetMarkerIconImageAsyncTask(context, wrapper, this).execute(key);
            }
        }
        else
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null, cannot set icon for event map feature.");
    }
}
