/*
 * Draws event map features on a GoogleMap and keeps them in step with a feature collection. Fetch
 * results arrive in onFetchableUpdate. It removes overlays for removed features, redraws updated
 * ones by removing and re-adding them, and adds new ones. Last, it redraws any feature that has a
 * marker outside the visible region. Markers, polylines and polygons are kept in three maps keyed
 * by feature id, which every add and remove path reads and writes. Marker icons come from a shared
 * image cache, or from an async task on a cache miss. The context is held weakly, so resource
 * lookups fall back to defaults once it is gone.
 */
package crc.carsapp.modules.eventReports;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.geometries.GeoJSONGeometryType;
import crc.carsapp.R;
import crc.carsapp.overlayManagers.OverlayManager;
import crc.carsapp.overlayManagers.OverlayQueryable;
import crc.carsapp.util.EventMapFeatureViewHelper;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.ImageCache;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;
import crc.eventreportskit.collections.EventMapFeatureCollection;
import crc.eventreportskit.models.EventMapFeature;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manages overlays to display an event map feature
 */
public class EventMapFeatureOverlayManager extends OverlayManager<EventMapFeature> implements Fetchable.FetchableListener, OverlayQueryable {
    private static final String LOG_TAG = "EventMapFeatureOverlayManager";

    /**
     * The context is wrapped in a WeakReference, so every later use goes through m_context.get()
     * and must handle null.
     */
    public EventMapFeatureOverlayManager(Context context, GoogleMap map, EventMapFeatureCollection eventMapFeatures) {
        m_context = new WeakReference<>(context);
        m_map = map;
        this.setCollection(eventMapFeatures);
    }

    /**
     * Same setup as the other constructor; the two differ only in the collection type handed to
     * setCollection.
     */
    public EventMapFeatureOverlayManager(Context context, GoogleMap map, AuxiliaryEventMapFeatureCollection eventMapFeatures) {
        m_context = new WeakReference<>(context);
        m_map = map;
        this.setCollection(eventMapFeatures);
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object update) {
        // A null update is logged and ignored, leaving the overlays already on the map as they
        // are.
        if (update == null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Event map feature data in onFetchableUpdate is null");
            return;
        }
        CollectionUpdateData collectionUpdateData = (CollectionUpdateData)update;
        List<EventMapFeature> removedModels = collectionUpdateData.getRemovedModels();
        List<EventMapFeature> updatedModels = collectionUpdateData.getUpdatedModels();
        List<EventMapFeature> newModels = collectionUpdateData.getNewModels();
        // Removals run first, updates second (each is a remove then add by id), additions third.
        // Repositioning runs last, so it checks every marker that is present after all changes.
        this.removeModels(removedModels);
        this.updateModels(updatedModels);
        this.addModels(newModels);
        this.repositionMarkersForModels();
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode) {
        CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event map feature collection failed. Error code is " + errorCode);
    }

    /**
     * Flattens the per-feature lists into one new list. A feature drawn from several paths
     * contributes several polylines, for example two for a two-part MULTI_LINE_STRING.
     */
    public Collection<Polyline> getPolylines() {
        Collection<Polyline> gmapsPolylines = new ArrayList<>();

        for (List<Polyline> polylines : m_polylines.values()) {
            gmapsPolylines.addAll(polylines);
        }

        return gmapsPolylines;
    }

    /**
     * Flattens the per-feature polygon lists into one new list, the same way getPolylines does.
     */
    public Collection<Polygon> getPolygons() {
        Collection<Polygon> gmapsPolygons = new ArrayList<>();

        for (List<Polygon> polygons : m_polygons.values()) {
            gmapsPolygons.addAll(polygons);
        }

        return gmapsPolygons;
    }

