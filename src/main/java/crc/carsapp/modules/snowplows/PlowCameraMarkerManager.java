/*
 * Keeps one map marker for each snowplow whose display type is CAMERA, stored in the inherited
 * m_markers map as a one-element list under the plow's id. onFetchableUpdate reads the
 * collection's update data in a fixed order: it removes markers for removed plows, then adds
 * markers for new plows (only while m_shouldDisplayMarkers is set), then rebuilds markers for
 * updated plows by removing and re-adding them. Adding markers needs a non-null map.
 */
package crc.carsapp.modules.snowplows;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PlowCameraMarkerManager extends OverlayManager<Snowplow> {
    private static final String LOG_TAG = "PlowCameraMarkerManager";

    /**
     * The context is held weakly, and a null collection is replaced by an empty
     * SnowplowCollection, so setCollection always receives an instance.
     */
    public PlowCameraMarkerManager(Context context, GoogleMap map, SnowplowCollection plowCollection) {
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

        // Iterates over a copy of the input list; the log line below reports the copy's size as
        // the total.
        List<Snowplow> cameraPlows = new ArrayList<>(models.size());
        cameraPlows.addAll(models);
        int cameraPlowCount = 0;

        for (Snowplow model : cameraPlows){
            // Plows of any other display type are skipped and not counted, e.g. 5 plows with 2
            // CAMERA ones log "Of 5 snowplows, 2 were added".
            if (model.determinePlowDisplayType() != Snowplow.PLOW_DISPLAY_TYPE.CAMERA)
                continue;

            cameraPlowCount++;
            String id = model.getId();
            // A null or empty list means no marker exists yet for this id; otherwise only the
            // first stored marker is moved and its icon is not reapplied.
            List<GoogleMapsMarkerWrapper> markersForModel = m_markers.get(id);

            BitmapDescriptor iconDescriptor = BitmapDescriptorFactory.fromResource(model.getIconImageResource());

            // either add marker or update it
            if (markersForModel == null || markersForModel.size() == 0){
                // generate options object
                MarkerOptions mo = new MarkerOptions()
                        .position(model.getLocation())
                        .icon(iconDescriptor)
                        .anchor(.5f, .5f);

                // create marker
                GoogleMapsMarkerWrapper marker = new GoogleMapsMarkerWrapper(mo, m_map);

                // add marker to map overlays
                List<GoogleMapsMarkerWrapper> markers = new ArrayList<>(1);
                markers.add(marker);
                // Stored as a list so removeOverlays can remove every wrapper kept under the id.
                m_markers.put(id, markers);
            }
            else
                // Update position in case it moved
                markersForModel.get(0).setPosition(model.getLocation());
        }

        CrcLogger.LOG_INFO(LOG_TAG, "Of " + cameraPlows.size() + " snowplows, " + cameraPlowCount + " were added as plow camera markers");
    }

    /**
     * Each id's entry is taken out of m_markers before its wrappers are removed from the map; ids
     * with no entry are ignored.
     */
    private void removeOverlays(@NonNull List<Snowplow> models){
        for (Snowplow model : models) {
            List<GoogleMapsMarkerWrapper> markersForId = m_markers.remove(model.getId());

            if (markersForId != null){
                for (GoogleMapsMarkerWrapper marker : markersForId){
                    marker.remove();
                }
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

        // The cast assumes the fetchable delivers CollectionUpdateData; any other type throws
        // ClassCastException.
        CollectionUpdateData updateData = (CollectionUpdateData) data;

        // Removed models
        List<Snowplow> removedModels = updateData.getRemovedModels();
        if (removedModels.size() > 0)
            removeOverlays(removedModels);

        // New models
        if (m_shouldDisplayMarkers){
            // New plows are drawn only while display is enabled, but removals and updates below
            // run regardless of the flag.
            List<Snowplow> newModels = updateData.getNewModels();
            addOverlaysForModels(newModels);
        }

        // Updated models
        List<Snowplow> updatedModels = updateData.getUpdatedModels();
        if (updatedModels.size() > 0){
            // Removing first makes addOverlaysForModels find no marker and build a fresh one with
            // the current icon and position, instead of only moving the old marker.
            removeOverlays(updatedModels);
            addOverlaysForModels(updatedModels);
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int responseCode) {
        // A failed fetch only logs; markers already on the map stay.
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of snowplow collection failed. Error code is " + responseCode);
    }
    // endregion
}
