/*
 * Keeps the map overlays (marker wrappers, polylines and polygons) drawn for a collection of
 * models, in three maps keyed by an id object so that a tapped overlay can be traced back to its
 * id. setCollection subscribes the manager to a model collection, and setShouldDisplayMarkers
 * shows or hides everything. refresh rebinds to a new context and map, then redraws. Subclasses
 * draw through addOverlaysForModels; removal, lookup and flattening all work over the three shared
 * maps here.
 */
package crc.carsapp.overlayManagers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.carsapp.util.GoogleMapsMarkerWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class OverlayManager<ModelType> implements Fetchable.FetchableListener {
    /**
     * Held weakly, so the manager does not keep the context alive; get() may return null once it
     * is collected.
     */
    protected WeakReference<Context> m_context;
    protected GoogleMap m_map;
    protected ModelCollection<ModelType> m_modelCollection;
    /**
     * Each key maps to every overlay drawn for it; removeAllOverlays swaps these maps for new
     * empty ones instead of clearing them.
     */
    protected Map<Object, List<GoogleMapsMarkerWrapper>> m_markers = new ConcurrentHashMap<>();
    protected Map<Object, List<Polyline>> m_polylines = new ConcurrentHashMap<>();
    protected Map<Object, List<Polygon>> m_polygons = new ConcurrentHashMap<>();
    protected boolean m_shouldDisplayMarkers;

    public void clearMap() {
        m_map = null;
    }

    public void setShouldDisplayMarkers(boolean shouldDisplayMarkers) {
        // Do nothing if we are already displaying markers and we get a message to display them or
        // if we are already not displaying markers and we get a message to hide them.
        if (m_shouldDisplayMarkers == shouldDisplayMarkers) {
            return;
        }

        m_shouldDisplayMarkers = shouldDisplayMarkers;

        // When display is requested but no collection is set, the else branch runs and removes the
        // overlays while the flag stays true.
        if (shouldDisplayMarkers && m_modelCollection != null) {
            addOverlaysForModels(m_modelCollection.getAllModels());
        }
        else {
            removeAllOverlays();
        }
    }

    public void removeAllOverlays() {
        for (Map.Entry<Object, List<GoogleMapsMarkerWrapper>> entry : m_markers.entrySet()) {
            for (GoogleMapsMarkerWrapper marker : entry.getValue()) {
                marker.remove();
            }
        }

        m_markers = new ConcurrentHashMap<>();

        for (Map.Entry<Object, List<Polyline>> entry : m_polylines.entrySet()) {
            for (Polyline polyline : entry.getValue()) {
                polyline.remove();
            }
        }

        m_polylines = new ConcurrentHashMap<>();

        for (Map.Entry<Object, List<Polygon>> entry : m_polygons.entrySet()) {
            for (Polygon polygon : entry.getValue()) {
                polygon.remove();
            }
        }

        m_polygons = new ConcurrentHashMap<>();
    }

    public void refresh(Context context, GoogleMap map) {
        // Clears earlier overlays first, so redrawing does not leave stale entries in the id maps.
        removeAllOverlays();
        m_context = new WeakReference<>(context);
        m_map = map;

        if (m_shouldDisplayMarkers) {
            // Resetting the flag gets past the early return in setShouldDisplayMarkers, so the
            // next call redraws every model in the collection.
            m_shouldDisplayMarkers = false;
            setShouldDisplayMarkers(true);
        }
    }

    /**
     * Searches markers, then polylines, then polygons, and returns the key of the first overlay
     * equal to the argument, or null if none matches. The cast is unchecked, so a caller expecting
     * the wrong id type gets a ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <IdType> IdType getIdForOverlay(Object overlay) {
        // Loop over all markers, polylines, and polygons to find which event id
        // also has the same underlying marker/polyline/polygon
        for (Map.Entry<Object, List<GoogleMapsMarkerWrapper>> entry : m_markers.entrySet()) {
            for (GoogleMapsMarkerWrapper markerWrapper : entry.getValue()) {
                Marker marker = markerWrapper.getMarker();
                if (marker != null && marker.equals(overlay)) {
                    return (IdType) entry.getKey();
                }
            }
        }

        for (Map.Entry<Object, List<Polyline>> entry : m_polylines.entrySet()) {
            for (Polyline polyline : entry.getValue()) {
                if (polyline.equals(overlay)) {
                    return (IdType) entry.getKey();
                }
            }
        }

        for (Map.Entry<Object, List<Polygon>> entry : m_polygons.entrySet()) {
            for (Polygon polygon : entry.getValue()) {
                if (polygon.equals(overlay)) {
                    return (IdType) entry.getKey();
                }
            }
        }

        return null;
    }

    protected void setCollection(ModelCollection<ModelType> collection) {
        // Listeners change only when the collection changes. The new collection must be non-null,
        // since addListener is called on it.
        if (m_modelCollection != collection) {
            // Don't listen to the old collection
            // If old collection == null, then removal is a no-op
            if (m_modelCollection != null) {
                m_modelCollection.removeListener(this);
            }

            // Listen to the new collection
            m_modelCollection = collection;
            collection.addListener(this);
        }
    }

    /**
     * Flattens every id's marker list into a new list, in whatever order the map iterates.
     */
    protected List<GoogleMapsMarkerWrapper> getAllMarkers() {
        List<GoogleMapsMarkerWrapper> markers = new ArrayList<>();

        for (Map.Entry<Object, List<GoogleMapsMarkerWrapper>> entry : m_markers.entrySet()) {
            for (GoogleMapsMarkerWrapper markerWrapper : entry.getValue()) {
                markers.add(markerWrapper);
            }
        }

        return markers;
    }

    /**
     * Called with all models of the collection whenever display is turned on.
     */
    protected abstract void addOverlaysForModels(List<ModelType> models);
}