    @Override
    public boolean hasMarker(GoogleMapsMarkerWrapper marker) {
        // Linear scan over each feature's marker list; List.contains compares the wrappers with
        // equals.
        for (List<GoogleMapsMarkerWrapper> markerList : m_markers.values()) {
            if (markerList.contains(marker)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void addOverlaysForModels(List<EventMapFeature> newModels) {

        // With no map nothing is drawn for this batch and only an error is logged.
        if (m_map != null) {
            Context context = m_context.get();
            // Defaults to 1.0 when the context is gone. The factor multiplies polyline width: a
            // line width of 4 with a scaledDensity of 2.0 gives a width of 8.
            float fontScalingFactor = 1.0f;
            if (context != null) {
                fontScalingFactor = context.getResources().getDisplayMetrics().scaledDensity;
            } else {
                CrcLogger.LOG_WARNING(LOG_TAG, "Context is null. Not sure how to proceed.");
            }

            List<EventMapFeature> models = new ArrayList<>(newModels.size());
            models.addAll(newModels);
            for (EventMapFeature aEvent : models) {
                GeoJSONGeometryType eventMapFeatureGeometryType = aEvent.getGeometryType();

                // Add markers for events
                if (doesEventMapFeatureRequireMarker(aEvent)) {
                    // Prefers coordinates chosen against the current visible bounds. If that
                    // yields none, it falls back to the full primary coordinates, so a feature
                    // that is off screen still gets markers.
                    List<LatLng> coords = aEvent.primaryCoordinatesUsingBounds(
                            m_map.getProjection().getVisibleRegion().latLngBounds
                    );
                    if (coords.size() == 0) {
                        coords = aEvent.getPrimaryCoordinates();
                    }

                    // One marker per coordinate; a MULTI_POINT feature with three coordinates gets
                    // three markers, stored together under its id.
                    List<GoogleMapsMarkerWrapper> markerList = new ArrayList<>();

                    for (LatLng aCoord : coords) {
                        // Falls back to the map's default z-index of 0 when the context has been
                        // released, like the fontScalingFactor lookup above.
                        int baseZIndex = context != null ? context.getResources().getInteger(R.integer.event_map_feature_base_z_index) : 0;
                        // The marker is centred on its point. Its z-index is base + (10 -
                        // priority): with a base of 0, priority 2 gives 8 and priority 7 gives 3,
                        // so lower priority numbers draw above higher ones.
                        MarkerOptions markerOptions = new MarkerOptions()
                                .anchor(0.5f, 0.5f)
                                .position(aCoord)
                                .zIndex(baseZIndex + (10 - aEvent.getPriority()));

                        GoogleMapsMarkerWrapper marker = new GoogleMapsMarkerWrapper(markerOptions, m_map);
                        // The icon is set here from the cache, or the marker is hidden until the
                        // async task supplies the icon.
                        this.setIconForEventMapFeature(aEvent, marker);
                        markerList.add(marker);
                    }

                    // Replaces any list already stored for this id.
                    m_markers.put(aEvent.getId(), markerList);
                }

                // Add polylines/polygons for events
                if (aEvent.isExtentAlwaysVisible()) {
                    if (eventMapFeatureGeometryType == GeoJSONGeometryType.LINE_STRING
                        || eventMapFeatureGeometryType == GeoJSONGeometryType.MULTI_LINE_STRING) {

                        // Each inner list is one path, and each path becomes its own clickable
                        // polyline.
                        List<List<LatLng>> coordsForPaths = aEvent.getPath();
                        List<Polyline> polylineList = new ArrayList<>(coordsForPaths.size());

                        for (List<LatLng> coordsForPath : coordsForPaths) {
                            PolylineOptions polylineOptions = new PolylineOptions();
                            polylineOptions.addAll(coordsForPath);
                            // Width is scaled by the density factor worked out above, so it is 1.0
                            // times the line width when there is no context.
                            polylineOptions.width(aEvent.getLineWidth() * fontScalingFactor);
                            polylineOptions.color(aEvent.getLineColor());
                            polylineOptions.clickable(true);
                            // Uses the same base-plus-(10 - priority) formula as the markers.
                            polylineOptions.zIndex((context != null ? context.getResources().getInteger(R.integer.event_map_feature_base_z_index) : 0)
                                    + (10 - aEvent.getPriority()));

                            Polyline polyline = m_map.addPolyline(polylineOptions);
                            polylineList.add(polyline);
                        }

                        m_polylines.put(aEvent.getId(), polylineList);

                    } else if (eventMapFeatureGeometryType == GeoJSONGeometryType.POLYGON
                            || eventMapFeatureGeometryType == GeoJSONGeometryType.MULTI_POLYGON) {

                        List<List<LatLng>> polygonCoordsList = aEvent.getPath();
                        List<Polygon> polygonList = new ArrayList<>(polygonCoordsList.size());

                        for (List<LatLng> polygonCoords : polygonCoordsList) {
                            PolygonOptions polygonOptions = new PolygonOptions();
                            polygonOptions.addAll(polygonCoords);
                            polygonOptions.fillColor(aEvent.getFillColor());
                            polygonOptions.strokeColor(aEvent.getLineColor());
                            // Polygons are not clickable, unlike the polylines above.
                            polygonOptions.clickable(false);

                            Polygon polygon = m_map.addPolygon(polygonOptions);
                            polygonList.add(polygon);
                            // Each pass stores the same list object, so once the loop ends the
                            // entry holds every polygon. An empty path list leaves no entry.
                            m_polygons.put(aEvent.getId(), polygonList);
                        }
                    }
                }
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot add event overlays");
        }
    }

    /**
     * Points and polygons always get markers. Line strings get one only when getHideIcon is false.
     * For example, a LINE_STRING with a hidden icon is drawn only as a polyline, and only if its
     * extent is always visible. Any other geometry type gets no marker.
     */
    private boolean doesEventMapFeatureRequireMarker(EventMapFeature eventMapFeature) {
        GeoJSONGeometryType eventMapFeatureGeometryType = eventMapFeature.getGeometryType();
        return (
                eventMapFeatureGeometryType == GeoJSONGeometryType.POINT
                        || eventMapFeatureGeometryType == GeoJSONGeometryType.MULTI_POINT
                        || eventMapFeatureGeometryType == GeoJSONGeometryType.POLYGON
                        || eventMapFeatureGeometryType == GeoJSONGeometryType.MULTI_POLYGON
                        || (eventMapFeatureGeometryType == GeoJSONGeometryType.LINE_STRING && !eventMapFeature.getHideIcon())
                        || (eventMapFeatureGeometryType == GeoJSONGeometryType.MULTI_LINE_STRING && !eventMapFeature.getHideIcon())
        );
    }

    private void addModels(List<EventMapFeature> newModels) {
        // When m_shouldDisplayMarkers is false, added and updated features get no overlays at all,
        // including polylines and polygons, because the whole addOverlaysForModels call is
        // skipped.
        if (m_shouldDisplayMarkers) {
            this.addOverlaysForModels(newModels);
        }
    }

    private void removeModels(List<EventMapFeature> oldModels) {
        // Removal goes only by getId, so any object carrying the same id clears that feature's
        // overlays. Ids with no stored overlays are skipped by the null checks.
        for (EventMapFeature oldEvent : oldModels) {
            String oldEventId = oldEvent.getId();
            List<GoogleMapsMarkerWrapper> oldMarkerList = m_markers.remove(oldEventId);
            if (oldMarkerList != null) {
                for (GoogleMapsMarkerWrapper oldMarker : oldMarkerList) {
                    oldMarker.remove();
                }
            }

            List<Polyline> oldPolylines = m_polylines.remove(oldEventId);
            if (oldPolylines != null) {
                for (Polyline oldPolyline : oldPolylines) {
                    oldPolyline.remove();
                }
            }

            List<Polygon> oldPolygons = m_polygons.remove(oldEventId);
            if (oldPolygons != null) {
                for (Polygon oldPolygon : oldPolygons){
                    oldPolygon.remove();
                }
            }

        }
    }

    private void updateModels(List<EventMapFeature> newEvents) {
        // An update is a full redraw by id, which also recomputes marker coordinates against the
        // current visible bounds.
        this.removeModels(newEvents);
        this.addModels(newEvents);
    }

    private void repositionMarkersForModels() {
        if (m_map != null) {
            LatLngBounds visibleBounds = m_map.getProjection().getVisibleRegion().latLngBounds;
            ArrayList<String> markersToReloadModels = new ArrayList<>();
            // A feature is queued once (break) when any of its markers with a known position lies
            // outside the visible bounds. Keys are cast to String because the entries are stored
            // under getId().
            for (Map.Entry<Object, List<GoogleMapsMarkerWrapper>> markerForEventEntry : m_markers.entrySet()) {
                List<GoogleMapsMarkerWrapper> markerList = markerForEventEntry.getValue();
                for (GoogleMapsMarkerWrapper marker : markerList) {
                    LatLng markerPosition = marker.getPosition();
                    if (markerPosition != null && !visibleBounds.contains(markerPosition)) {
                        markersToReloadModels.add((String) markerForEventEntry.getKey());
                        break;
                    }
                }
            }
            // The redraw runs after the loop because updateModels changes m_markers, which must
            // not change while its entry set is being iterated.
            this.repositionMarkersForEventMapFeature(markersToReloadModels);
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Map instance is null. Cannot reposition event markers");
        }
    }

    private void repositionMarkersForEventMapFeature(List<String> eventMapFeatureIds) {
        // Each id is looked up in the current collection; ids no longer in it are skipped and
        // their overlays are left in place.
        for (String anEventId : eventMapFeatureIds) {
            EventMapFeature correspondingEvent = this.findEventMapFeatureWithId(anEventId);
            if (correspondingEvent != null) {
                ArrayList<EventMapFeature> singleEventArray = new ArrayList<>(1);
                singleEventArray.add(correspondingEvent);
                this.updateModels(singleEventArray);
            }
        }
    }

    /**
     * Linear search over all models. Returns null when there is no collection or no id matches.
     */
    EventMapFeature findEventMapFeatureWithId(String eventMapFeatureId) {
        if (m_modelCollection != null) {
            List<EventMapFeature> allEvents = m_modelCollection.getAllModels();
            for (EventMapFeature anEvent : allEvents) {
                if (anEvent.getId().equals(eventMapFeatureId)) {
                    return anEvent;
                }
            }
        }

        return null;
    }

    /**
     * Cache hit: the icon is set at once. Cache miss: the marker is hidden and a
     * GetMarkerIconImageAsyncTask is started with the context, the marker and this manager. With
     * no icon name the marker keeps its default icon and stays visible. With no context nothing is
     * changed.
     */
    private void setIconForEventMapFeature(EventMapFeature eventMapFeature, GoogleMapsMarkerWrapper marker) {
        Context context = m_context.get();
        if (context != null) {
            Bitmap iconImage = null;
            ImageCache cache = ImageCache.getSharedInstance();
            String iconFilename = EventMapFeatureViewHelper.getIconNameForEventMapFeature(eventMapFeature);
            if (iconFilename != null) {
                iconImage = cache.getImage(iconFilename);
                if (iconImage != null) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconImage));
                } else {
                    marker.setVisible(false);
                }
            }

            // iconImage is null if icon hasn't been cached yet
            if (iconImage == null && iconFilename != null) {
                GetMarkerIconImageAsyncTask markerIcon = new GetMarkerIconImageAsyncTask(
                        context,
                        marker,
                        this
                );
                markerIcon.execute(iconFilename);
            }
        } else {
            CrcLogger.LOG_WARNING(LOG_TAG, "Context is null, cannot set icon for event map feature.");
        }
    }
}
