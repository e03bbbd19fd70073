/*
 * Keeps one map marker per weather station report, stored in the inherited m_markers lookup by
 * station id. The constructor keeps the context weakly, holds the map and installs a collection.
 * When a fetch update arrives, onFetchableUpdate first removes the markers of removed reports,
 * from the map and from the lookup. Then, if markers are shown, it passes the new reports to
 * addOverlaysForModels, which either creates a marker or moves the existing one. Fetch failures
 * are only logged.
 */
package crc.carsapp.modules.rwis;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.rwis.models.RwisValueConverter;
import crc.carsapp.modules.rwis.models.StationReport;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.util.GoogleMapsMarkerWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RwisMarkerManager extends OverlayManager<StationReport>
{
    private static final String LOG_TAG = "RwisMarkerManager";

    private final RwisValueConverter m_valueConverter;

    public RwisMarkerManager(Context context, GoogleMap map, RwisCollection collection)
    {
        m_context = new WeakReference<Context>(context);
        m_map = map;

        // A null collection argument is replaced with an empty RwisCollection, so the manager
        // never gets a null collection.
        setCollection((collection == null ? new RwisCollection() : collection));

        // Used only to pick each station's icon resource.
        m_valueConverter = new RwisValueConverter();
    }

    @Override
    protected void addOverlaysForModels(List<StationReport> models)
    {
        // Without a map nothing is created, and m_markers is left unchanged.
        if (m_map == null){
            CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot add RWIS overlays to map");
            return;
        }

        // Make a copy of our list and iterate over the copy
        List<StationReport> tmpList = new ArrayList<StationReport>(models.size());
        // The loop walks this copy rather than the caller's list.
        tmpList.addAll(models);

        for(StationReport model : tmpList) {

            int stationId = model.getStationId();
            // The icon is only applied when a new marker is built; an existing marker keeps its
            // icon and is only moved.
            BitmapDescriptor icon =
                    BitmapDescriptorFactory.fromResource(m_valueConverter.iconResourceIdForStation(model));

            GoogleMapsMarkerWrapper m = null;
            List<GoogleMapsMarkerWrapper> markerSet = m_markers.get(stationId);
            // Only the first marker under a station id is used. An empty list counts as no marker,
            // and a new list replaces it.
            if((markerSet != null) && (markerSet.size() > 0)) {
                m = markerSet.get(0);
            }

            if (m == null) {
                MarkerOptions options =
                        new MarkerOptions().position(model.getLocation().getPosition()).icon(icon).anchor(0.5f, 0.5f);

                m = new GoogleMapsMarkerWrapper(options, m_map);

                ArrayList<GoogleMapsMarkerWrapper> markerList = new ArrayList<GoogleMapsMarkerWrapper>(1);
                markerList.add(m);

                // A one-element list is stored so that later updates find the marker at index 0
                // and removal can take the whole list off the map.
                m_markers.put(model.getStationId(), markerList);
            }
            else{
                m.setPosition(model.getLocation().getPosition());
            }
        }
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object returnData)
    {
        if (returnData == null){
            CrcLogger.LOG_WARNING(LOG_TAG, "No data returned to onFetchableUpdate from RwisMarkerManager");
            return;
        }

        // The cast to CollectionUpdateData throws ClassCastException if the listener is handed any
        // other kind of object.
        CollectionUpdateData<StationReport> updateData  = ((CollectionUpdateData<StationReport>)returnData);

        // RwisCollection reports its whole previous list as removed, so every marker is dropped
        // here. For example, if station 7 is in both the old and new lists, its marker is removed
        // here and then rebuilt below with its current icon.
        for (StationReport staleReport : updateData.getRemovedModels()) {
            // remove our references to the markers as well
            int stationId = staleReport.getStationId();
            List<GoogleMapsMarkerWrapper> markerList = m_markers.remove(stationId);

            if (markerList != null){
                for (GoogleMapsMarkerWrapper m : markerList) {
                    m.remove();
                }
            }
        }

        // When display is off, removals still happen but no markers are created, so the map ends
        // up empty for this layer.
        if (m_shouldDisplayMarkers) {
            // Add the overlays. This will handle updating existing ones as well.
            List<StationReport> addedModels = updateData.getNewModels();
            addOverlaysForModels(addedModels);
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode)
    {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of Station Report collection failed. Error code is " + errorCode);
    }
}
