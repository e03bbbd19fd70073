/*
 * Manages map markers for static content layers. The constructor builds one
 * StaticContentCollection for each static content layer from MapLayerCollection, keyed by layer
 * id, with this manager as fetch listener. updateOverlays shows a selected layer's items as
 * markers, fetching the collection first if it is empty, and removes them when the layer is
 * deselected. Fetch results redraw a layer only while it is listed in m_selectedLayers. Markers
 * are kept in m_usedOverlays by item id, which also serves hasMarker and marker-to-id lookups;
 * icons missing from ImageCache are loaded by a background task.
 */
package crc.carsapp.modules.staticContent;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.carsapp.modules.staticContent.collections.StaticContentCollection;
import crc.carsapp.modules.staticContent.models.StaticContentItem;
import crc.carsapp.overlayManagers.OverlayQueryable;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static Layers Marker Manager
 *
 * This class manages map marker overlays
 * for static content map layers
 */
public class StaticLayersMarkerManager implements OverlayQueryable, Fetchable.FetchableListener {

    private static final String LOG_TAG = "StaticLayersMarkerManager";


    // store weak reference to context to avoid leaks
    private final WeakReference<Context>            m_context;

    private final GoogleMap                         m_googleMap;

    // store static content collections keyed by their layer ids
    private final HashMap<String, StaticContentCollection>  m_staticLayerItemCollections;

    // store subset of collection that is currently selected
    private final List<StaticContentCollection>             m_selectedLayers;

    // store any overlays currently used here
    private final HashMap<String, GoogleMapsMarkerWrapper>  m_usedOverlays;

    public StaticLayersMarkerManager(Context context, GoogleMap googleMap) {
        m_context = new WeakReference<Context>(context);
        m_googleMap = googleMap;

        List<MapLayerModel> layers = MapLayerCollection.getSharedInstance(context).getLayersByType(MapLayerModel.LAYER_TYPE.STATIC_CONTENT, true);
        m_staticLayerItemCollections = new HashMap<String, StaticContentCollection>(layers.size());

        for (MapLayerModel model : layers) {
            // Each collection is given this manager as listener, so its fetch results arrive in
            // onFetchableUpdate.
            StaticContentCollection collection = new StaticContentCollection(context, model, this);
            m_staticLayerItemCollections.put(model.getId(), collection);
        }

        m_selectedLayers = new ArrayList<StaticContentCollection>(m_staticLayerItemCollections.size());
        m_usedOverlays = new HashMap<String, GoogleMapsMarkerWrapper>();
    }

    public void updateOverlays(MapLayerModel layer) {
        // The layer id must belong to one of the layers loaded in the constructor. There is no
        // null check on the collection.
        StaticContentCollection collection = m_staticLayerItemCollections.get(layer.getId());
        if (layer.isSelected()) {
            // display collection items if needed
            if (collection.getAllModels().size() == 0 && m_context.get() != null) {
                collection.fetch(m_context.get());
            }
            displayOverlaysForCollection(collection);
        }
        else {
            removeOverlaysForCollection(collection);
        }
    }

