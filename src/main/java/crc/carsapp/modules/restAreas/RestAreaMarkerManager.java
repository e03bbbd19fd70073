/*
 * Keeps one map marker per rest area, keyed by the model's id, in step with a rest-area
 * collection. Collection updates reach onFetchableUpdate, which first takes down the markers of
 * removed models. When markers are to be shown, it then passes the new models to
 * addOverlaysForModels, which creates markers or moves existing ones. The map and a weakly held
 * context are fixed at construction, and both must be present for any marker to be built.
 */
package crc.carsapp.modules.restAreas;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.modules.restAreas.collections.RestAreaCollection;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RestAreaMarkerManager extends OverlayManager<RestArea>{

    private static final String LOG_TAG = "RestAreaMarkerManager";

    /**
     * The context is held weakly so the manager does not keep it alive. setCollection is given the
     * collection whose updates drive the markers.
     */
    public RestAreaMarkerManager(Context context, GoogleMap map, RestAreaCollection collection){
        m_context = new WeakReference<>(context);
        m_map = map;
        setCollection(collection);
    }

    @Override
    protected void addOverlaysForModels(List<RestArea> models) {

        // With no map nothing can be drawn, so the whole batch is skipped.
        if(m_map == null){
            CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot add rest area overlays to map");
            return;
        }

        // The context is held weakly; without it no icon can be built.
        Context context = m_context.get();
        if(context == null){
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Cannot add rest area overlays to map");
            return;
        }

        ImageCache imageCache = ImageCache.getSharedInstance();

        // Loops over a private copy, so the markers built follow the models as they were at this
        // call.
        List<RestArea> loopModels = new ArrayList<>(models.size());
        loopModels.addAll(models);

        for(RestArea model : loopModels){
            double perpendicularRadians = model.getPerpendicularRadians();
            // The anchor lies on a circle of radius 0.5 around the icon centre, at the
            // perpendicular angle. For example, 0 radians gives u 0, v 0.5 (left middle), and π/2
            // gives u 0.5, v 1 (bottom middle).
            float anchorU = (float) (-0.5f * Math.cos(perpendicularRadians) + 0.5f);
            float anchorV = (float) (0.5f * Math.sin(perpendicularRadians) + 0.5f);

            BitmapDescriptor markerIcon = imageCache.getRestAreaIconWithMatchStick(context, model);

            int key = model.getId();
            GoogleMapsMarkerWrapper marker = null;
            // Only the first marker stored under an id is reused. An id with no list, or an empty
            // list, gets a new marker.
            List<GoogleMapsMarkerWrapper> markers = m_markers.get(key);

            if(markers != null && markers.size() > 0){
                marker = markers.get(0);
            }

            if(marker == null) {
                MarkerOptions options = new MarkerOptions()
                        .position(model.getPosition())
                        .icon(markerIcon)
                        .anchor(anchorU, anchorV);

                marker = new GoogleMapsMarkerWrapper(options, m_map);

                ArrayList<GoogleMapsMarkerWrapper> newMarkers = new ArrayList<>(1);
                newMarkers.add(marker);
                // A one-element list is stored per id, so removal in onFetchableUpdate takes down
                // every marker under that id.
                m_markers.put(key, newMarkers);
            }
            else{
                // An existing marker is only moved. The icon and anchor computed above are not
                // applied to it again.
                marker.setPosition(model.getPosition());
            }
        }
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object data) {

        if(data != null){

            // Unchecked cast, so the update data must carry rest areas.
            CollectionUpdateData<RestArea> collectionUpdate = (CollectionUpdateData<RestArea>) data;

            List<RestArea> removedModels = collectionUpdate.getRemovedModels();

            // Remove the markers of models that were removed from the collection
            for(RestArea model : removedModels){

                int restAreaId = model.getId();
                // Removing the entry from the map means that an id which is also among the new
                // models gets a fresh marker below.
                List<GoogleMapsMarkerWrapper> modelMarkers = m_markers.remove(restAreaId);

                if(modelMarkers != null){
                    for(GoogleMapsMarkerWrapper marker : modelMarkers){
                        marker.remove();
                    }
                }
            }

            // Removals run even while markers are hidden, but new markers are added only when
            // display is on.
            if(m_shouldDisplayMarkers){
                addOverlaysForModels(collectionUpdate.getNewModels());
            }
        }
        else{
            // A null payload is logged and ignored, so existing markers stay as they are.
            CrcLogger.LOG_WARNING(LOG_TAG, "No data returned to onFetchableUpdate from RestAreaMarkerManager");
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int responseCode) {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of Rest Area collection failed. Error code is " + responseCode);
    }
}