    /* FETCHABLE LISTENER */
    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object object) {
        CrcLogger.LOG_INFO(LOG_TAG, "Fetchable update received for static marker collection.");
        // The cast assumes the update comes from a StaticContentCollection.
        StaticContentCollection collection = (StaticContentCollection) fetchable;
        // A layer that was deselected while its fetch was running is not redrawn.
        if (areOverlaysDisplayedForCollection(collection)) {
            displayOverlaysForCollection(collection);
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode) {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of static marker collection failed. Error code is " + errorCode);
    }


    /* OVERLAY QUERYABLE */
    @Override
    public boolean hasMarker(GoogleMapsMarkerWrapper markerWrapper) {
        // This is a linear search over all stored wrappers, compared with equals.
        return (m_usedOverlays.values().contains(markerWrapper));
    }

    /**
     * The underlying Marker of each wrapper is compared. The matching item id is returned, or null
     * if the marker is not managed here.
     */
    public String getIdForOverlay(Marker marker) {
        for (Map.Entry<String, GoogleMapsMarkerWrapper> curr : m_usedOverlays.entrySet()) {
            Marker currMarker = curr.getValue().getMarker();
            if (currMarker != null && currMarker.equals(marker)) {
                return curr.getKey();
            }
        }
        return null;
    }


    /**
     * Layers are searched in HashMap order, and the first collection holding the id is returned.
     * The result is null when no collection has it.
     */
    public StaticContentCollection getCollectionForMarkerId(String markerId) {
        for (StaticContentCollection collection : m_staticLayerItemCollections.values()) {
            if (collection.getItem(markerId) != null) {
                return collection;
            }
        }
        return null;
    }



    private void displayOverlaysForCollection(StaticContentCollection collection) {
        // This runs on each display, so the collection is added only if not already listed;
        // remove then takes out its single entry.
        if (!m_selectedLayers.contains(collection)) {
            m_selectedLayers.add(collection);
        }

        ImageCache imageCache = ImageCache.getSharedInstance();

        // iterate over a copy of the collection's items
        List<StaticContentItem> layerStaticContentItems = new ArrayList<StaticContentItem>(collection.getAllModels().size());
        layerStaticContentItems.addAll(collection.getAllModels());
        for (StaticContentItem curr : layerStaticContentItems) {
            String currIconName = curr.getIconName();
            Bitmap currBitmap = null;
            String currId = curr.getId();

            // try to get marker instance
            GoogleMapsMarkerWrapper markerWrapper = m_usedOverlays.get(currId);
            // Markers are keyed only by item id, so two items with the same id, in any layers,
            // share one marker. The later item moves that marker to its position.
            if (markerWrapper == null) {
                // create marker options if necessary
                MarkerOptions markerOptions = new MarkerOptions();

                // set position on map
                markerOptions.position(curr.getLatLng());

                // try to get icon for marker if necessary
                if (currIconName != null) {
                    currBitmap = imageCache.getImage(currIconName);
                    if (currBitmap != null) {
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(currBitmap));
                    }
                    else {
                        // A marker whose icon is not cached yet starts hidden. An item with no
                        // icon name keeps the default visible pin.
                        markerOptions.visible(false);
                    }
                }

                // icon is displayed relative to position of marker
                markerOptions.anchor(0.5f, 0.5f);

                markerWrapper = new GoogleMapsMarkerWrapper(markerOptions, m_googleMap);
            }
            else {
                if (currIconName != null) {
                    currBitmap = imageCache.getImage(currIconName);
                    if (currBitmap != null) {
                        markerWrapper.setIcon(BitmapDescriptorFactory.fromBitmap(currBitmap));
                    }
                    else {
                        // An existing marker whose icon is no longer in the cache is hidden. Its
                        // position is still updated below.
                        markerWrapper.setVisible(false);
                    }
                }

                // update position
                markerWrapper.setPosition(curr.getLatLng());
            }

            // try to get icon for marker if necessary
            if (currBitmap == null && currIconName != null && m_context.get() != null) {
                CrcLogger.LOG_INFO(LOG_TAG, "Attempting to get icon " + currIconName + " for static layer marker.");
                GetMarkerIconImageAsyncTask markerIconImageAsyncTask =
                        new GetMarkerIconImageAsyncTask(m_context.get(), markerWrapper, this);
                markerIconImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currIconName);
            }

            // The entry is written on every pass, so an existing marker keeps its entry under the
            // same id.
            m_usedOverlays.put(currId, markerWrapper);
        }
    }

    private void removeOverlaysForCollection(StaticContentCollection collection) {
        m_selectedLayers.remove(collection);

        // remove the markers of the collection's items from the map
        for (StaticContentItem curr : collection.getAllModels()) {
            String currId = curr.getId();
            GoogleMapsMarkerWrapper markerWrapper = m_usedOverlays.remove(currId);
            if (markerWrapper != null) {
                markerWrapper.remove();
            }
        }
    }

    private boolean areOverlaysDisplayedForCollection(StaticContentCollection collection) {
        // A layer counts as displayed while it is in m_selectedLayers, which
        // displayOverlaysForCollection adds to and removeOverlaysForCollection clears.
        return m_selectedLayers.contains(collection);
    }
}
