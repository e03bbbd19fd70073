/*
 * Hosts the app's main Google Map and keeps every data layer on it in step with the user's layer
 * choices. Most layers pair a lazily created collection that fetches data with an overlay or
 * marker manager that draws it, and both stay in fields of this retained fragment until onDestroy
 * drops listeners and cancels timers. Layer changes come in through
 * onMapLayerCollectionModelChange and OnMapLoadedCallBack, and both go to
 * onMapLayerSelectionChange, while camera-idle callbacks drive updateMapOverlays. Fetch results
 * return through onFetchableUpdate and onFetchableFailure, which open album activities, show
 * markers or warn the user. Marker and polyline clicks run a fixed chain of handlers that open the
 * matching album, and the camera position and layer choices are saved on stop and read back the
 * first time the map is centered.
 */
package crc.carsapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.vividsolutions.jts.geom.Coordinate;

import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.SharedDataWrapper;
import crc.apikit.geometries.GeoUtils;
import crc.apikit.geometries.GeometryHelper;
import crc.apikit.geometries.InterpolatedPoint;
import crc.carsapp.R;
import crc.carsapp.activities.CarsApplication;
import crc.carsapp.activities.LocationClientActivity;
import crc.carsapp.activities.RootActivity;
import crc.carsapp.collections.MapLayerCollection;
import crc.carsapp.models.mapLayer.MapLayerModel;
import crc.carsapp.models.routes.RouteShape;
import crc.carsapp.modules.cameras.CameraMarkerManager;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.delay.EventDelayCollection;
import crc.carsapp.modules.eventReports.EventMapFeatureOverlayManager;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.presentationEvents.album.PresentationEventAlbumActivity;
import crc.carsapp.modules.presentationEvents.collections.PresentationEventCollection;
import crc.carsapp.modules.restAreas.RestAreaAlbumActivity;
import crc.carsapp.modules.restAreas.RestAreaMarkerManager;
import crc.carsapp.modules.restAreas.collections.RestAreaCollection;
import crc.carsapp.modules.rwis.RwisAlbumActivity;
import crc.carsapp.modules.rwis.RwisMarkerManager;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.signs.RoadSignsOverlayManager;
import crc.carsapp.modules.signs.SignsAlbumActivity;
import crc.carsapp.modules.signs.collections.RoadSignCollection;
import crc.carsapp.modules.signs.models.RoadSign;
import crc.carsapp.modules.snowplows.PlowCameraMarkerManager;
import crc.carsapp.modules.snowplows.PlowLocationMarkerManager;
import crc.carsapp.modules.snowplows.album.PlowLocationPresentationAlbumActivity;
import crc.carsapp.modules.snowplows.collections.PlowLocationPresentationCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.modules.staticContent.StaticContentAlbumActivity;
import crc.carsapp.modules.staticContent.StaticLayersMarkerManager;
import crc.carsapp.modules.staticContent.collections.StaticContentCollection;
import crc.carsapp.modules.tellme.TellMeKnowledgeConeListener;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ArrowHead;
import crc.carsapp.util.MapWrapperLayout;
import crc.carsapp.util.tasks.GetEventCountOfClassificationAsyncTask;
import crc.eventreportskit.collections.EventMapFeatureCollection;
import crc.eventreportskit.models.KnowledgeConeSector;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Map in middle of the screen that basically serves as the main view into the app.  It will
 * load and contain map overlays based on map layers
 */
public class MapManagerFragment extends SupportMapFragment
        implements Fetchable.FetchableListener, MapLayerCollection.MapLayerCollectionListener,
        TellMeKnowledgeConeListener
{
    /**
     * Request code given to startActivityForResult when a marker click opens the camera, plow
     * camera, weather station, rest area, static content or sign album.
     */
    public static final int ALBUM_OPEN_REQUEST_CODE = 10;
    /**
     * Request code for the event album, which opens from onFetchableUpdate once the
     * PresentationEventCollection fetch reports back rather than straight from the click.
     */
    public static final int PRESENTATION_EVENT_REQUEST_CODE = 13;
    /**
     * Request code for the plow location album, which opens once the
     * PlowLocationPresentationCollection fetch reports back.
     */
    public static final int PLOW_LOCATION_PRESENTATION_REQUEST_CODE = 15;
    private static final String LOG_TAG = "MapManagerFragment";
    /**
     * Width in density units, multiplied by scaledDensity in highlightRouteShape; at a
     * scaledDensity of 2 the route line is 32 pixels wide.
     */
    private static final int HIGHLIGHTED_ROAD_POLYLINE_WIDTH = 16;
    /**
     * Left and right map padding in density units, scaled by scaledDensity in configureGoogleMap,
     * e.g. 8 pixels at a scaledDensity of 2.
     */
    private static final int MAP_SIDE_PADDING = 4;
    /**
     * Top and bottom padding in density units. It is used for the map's own padding and as the
     * margin when fitting bounds, so at a scaledDensity of 2 both come to 96 pixels.
     */
    private static final int MAP_TOP_BOTTOM_PADDING = 48;
    /** Time interval in millseconds to control when event changes can be applied in follow me mode */
    private static final int MIN_EVENT_REPORT_UPDATE_TIME = 30 * 1000;

    /** The name of an instance of Android's SharedPreferences for our MapManager */
    private static final String SHARED_PREFERENCE_FILENAME = "MapManagerPrefs";
    /** The key in the shared preferences for latitude information **/
    private static final String SHARED_PREFERENCE_LATITUDE_KEY = "latitude";
    /** The key in the shared preferences for longitude information **/
    private static final String SHARED_PREFERENCE_LONGITUDE_KEY = "longitude";
    /** Key in the shared preferences for the maps current zoom value **/
    private static final String SHARED_PREFERENCE_ZOOM_KEY = "zoom";

    /**
     * Event features for the visible map area; updateEventMapFeatures sets the fetch parameters,
     * and the same instance is shared with the overlay manager and with the presentation event
     * collection used by the event album.
     */
    private EventMapFeatureCollection m_eventMapFeatureCollection;
    private EventMapFeatureOverlayManager m_eventMapFeatureOverlayManager;
    /**
     * Shared delay collection from EventDelayCollection.getSharedInstance; this fragment only adds
     * itself as a listener and removes itself again in onDestroy.
     */
    private EventDelayCollection m_eventDelayCollection;
    private CameraCollection m_cameraCollection;
    private CameraMarkerManager m_cameraMarkerManager;
    /**
     * Snowplow data behind both the plow camera and the plow location markers, refreshed by the
     * snowplow polling timer; it is created with this fragment as a listener so fetch results
     * reach onFetchableUpdate.
     */
    private SnowplowCollection m_snowplowCollection;
    /**
     * Holds the plow location album's data; a plow location click builds a new one, and
     * onFetchableUpdate stores the instance that reported back.
     */
    private PlowLocationPresentationCollection  m_plowLocationPresentationCollection;
    private PlowCameraMarkerManager  m_plowCameraMarkerManager;
    private PlowLocationMarkerManager m_plowLocationMarkerManager;
    private RoadSignCollection m_roadSignCollection;
    private RoadSignsOverlayManager m_roadSignsOverlayManager;
    private StaticLayersMarkerManager m_staticLayersMarkerManager;
    /**
     * Polylines drawn by highlightRouteShape, kept so they can come off the map before another
     * route is highlighted or when the fragment is destroyed; null while nothing is highlighted.
     */
    private ArrayList<Polyline> m_highlightedRoadPolylines;
    /**
     * Id of the last event or plow location marker clicked. Those albums open only after an
     * asynchronous fetch, so onFetchableUpdate reads the id here to tell the album which item to
     * select first.
     */
    private String m_latestSelectedItemId;
    /**
     * True until the first camera-idle callback has positioned the map. onCreate runs once per
     * retained instance, so when the view is rebuilt after a rotation this stays false and the
     * current position is kept.
     */
    private boolean m_mapNeedsCentering;
    /**
     * Repeating timer that refetches delay data; null while polling is off, which is the test
     * startDelayPolling uses to avoid a second timer.
     */
    private Timer m_tgDelayPollingTimer;
    /**
     * Repeating timer for snowplow fetches; null means polling is off, and the start and stop
     * methods both key off this field.
     */
    private Timer m_snowplowPollingTimer;
    private MapLayerCollection m_mapLayerCollection;
    private RwisCollection m_rwisCollection;
    private RwisMarkerManager m_rwisMarkerManager;
    private RestAreaMarkerManager m_restAreaMarkerManager;
    private RestAreaCollection m_restAreaCollection;
    /**
     * Time of the last permitted event feature fetch, read by updateMapOverlays to throttle
     * updates in follow-me mode; null until the first such fetch.
     */
    private Date m_lastEventMapFeatureUpdateTime;
    /**
     * The knowledge cone polygon, its direction line and the arrowheads are each null while not
     * drawn; clearKnowledgeConePolygon takes them off the map before nulling them.
     */
    private Polygon m_knowledgeConePolygon;
    private Polyline m_directionPolyline;
    private ArrayList<Polyline> m_arrowPolylines;
    /**
     * Wrapper returned from onCreateView so that a drag listener can be attached around the map
     * view.
     */
    private MapWrapperLayout m_mapWrapperLayout;
    /**
     * View built by SupportMapFragment itself, kept so getView can return it instead of the
     * wrapper.
     */
    private View m_originalView;
    /**
     * Set from fromUserSelection when the plow location layer is turned on, and cleared once the
     * no-data check has run for it, so the warning shows at most once per selection.
     */
    private boolean m_userSelectedPlowLocations = false;
    /**
     * Same as the plow location flag, for the plow camera layer.
     */
    private boolean m_userSelectedPlowCameras = false;
    /**
     * Becomes true when a snowplow fetch reports back; startSnowplowCollectionFetchIfNecessary
     * resets it when it creates a new timer, and while it is false a repeated layer selection
     * waits for the fetch instead of checking stale data.
     */
    private boolean m_initialPlowCollectionFetchComplete = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The map view from the superclass is placed inside the wrapper, and the wrapper is what
        // the fragment manager attaches.
        m_originalView = super.onCreateView(inflater, container, savedInstanceState);
        m_mapWrapperLayout = new MapWrapperLayout(getActivity());
        m_mapWrapperLayout.addView(m_originalView);
        return m_mapWrapperLayout;
    }

    /**
     * Returns the inner map view rather than the wrapper handed back by onCreateView, so callers
     * of getView see the SupportMapFragment's own view.
     */
    @Override
    public View getView() {
        return m_originalView;
    }
    /**
     * Forwards to the wrapper, so it must not be called before onCreateView has set
     * m_mapWrapperLayout.
     */
    public void setOnDragListener(MapWrapperLayout.OnDragListener listener)
    {
        m_mapWrapperLayout.setOnDragListener(listener);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Marks the map for first-time centering. With the instance retained, this runs once and
        // is not repeated on rotation.
        m_mapNeedsCentering = true;

        // Stops the map from losing its position state when the screen rotates
        this.setRetainInstance(true);
    }

    /**
     * Teardown order: listeners come off each collection before the references are dropped,
     * highlighted polylines are taken off the map, both polling timers are cancelled and the
     * shared layer collection is cleaned up, all before the superclass call.
     */
    @Override
    public void onDestroy()
    {
        CarsApplication.INSTANCE.monitorObject(this);
        m_eventMapFeatureOverlayManager = null;
        if(m_eventMapFeatureCollection != null) {
            m_eventMapFeatureCollection.removeAllListeners();
        }
        m_eventMapFeatureCollection = null;

        m_cameraMarkerManager = null;
        if(m_cameraCollection != null) {
            m_cameraCollection.removeAllListeners();
        }

        m_plowCameraMarkerManager = null;
        m_plowLocationMarkerManager = null;
        if(m_snowplowCollection != null) {
            m_snowplowCollection.removeAllListeners();
        }

        m_roadSignCollection = null;
        m_staticLayersMarkerManager = null;

        if(m_highlightedRoadPolylines != null) {
            for(Polyline polyline : m_highlightedRoadPolylines) {
                polyline.remove();
            }
        }
        m_highlightedRoadPolylines = null;
        m_latestSelectedItemId = null;

        m_rwisMarkerManager = null;
        if(m_rwisCollection != null) {
            m_rwisCollection.removeAllListeners();
        }
        m_rwisCollection = null;

        m_restAreaMarkerManager = null;
        if(m_restAreaCollection != null) {
            m_restAreaCollection.removeAllListeners();
        }
        m_restAreaCollection = null;

        // Only this fragment's listener is removed here, unlike removeAllListeners on the
        // collections this fragment created itself.
        if(m_eventDelayCollection != null) {
            // The delay collection is shared and outlives this fragment.
            m_eventDelayCollection.removeListener(this);
        }

        // A java.util.Timer keeps its background thread until cancelled, so both timers are
        // stopped here to end the repeating fetches.
        stopDelayPolling();
        stopSnowplowCollectionFetch();

        MapLayerCollection.cleanupSharedInstance();

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // All map setup waits for the GoogleMap. The callback can arrive after the fragment has
        // left its activity, which is why isAdded is checked before the activity or resources are
        // touched.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap)
            {
                if(MapManagerFragment.this.isAdded()) {
                    configureGoogleMap(googleMap);

                    // On first creation FitDefaultBoundsCameraChangeListener centers the map once
                    // and then installs OnIdleCameraChangeListener itself. A retained instance
                    // that was already centered goes straight to the normal listener.
                    if (m_mapNeedsCentering) {
                        CrcLogger.LOG_INFO(LOG_TAG, "onActivityCreated() --> map needs centering is true");
                        googleMap.setOnCameraIdleListener(new FitDefaultBoundsCameraChangeListener());
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "onActivityCreated() --> map needs centering is false");
                        googleMap.setOnCameraIdleListener(new OnIdleCameraChangeListener());
                    }

                    // The loaded callback replays the saved layer selections once the map has
                    // fully drawn.
                    googleMap.setOnMapLoadedCallback(new OnMapLoadedCallBack());
                    // Managers are created and refreshed here for every module enabled in
                    // AppModuleConfigurator, whether or not its layer is selected; visibility is
                    // set later per layer.
                    refreshOverlayManagers();

                    // Delay data is fetched once now and then polled, but only when the delay
                    // module is enabled.
                    if (AppModuleConfigurator.isDelayEnabled(getActivity())) {
                        getEventDelayCollection().fetch(getActivity());
                        startDelayPolling();
                    }
                }
                else
                {
                    CrcLogger.LOG_WARNING(LOG_TAG, "Map Manager Fragment is no longer attached to its activity");
                }
            }
        });
    }

    public void onActivityRestart()
    {
        // Refetches data for each selected layer among RWIS, rest areas, signs and snowplows.
        // Events, cameras and delay data are not refetched here.
        if(getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.RWIS))
        {
            getRwisCollection().fetch(getActivity());
        }

        if(getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.REST_AREA))
        {
            getRestAreaCollection().fetch(getActivity());
        }

        if(getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.SIGNS))
        {
            // The sign fetch gets an empty ObjectNode as its filter parameters, the same as when
            // the signs layer is turned on.
            ObjectNode filterParams = JsonNodeFactory.instance.objectNode();
            getRoadSignCollection().fetch(filterParams);
        }

        boolean plowCamerasEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_CAMERA);
        boolean plowLocationsEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_LOCATION);
        // Both plow layers read the same snowplow collection, so one check covers them, and an
        // already-running timer is reused rather than duplicated.
        if(plowCamerasEnabled || plowLocationsEnabled)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Updating snowplow collection in onActivityRestart()");
            startSnowplowCollectionFetchIfNecessary();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Camera position and layer choices are saved on every stop.
        // FitDefaultBoundsCameraChangeListener reads the position back on a later first centering
        // when no device location is available.
        saveStateToPreferences();
    }

    /*******************************************************************************************
     ***************************  Map Methods ****************************************************
     *******************************************************************************************/
    public void zoomIn()
    {
        // getMapAsync runs its callback once the GoogleMap exists, so this and the other public
        // map methods can be called before the map is ready; here the camera animates one zoom
        // level in.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });
    }

    public void zoomOut()
    {
        // Same deferred pattern; animates one zoom level out.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });
    }

    public void setCenter(final LatLng center, final boolean animate)
    {
        // Keeps the current zoom: it is read from the camera once the map is ready and passed to
        // the three-argument overload, which makes a second getMapAsync call.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                float zoom = googleMap.getCameraPosition().zoom;
                setCenter(center, zoom, animate);
            }
        });
    }

    public void setMyLocationEnabled()
    {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Enables the my-location layer only while it is off. Without location permission
                // the map throws SecurityException, which is caught and logged so the app goes on
                // without the location dot.
                if(googleMap.isMyLocationEnabled() == false) {
                    try {
                        googleMap.setMyLocationEnabled(true);
                    }
                    catch (SecurityException e) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Unable to display location as permission has not been granted");
                    }
                }
            }
        });
    }

    public void setCenter(final LatLng center, final float zoom, final boolean animate)
    {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The same center-and-zoom update is either animated or applied at once, depending
                // on animate.
                CameraUpdate centerCamera = CameraUpdateFactory.newLatLngZoom(center, zoom);
                if (animate) {
                    googleMap.animateCamera(centerCamera);
                } else {
                    googleMap.moveCamera(centerCamera);
                }
            }
        });
    }

    public void fitBounds(final LatLngBounds bounds, final boolean animate)
    {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                final Resources resources = getResources();
                final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                // The margin comes from the same constant as the map's top and bottom padding. For
                // example, at a scaledDensity of 3 it is 144 pixels, and newLatLngBounds keeps the
                // bounds that far from the view's edges.
                final int topBottomPadding = (int)(MAP_TOP_BOTTOM_PADDING * displayMetrics.scaledDensity);
                CameraUpdate fitBoundsCamera = CameraUpdateFactory.newLatLngBounds(bounds, topBottomPadding);
                if (animate) {
                    googleMap.animateCamera(fitBoundsCamera);
                } else {
                    googleMap.moveCamera(fitBoundsCamera);
                }
            }
        });
    }

    public void highlightRouteShape(final RouteShape routeShape)
    {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Clearing first keeps at most one highlighted route on the map, and the list is
                // then rebuilt from scratch.
                removeHighlightedRoadPolylines();

                final Resources resources = getResources();

                final int highlightColor = ContextCompat.getColor(getActivity(), R.color.highlighted_road);
                final int highlightWidth = (int)(resources.getDisplayMetrics().scaledDensity * HIGHLIGHTED_ROAD_POLYLINE_WIDTH);

                ArrayList<ArrayList<LatLng>> routePaths = routeShape.getPaths();
                // Sized to the number of paths; a route shape with three paths yields three
                // polylines, all with the same color and width.
                m_highlightedRoadPolylines = new ArrayList<>(routePaths.size());
                for(ArrayList<LatLng> routePath : routePaths)
                {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.addAll(routePath);
                    polylineOptions.color(highlightColor);
                    polylineOptions.width(highlightWidth);

                    // Each polyline is kept in the list so removeHighlightedRoadPolylines can take
                    // it off the map later.
                    Polyline polyline = googleMap.addPolyline(polylineOptions);
                    m_highlightedRoadPolylines.add(polyline);
                }

                LatLngBounds bounds = routeShape.getBounds();
                // Without bounds the highlight is still drawn, but the camera is not moved;
                // fitBounds makes its own nested getMapAsync call.
                if(bounds != null)
                {
                    fitBounds(bounds, true);
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Bounds of our route shape are null");
                }
            }
        });
    }

    /**
     * Removes any necessary road/route polylines that needs to be removed from the Google Map
     */
    public void removeHighlightedRoadPolylines()
    {
        // Nulling the list afterwards makes a second call do nothing.
        if(m_highlightedRoadPolylines != null) {
            for(Polyline roadSegment : m_highlightedRoadPolylines) {
                roadSegment.remove();
            }
        }
        m_highlightedRoadPolylines = null;
    }

    public void updateMapOverlays(boolean checkUpdateTime)
    {
        MapLayerCollection mapLayerCollection = getMapLayerCollection();
        // Called from camera-idle callbacks. checkUpdateTime applies the follow-me throttle to
        // event features only, while the camera and plow work below ignores it.
        if (mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.EVENT))
        {
            boolean mapFeatureUpdatePermitted = true;
            // With follow-me on, an update goes through only if at least 30000 ms have passed
            // since the last one; a fetch 12 seconds ago gives a delta of 12000, so it is skipped.
            // A null timestamp also blocks, so the first event fetch in follow-me mode has to come
            // from a call with checkUpdateTime false, such as the one after first centering.
            if(checkUpdateTime && AppModuleConfigurator.getSharedInstance().followMe()) {
                Date now = new Date();
                long nowTimeStamp = now.getTime();
                if(m_lastEventMapFeatureUpdateTime == null) {
                    mapFeatureUpdatePermitted = false;
                }
                else {
                    long previousUpdateTimeStamp = m_lastEventMapFeatureUpdateTime.getTime();
                    long timeDeltaInMilliseconds = nowTimeStamp - previousUpdateTimeStamp;
                    mapFeatureUpdatePermitted = timeDeltaInMilliseconds >= MIN_EVENT_REPORT_UPDATE_TIME;
                }

                if(!mapFeatureUpdatePermitted) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Time interval is too short. Not updating event map features");
                }
            }

            if(mapFeatureUpdatePermitted) {
                // The timestamp is set when the fetch is issued, not when it finishes, so the
                // 30-second window starts at the request.
                m_lastEventMapFeatureUpdateTime = new Date();
                updateEventMapFeatures();
            }
        }

        if(mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.CAMERA))
        {
            // Camera markers are clustered again for the new viewport.
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    CameraMarkerManager cameraMarkerManager = getCameraMarkerManager(googleMap);
                    cameraMarkerManager.doCluster();
                }
            });
        }

        boolean plowCamerasEnabled = mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_CAMERA);
        boolean plowLocationsEnabled = mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_LOCATION);
        if(plowCamerasEnabled || plowLocationsEnabled)
        {
            // Both plow managers are refreshed together, since either layer being on means the
            // shared snowplow data may have changed how the viewport looks.
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    CrcLogger.LOG_INFO(LOG_TAG,"Updating snowplow markers via updateMapOverlays()");
                    Context context = getActivity();

                    PlowCameraMarkerManager plowCameraMarkerManager = getPlowCameraMarkerManager(googleMap);
                    plowCameraMarkerManager.refresh(context, googleMap);

                    PlowLocationMarkerManager plowLocationMarkerManager = getPlowLocationMarkerManager(googleMap);
                    plowLocationMarkerManager.refresh(context, googleMap);
                }
            });
        }

        // The RWIS and rest area layers need no work when the camera moves; only a log line is
        // written.
        if(mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.RWIS))
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Rwis Layer selected. Not doing anything currently with the overlays");
        }

        if(mapLayerCollection.isLayerTypeSelected(MapLayerModel.LAYER_TYPE.REST_AREA))
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Rest area layer selected. Not doing anything currently with the overlays");
        }
    }

    private void refreshOverlayManagers()
    {
        // The context is read before getMapAsync, so the callback refreshes with the activity that
        // was attached when the refresh was asked for.
        final Context context = getActivity();
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // The event manager is refreshed without a module check; the other managers depend
                // on their AppModuleConfigurator switch.
                EventMapFeatureOverlayManager eventMapFeatureOverlayManager = getEventMapFeatureOverlayManager(googleMap);
                eventMapFeatureOverlayManager.refresh(context, googleMap);

                if(AppModuleConfigurator.areCamerasEnabled(context)) {
                    CameraMarkerManager cameraMarkerManager = getCameraMarkerManager(googleMap);
                    cameraMarkerManager.refresh(context, googleMap);
                }

                if(AppModuleConfigurator.areSnowplowsEnabled(context)) {
                    PlowCameraMarkerManager plowCameraMarkerManager = getPlowCameraMarkerManager(googleMap);
                    plowCameraMarkerManager.refresh(context, googleMap);

                    PlowLocationMarkerManager plowLocationMarkerManager = getPlowLocationMarkerManager(googleMap);
                    plowLocationMarkerManager.refresh(context, googleMap);
                }

                if(AppModuleConfigurator.areSignsEnabled(context)) {
                    RoadSignsOverlayManager roadSignsOverlayManager = getRoadSignsOverlayManager(googleMap);
                    roadSignsOverlayManager.refresh(context, googleMap);
                }

                if (AppModuleConfigurator.areWeatherStationsEnabled(context)) {
                    RwisMarkerManager rwisMarkerManager = getRwisMarkerManager(googleMap);
                    rwisMarkerManager.refresh(context, googleMap);
                }

                if (AppModuleConfigurator.isRestAreaEnabled(context)) {
                    RestAreaMarkerManager restAreaMarkerManager = getRestAreaMarkerManager(googleMap);
                    restAreaMarkerManager.refresh(context, googleMap);
                }
            }
        });
    }

    /**
     * Binds lazily to the shared layer collection and adds this fragment as its listener on the
     * first call only, since later calls find the field set.
     */
    private MapLayerCollection getMapLayerCollection()
    {
        if(m_mapLayerCollection == null) {
            m_mapLayerCollection = MapLayerCollection.getSharedInstance(getActivity());
            m_mapLayerCollection.addModelChangeListener(this);
        }

        return m_mapLayerCollection;
    }

    /*******************************************************************************************
     ***************************  Event Report Methods ****************************************************
     *******************************************************************************************/
    private EventMapFeatureCollection getEventMapFeatureCollection()
    {
        // Created on first use. The overlay manager, updateEventMapFeatures and the presentation
        // event collection all receive this same object.
        if(m_eventMapFeatureCollection == null) {
            m_eventMapFeatureCollection = new EventMapFeatureCollection(getActivity());
        }
        return m_eventMapFeatureCollection;
    }

    /**
     * The manager is bound to the map passed on its first creation; later calls return it and
     * ignore their map argument. The other manager getters follow the same rule.
     */
    private EventMapFeatureOverlayManager getEventMapFeatureOverlayManager(final GoogleMap map)
    {
        if(m_eventMapFeatureOverlayManager == null)
        {
            m_eventMapFeatureOverlayManager = new EventMapFeatureOverlayManager(getActivity(), map,
                    getEventMapFeatureCollection());
        }

        return  m_eventMapFeatureOverlayManager;
    }

    /*******************************************************************************************
     ***************************  Event Delay Methods ****************************************************
     *******************************************************************************************/
    private EventDelayCollection getEventDelayCollection()
    {
        // Registers this fragment on the shared collection the first time, which is why onDestroy
        // removes only this listener instead of all of them.
        if(m_eventDelayCollection == null)
        {
            m_eventDelayCollection = EventDelayCollection.getSharedInstance();
            m_eventDelayCollection.addListener(this);
        }
        return m_eventDelayCollection;
    }

    private void startDelayPolling()
    {
        // Timer.schedule with a delay of 0 runs the first fetch at once on the timer's own thread
        // and then repeats every period; a setting of 60 seconds gives a period of 60000 ms.
        if(AppModuleConfigurator.isDelayEnabled(getActivity())) {
            // A running timer is reused, so repeated calls do not stack up polling threads.
            if (m_tgDelayPollingTimer == null) {
                CrcLogger.LOG_INFO(LOG_TAG, "Creating a new tg-delay polling timer");
                m_tgDelayPollingTimer = new Timer();
                m_tgDelayPollingTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        CrcLogger.LOG_INFO(LOG_TAG, "Timer fired. Fetching current event delay information.");
                        EventDelayCollection eventDelayCollection = getEventDelayCollection();
                        eventDelayCollection.fetch(getActivity());
                    }
                }, 0, (getActivity().getResources().getInteger(R.integer.delay_polling_threshold_in_seconds) * 1000));
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "TG Delay Polling timer already running. Not creating a new one");
            }
        }
        else
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Delay is not configured for this version of the app");
        }
    }

    private void stopDelayPolling()
    {
        if (m_tgDelayPollingTimer != null)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Stopping the TG Delay Polling timer.");
            // A cancelled Timer cannot take new tasks, so the field is nulled to let
            // startDelayPolling build a fresh one.
            m_tgDelayPollingTimer.cancel();
            m_tgDelayPollingTimer = null;
        }
    }

    /*******************************************************************************************
     ***************************  Snowplow Methods ****************************************************
     *******************************************************************************************/
    private SnowplowCollection getSnowplowCollection()
    {
        // Created on first use with this fragment as listener; both plow managers and the plow
        // albums read this same instance.
        if(m_snowplowCollection == null)
        {
            m_snowplowCollection = new SnowplowCollection();
            m_snowplowCollection.addListener(this);
        }
        return m_snowplowCollection;
    }

    private void startSnowplowCollectionFetchIfNecessary()
    {
        // On the first call the flag is reset, a fetch runs now, and repeated fetches are
        // scheduled with no initial delay; the interval is minutes times 60000, so 5 minutes gives
        // 300000 ms.
        if (m_snowplowPollingTimer == null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Creating a new snowplow polling timer");
            m_snowplowPollingTimer = new Timer();
            // Resetting the flag makes the no-data check wait for this timer's first fetch to
            // report back in onFetchableUpdate.
            m_initialPlowCollectionFetchComplete = false;
            fetchSnowplows();
            m_snowplowPollingTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    CrcLogger.LOG_INFO(LOG_TAG, "Timer fired. Fetching current snowplow information.");
                    fetchSnowplows();
                }
            }, 0, (getActivity().getResources().getInteger(R.integer.snowplow_polling_interval_in_minutes) * 60 * 1000));
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Snowplow Polling timer already running. Not creating a new one");
            // While the timer runs, this selection starts no fetch, so if data has already arrived
            // and the user just chose a plow layer, the check runs now against the data held.
            if (m_initialPlowCollectionFetchComplete && (m_userSelectedPlowCameras || m_userSelectedPlowLocations)) {
                checkIfNoPlowDataNotificationRequired();
            }
        }
    }

    private void stopSnowplowCollectionFetchIfNecessary()
    {
        // Polling stops only when both plow layers are off; turning off one layer keeps polling
        // for the other.
        boolean plowLocationsActive = MapLayerCollection.getSharedInstance(getActivity()).isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_LOCATION);
        boolean plowCamerasActive = MapLayerCollection.getSharedInstance(getActivity()).isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_CAMERA);

        if(!plowLocationsActive && !plowCamerasActive) {
            stopSnowplowCollectionFetch();
        }
        else {
            CrcLogger.LOG_INFO(LOG_TAG,"Either the plow location or plow camera layer is still active. Not stopping snowplow polling.");
        }
    }

    private void stopSnowplowCollectionFetch()
    {
        // Cancels without checking layers; onDestroy calls it directly, and
        // stopSnowplowCollectionFetchIfNecessary calls it after its layer check.
        if (m_snowplowPollingTimer != null)
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Stopping the Snowplow Polling timer.");
            m_snowplowPollingTimer.cancel();
            m_snowplowPollingTimer = null;
        }
    }

    private void fetchSnowplows() {
        SnowplowCollection snowplowCollection = getSnowplowCollection();

        // Each age is sent in milliseconds as a decimal string. For example, a 30-minute image
        // threshold becomes "1800000"; Locale.US keeps the digits ASCII whatever the device
        // locale.
        HashMap<String, String> fetchParams = new HashMap<>(2);

        int millisecondsPerMinute = 60 * 1000;
        int imagePlowRefreshAgeMilliseconds = AppModuleConfigurator.getSharedInstance().getSnowplowCurrentImageThresholdInMinutes() * millisecondsPerMinute;
        String imagePlowRefreshAgeString = String.format(Locale.US, "%d", imagePlowRefreshAgeMilliseconds);
        fetchParams.put("lastUpdatedImagePlowOffset", imagePlowRefreshAgeString);

        int locationPlowRefreshAgeMilliseconds = AppModuleConfigurator.getSharedInstance().getSnowplowCurrentLocationThresholdInMinutes() * millisecondsPerMinute;
        String locationPlowRefreshAgeString = String.format(Locale.US, "%d", locationPlowRefreshAgeMilliseconds);
        fetchParams.put("lastUpdatedLocationPlowOffset", locationPlowRefreshAgeString);

        snowplowCollection.fetch(getActivity(), fetchParams);
    }

    /**
     * Checks to see if we have snowplow information for any active plow layers.  If we don't have the appropriate
     * information, notifies the user.
     */
    private void checkIfNoPlowDataNotificationRequired()
    {
        boolean locationsUnavailable = false;
        // A layer takes part only if it is still selected and was turned on by the user. Its flag
        // is cleared here whether or not data exists, so a single selection can trigger at most
        // one warning.
        if(MapLayerCollection.getSharedInstance(getActivity()).isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_LOCATION) && m_userSelectedPlowLocations) {
            m_userSelectedPlowLocations = false;
            locationsUnavailable = getSnowplowCollection().totalPlowLocationInstances() == 0;
        }

        boolean camerasUnavailable = false;
        if(MapLayerCollection.getSharedInstance(getActivity()).isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_CAMERA) && m_userSelectedPlowCameras) {
            m_userSelectedPlowCameras = false;
            camerasUnavailable = getSnowplowCollection().totalPlowCameraInstances() == 0;
        }

        String title = null;
        String bodyMessage = null;
        // If both checked layers are empty, one combined message is shown; if only locations or
        // only cameras are empty, that layer's message is shown; otherwise no dialog appears.
        if(locationsUnavailable && camerasUnavailable) {
            title = getString(R.string.no_current_plow_info_title);
            bodyMessage = getString(R.string.no_current_plow_info_body);
        }
        else if(locationsUnavailable) {
            title = getString(R.string.no_current_plow_locations_title);
            bodyMessage = getString(R.string.no_current_plow_locations_body);
        }
        else if(camerasUnavailable) {
            title = getString(R.string.no_current_plow_cameras_title);
            bodyMessage = getString(R.string.no_current_plow_cameras_body);
        }

        if(title != null && bodyMessage != null) {
            CrcLogger.LOG_DEBUG(LOG_TAG, "Letting user know about no plow locations or cameras");
            DialogMessageData dialogMessageData = new DialogMessageData();
            dialogMessageData.setTitle(title);
            dialogMessageData.setDetailMessage(bodyMessage);
            UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
            userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
        }
        else {
            CrcLogger.LOG_DEBUG(LOG_TAG, "We have valid plow locations and cameras");
        }


    }

    /**
     * Both plow managers are built on the same SnowplowCollection, so one fetch updates both
     * layers.
     */
    private PlowCameraMarkerManager getPlowCameraMarkerManager(final GoogleMap map)
    {
        if(m_plowCameraMarkerManager == null)
        {
            SnowplowCollection plowCollection = getSnowplowCollection();
            FragmentActivity activity = getActivity();
            m_plowCameraMarkerManager = new PlowCameraMarkerManager(activity, map, plowCollection);
        }
        return m_plowCameraMarkerManager;
    }

    private PlowLocationMarkerManager getPlowLocationMarkerManager(final GoogleMap map)
    {
        if(m_plowLocationMarkerManager == null) {
            SnowplowCollection plowCollection = getSnowplowCollection();
            FragmentActivity activity = getActivity();
            m_plowLocationMarkerManager = new PlowLocationMarkerManager(activity, map, plowCollection);
        }
        return m_plowLocationMarkerManager;
    }

    /*******************************************************************************************
     ***************************  Camera Methods ****************************************************
     *******************************************************************************************/
    private CameraCollection getCameraCollection()
    {
        // Unlike the other collections, the camera collection starts its first fetch as soon as it
        // is created, if cameras are enabled; this fragment adds no listener to it.
        if(m_cameraCollection == null)
        {
            m_cameraCollection = new CameraCollection();
            if(AppModuleConfigurator.areCamerasEnabled(getActivity()))
            {
                m_cameraCollection.fetch(getActivity());
            }
        }

        return m_cameraCollection;
    }

    private CameraMarkerManager getCameraMarkerManager(final GoogleMap map)
    {
        if(m_cameraMarkerManager == null)
        {
            CameraCollection cameraCollection = getCameraCollection();
            FragmentActivity activity = getActivity();
            // Built once around the shared camera collection; later calls return the same manager.
            m_cameraMarkerManager = new CameraMarkerManager(activity, map, cameraCollection, true);
        }
        return m_cameraMarkerManager;
    }

    /*******************************************************************************************
     ***************************   RWIS Methods ********************************************
     *******************************************************************************************/
    private RwisCollection getRwisCollection()
    {
        // Created empty; data arrives from the RWIS layer toggle in onMapLayerSelectionChange or
        // from onActivityRestart.
        if(m_rwisCollection == null)
        {
            m_rwisCollection = new RwisCollection();
        }
        return  m_rwisCollection;
    }

    private RwisMarkerManager getRwisMarkerManager(final GoogleMap map)
    {
        if(m_rwisMarkerManager == null)
        {
            RwisCollection rwisCollection = getRwisCollection();
            FragmentActivity activity = getActivity();
            m_rwisMarkerManager = new RwisMarkerManager(activity, map, rwisCollection);
        }
        return m_rwisMarkerManager;
    }

    /*******************************************************************************************
     ***************************    Rest Area Methods  ********************************************
     *******************************************************************************************/
    private RestAreaCollection getRestAreaCollection()
    {
        // Created empty; rest area data is fetched when the layer is turned on, in
        // onActivityRestart and when a marker click reaches the rest area handler.
        if(m_restAreaCollection == null)
        {
            m_restAreaCollection = new RestAreaCollection();
        }
        return m_restAreaCollection;
    }

    private RestAreaMarkerManager getRestAreaMarkerManager(final GoogleMap map)
    {
        if(m_restAreaMarkerManager == null)
        {
            RestAreaCollection restAreaCollection = getRestAreaCollection();
            FragmentActivity activity = getActivity();
            m_restAreaMarkerManager = new RestAreaMarkerManager(activity, map, restAreaCollection);
        }
        return m_restAreaMarkerManager;
    }

    /*******************************************************************************************
     ***************************  Road Sign Methods ****************************************************
     *******************************************************************************************/
    private RoadSignCollection getRoadSignCollection()
    {
        // This fragment is added as a listener so onFetchableUpdate can show sign markers once a
        // fetch reports back.
        if(m_roadSignCollection == null)
        {
            m_roadSignCollection = new RoadSignCollection(getActivity());
            m_roadSignCollection.addListener(this);
        }

        return m_roadSignCollection;
    }

    private RoadSignsOverlayManager getRoadSignsOverlayManager(final GoogleMap map)
    {
        // Built around the sign collection from getRoadSignCollection, so creating the manager
        // also creates that collection and its listener.
        if(m_roadSignsOverlayManager == null)
        {
            RoadSignCollection roadSignCollection = getRoadSignCollection();
            m_roadSignsOverlayManager = new RoadSignsOverlayManager(getActivity(), map, roadSignCollection);
        }

        return m_roadSignsOverlayManager;
    }

    /*******************************************************************************************
     ***************************  Static Content Methods ****************************************************
     *******************************************************************************************/

    private StaticLayersMarkerManager getStaticLayersMarkerManager(final GoogleMap map)
    {
        // Takes no collection; static layers are passed in as layer models through updateOverlays.
        if(m_staticLayersMarkerManager == null) {
            m_staticLayersMarkerManager = new StaticLayersMarkerManager(getActivity(), map);
        }
        return m_staticLayersMarkerManager;
    }

    /*******************************************************************************************
     ***************************  Google Map Configuration Methods ****************************************************
     *******************************************************************************************/
    private void configureGoogleMap(GoogleMap map)
    {
        final Resources resources =  getResources();
        final DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Set our click listeners for markers and polylines
        map.setOnMarkerClickListener(new MapManagerOnMarkerClickListener());
        // Clicks on markers and polylines go to the two inner listener classes, which decide which
        // layer a clicked object belongs to.
        map.setOnPolylineClickListener(new MapManagerOnPolylineClickListener());
        // Without location permission, setMyLocationEnabled throws SecurityException; catching it
        // lets the rest of the setup go ahead.
        try {
            map.setMyLocationEnabled(true);
        }
        catch (SecurityException e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to display location as permission has not been granted");
        }

        // Add padding around the map content
        int mapSidePadding = (int) (MAP_SIDE_PADDING * displayMetrics.scaledDensity);
        // At a scaledDensity of 2 the padding is 8 pixels on the sides and 96 at top and bottom,
        // and it shifts where the map places its center.
        int mapTopAndBottomPadding = (int) (MAP_TOP_BOTTOM_PADDING * displayMetrics.scaledDensity);
        map.setPadding(mapSidePadding, mapTopAndBottomPadding, mapSidePadding, mapTopAndBottomPadding);

        // Configure our map's UI for our purposes
        UiSettings uiSettings = map.getUiSettings();
        // Rotation, tilt, the built-in location button and the zoom controls are all switched off;
        // zoomIn and zoomOut give callers a zoom path of their own.
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
    }

    private void updateEventMapFeatures()
    {
       final List<String> eventClassifications = getMapLayerCollection().getSelectedEventClassifications();
       final EventMapFeatureCollection eventMapFeatureCollection = getEventMapFeatureCollection();
       // With no selected classifications the collection is reset and nothing is fetched.
       // Otherwise the fetch covers the visible bounds at the integer part of the zoom, so 11.7
       // becomes 11.
       if(eventClassifications.size() > 0) {
           getMapAsync(new OnMapReadyCallback() {
               @Override
               public void onMapReady(GoogleMap googleMap) {
                   LatLngBounds mapBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                   EventMapFeatureCollection.FetchParamsBuilder fetchParamsBuilder = new EventMapFeatureCollection.FetchParamsBuilder();
                   fetchParamsBuilder.setEventClassifications(eventClassifications).setBounds(mapBounds).setZoom((int)googleMap.getCameraPosition().zoom);
                   try {
                       // toJSON can throw JSONException; if it does, the error is logged and no
                       // fetch is made this time.
                       ObjectNode fetchParams = fetchParamsBuilder.toJSON();
                       eventMapFeatureCollection.fetch(fetchParams);
                   }
                   catch (JSONException jsonException)
                   {
                       CrcLogger.LOG_ERROR(LOG_TAG,"Error fetching event map features\n" + jsonException);
                   }
               }
           });
       }
       else
       {
           eventMapFeatureCollection.reset();
       }
    }

    /**
     * Shows the larger, paged album UI for an item selected on the actual map.
     */
    private void startEventAlbum(final String selectedEventId)
    {
        // Needs the host activity to be a RootActivity. A progress dialog stays up until
        // onFetchableUpdate or onFetchableFailure closes it.
        final RootActivity rootActivity = (RootActivity) getActivity();
        rootActivity.showProgressDialog();

        // Inside the anonymous callback, this would mean the callback, so finalThis is used to
        // register the fragment as listener.
        final MapManagerFragment finalThis = this;

        this.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The id is stored before the fetch so onFetchableUpdate can hand it to the album
                // as the selected item.
                m_latestSelectedItemId = selectedEventId;
                ArrayList<String> eventClassifications = getMapLayerCollection().getSelectedEventClassifications();

                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

                PresentationEventCollection.FetchParamsBuilder fetchParamsBuilder = new PresentationEventCollection.FetchParamsBuilder();
                fetchParamsBuilder.setBounds(bounds).setEventClassifications(eventClassifications);

                // The presentation collection is built from the camera, snowplow, event feature
                // and RWIS collections this fragment already holds, then fetched for the visible
                // bounds and selected classifications.
                PresentationEventCollection presentationEventCollection =
                        new PresentationEventCollection(getCameraCollection(), getSnowplowCollection(), getEventMapFeatureCollection(), getRwisCollection());

                presentationEventCollection.addListener(finalThis);
                presentationEventCollection.fetch(rootActivity, fetchParamsBuilder.toMap());
            }
        });
    }

    private void startPlowLocationPresentationAlbum(final String selectedPlowId) {
        // Same two-step pattern as the event album: progress dialog now, album later from
        // onFetchableUpdate.
        final RootActivity rootActivity = (RootActivity) getActivity();
        rootActivity.showProgressDialog();

        final MapManagerFragment finalThis = this;
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                m_latestSelectedItemId = selectedPlowId;

                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                // Only plows of location type inside the visible bounds go to the album; the full
                // snowplow and camera collections are also handed to the presentation collection.
                SnowplowCollection filteredPlowCollection = m_snowplowCollection
                        .filterCollectionToBounds(bounds)
                        .filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.LOCATION);

                m_plowLocationPresentationCollection = new PlowLocationPresentationCollection(filteredPlowCollection.getAllModels(), m_cameraCollection, getSnowplowCollection());

                PresentationEventCollection.FetchParamsBuilder fetchParamsBuilder = new PresentationEventCollection.FetchParamsBuilder();
                // Events are fetched for an area larger than the view, padded by
                // GeoUtils.padBounds.
                LatLngBounds eventFetchBounds = GeoUtils.padBounds(bounds, 25749.5);
                fetchParamsBuilder.setBounds(eventFetchBounds);

                m_plowLocationPresentationCollection.addListener(finalThis);
                m_plowLocationPresentationCollection.fetch(rootActivity, fetchParamsBuilder.toMap());
            }
        });
    }

    private void startRwisAlbum(final Integer selectedStationId) {
        // No fetch is needed: stations already held in the collection that fall inside the visible
        // bounds go into SharedDataWrapper under the album's class name, and the clicked id
        // travels as an Intent extra.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                RwisCollection stationsInView = getRwisCollection().getStationsInBounds(bounds);

                SharedDataWrapper.getInstance().setData(stationsInView, RwisAlbumActivity.class.getName());

                FragmentActivity activity = MapManagerFragment.this.getActivity();

                Intent intent = new Intent(activity, RwisAlbumActivity.class);
                intent.putExtra("selectedId", selectedStationId);
                MapManagerFragment.this.startActivityForResult(intent, ALBUM_OPEN_REQUEST_CODE);
            }
        });

    }

    private void startRestAreaAlbum(final Integer selectedRestAreaId)
    {
        // Same pattern as the weather station album, with rest areas inside the visible bounds.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                final LatLngBounds mapBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                RestAreaCollection restAreas = getRestAreaCollection().getRestAreasInBounds(mapBounds);

                SharedDataWrapper.getInstance().setData(restAreas, RestAreaAlbumActivity.class.getName());

                FragmentActivity activity = MapManagerFragment.this.getActivity();

                Intent intent = new Intent(activity, RestAreaAlbumActivity.class);
                intent.putExtra("selectedId", selectedRestAreaId);
                MapManagerFragment.this.startActivityForResult(intent, ALBUM_OPEN_REQUEST_CODE);
            }
        });
    }

    private void onMapLayerSelectionChange(final MapLayerModel mapLayerModel, final boolean fromUserSelection)
    {
        // Handles one layer's change once the map is ready. fromUserSelection is true for live
        // toggles and false when OnMapLoadedCallBack replays saved layers, and it only affects the
        // plow no-data warning and the winter driving notice.
        final MapManagerFragment finalThis = this;
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                switch (mapLayerModel.getType())
                {
                    case EVENT:
                        // Event marker visibility follows isLayerTypeSelected for EVENT, not this
                        // model's own flag, and the fetch then uses every selected classification.
                        boolean eventsEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.EVENT);
                        getEventMapFeatureOverlayManager(googleMap).setShouldDisplayMarkers(eventsEnabled);
                        updateEventMapFeatures();
                        notifyUserIfNoEvents(mapLayerModel, fromUserSelection);
                        break;
                    case TRAFFIC:
                        // Traffic is drawn by the map itself, so the toggle goes straight to
                        // setTrafficEnabled.
                        googleMap.setTrafficEnabled(mapLayerModel.isSelected());
                        break;
                    case CAMERA:
                        boolean camerasEnabled = mapLayerModel.isSelected();
                        CameraCollection cameraCollection = getCameraCollection();
                        CameraMarkerManager cameraMarkerManager = getCameraMarkerManager(googleMap);
                        // Cameras are fetched here only when the collection is empty, such as when
                        // it was created without an initial fetch; otherwise existing data is
                        // clustered again.
                        if(camerasEnabled && cameraCollection.getAllModels().size() == 0)
                        {
                            cameraCollection.fetch(getActivity());
                        }
                        cameraMarkerManager.setShouldDisplayMarkers(camerasEnabled);
                        if(camerasEnabled) {
                            cameraMarkerManager.doCluster();
                        }
                        break;
                    case PLOW_CAMERA:
                        boolean plowCamerasEnabled = mapLayerModel.isSelected();

                        // The user-selection flag is set before polling starts, so the no-data
                        // check can run once the data is in.
                        if(plowCamerasEnabled) {
                            m_userSelectedPlowCameras = fromUserSelection;
                            startSnowplowCollectionFetchIfNecessary();
                        }
                        else {
                            // Turning the layer off clears its flag, and polling stops only if the
                            // other plow layer is also off.
                            m_userSelectedPlowCameras = false;
                            stopSnowplowCollectionFetchIfNecessary();
                        }
                        PlowCameraMarkerManager plowCameraMarkerManager = getPlowCameraMarkerManager(googleMap);
                        plowCameraMarkerManager.setShouldDisplayMarkers(plowCamerasEnabled);
                        break;
                    case PLOW_LOCATION:
                        boolean plowLocationsEnabled = mapLayerModel.isSelected();

                        if(plowLocationsEnabled) {
                            m_userSelectedPlowLocations = fromUserSelection;
                            startSnowplowCollectionFetchIfNecessary();
                        }
                        else {
                            m_userSelectedPlowLocations = false;
                            stopSnowplowCollectionFetchIfNecessary();
                        }
                        PlowLocationMarkerManager plowLocationMarkerManager = getPlowLocationMarkerManager(googleMap);
                        plowLocationMarkerManager.setShouldDisplayMarkers(plowLocationsEnabled);
                        break;
                    case RWIS:
                        final boolean weatherStationsEnabled = mapLayerModel.isSelected();
                        RwisCollection rwisCollection = getRwisCollection();
                        RwisMarkerManager rwisMarkerManager = getRwisMarkerManager(googleMap);
                        // RWIS is fetched only while the collection is empty, and this fragment is
                        // added as listener at that point; turning the layer off resets the
                        // collection, so the next selection fetches again.
                        if(weatherStationsEnabled && (rwisCollection.getAllModels().size() == 0)) {
                            rwisCollection.addListener(finalThis);
                            rwisCollection.fetch(getActivity());
                        }
                        else if(!weatherStationsEnabled){
                            rwisCollection.reset();
                        }
                        rwisMarkerManager.setShouldDisplayMarkers(weatherStationsEnabled);
                        break;
                    case STATIC_CONTENT:
                        StaticLayersMarkerManager staticLayersMarkerManager = getStaticLayersMarkerManager(googleMap);
                        // The whole layer model goes to the static layers manager, which works out
                        // the overlays itself.
                        staticLayersMarkerManager.updateOverlays(mapLayerModel);
                        break;
                    case REST_AREA:
                        boolean restAreasEnabled = mapLayerModel.isSelected();
                        RestAreaCollection restAreaCollection = getRestAreaCollection();

                        // Unlike RWIS, rest areas are refetched every time the layer is turned on.
                        if(restAreasEnabled)
                        {
                            restAreaCollection.addListener(finalThis);
                            restAreaCollection.fetch(getActivity());
                        }
                        else
                        {
                            restAreaCollection.reset();
                        }

                        RestAreaMarkerManager restAreaMarkerManager = getRestAreaMarkerManager(googleMap);
                        restAreaMarkerManager.setShouldDisplayMarkers(restAreasEnabled);
                        break;
                    case SIGNS:
                        boolean signsEnabled = mapLayerModel.isSelected();
                        RoadSignCollection roadSignCollection;
                        // Turning signs on only starts a fetch; the markers appear from
                        // onFetchableUpdate once the RoadSignCollection reports. Turning them off
                        // hides the markers at once.
                        if(signsEnabled) {
                            ObjectNode filterParams = JsonNodeFactory.instance.objectNode();

                            roadSignCollection = getRoadSignCollection();
                            roadSignCollection.fetch(filterParams);
                        }
                        else
                        {
                            RoadSignsOverlayManager roadSignsOverlayManager = getRoadSignsOverlayManager(googleMap);
                            roadSignsOverlayManager.setShouldDisplayMarkers(signsEnabled);
                        }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Notifies user if, after selecting a map layer, there are not any events of that classification
     * @param mapLayerModel - map layer model that has changed
     */
    private void notifyUserIfNoEvents(MapLayerModel mapLayerModel, boolean fromUserSelection) {
        final List<String> eventClassifications = mapLayerModel.getEventClassification();

        // Only a user selection of a selected layer whose classifications include winterDriving
        // sends the count request.
        if (fromUserSelection && eventClassifications != null && eventClassifications.contains("winterDriving") && mapLayerModel.isSelected())
        {
            // build the event count url
            final String countUrlPrefix = getContext().getString(R.string.tgevents_api_base) + "/eventCount?maxBeginDateOffset=0&eventClassifications=";
            // The classifications are joined with commas and added after the prefix; a list of two
            // yields a suffix such as "a,b".
            String url = countUrlPrefix + StringUtils.join(mapLayerModel.getEventClassification(), ",");
            // The task gets this fragment and the classifications; areEventsOfTypeAvailable is the
            // public method for reporting availability back.
            new GetEventCountOfClassificationAsyncTask(this, eventClassifications).execute(url);
        }
    }

    public void areEventsOfTypeAvailable(List<String> eventTypes, boolean areAvailable)
    {
        // isAdded is checked because the answer can arrive after the fragment has left its
        // activity, when getString and getFragmentManager could not be used.
        if(isAdded() && eventTypes.contains("winterDriving") && !areAvailable)
        {
            DialogMessageData dialogMessageData = new DialogMessageData();
            dialogMessageData.setTitle(getString(R.string.no_winter_driving_events_title));
            dialogMessageData.setDetailMessage(getString(R.string.no_winter_driving_events_message));
            UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
            userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
        }
    }

    private void saveStateToPreferences()
    {
        Context context = getActivity();
        // The editor is made at once, but the values are written in the map callback, once the
        // camera position can be read.
        final SharedPreferences.Editor preferencesEditor = getActivity().getSharedPreferences(SHARED_PREFERENCE_FILENAME,
                Context.MODE_PRIVATE).edit();
        final Context finalContext = context;
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                CameraPosition currentCameraPosition = googleMap.getCameraPosition();
                double latitude = currentCameraPosition.target.latitude;
                double longitude = currentCameraPosition.target.longitude;
                float zoom = currentCameraPosition.zoom;

                // SharedPreferences has no double type, so each coordinate is stored as its raw
                // long bits; FitDefaultBoundsCameraChangeListener turns them back with
                // Double.longBitsToDouble.
                preferencesEditor.putLong(SHARED_PREFERENCE_LATITUDE_KEY, Double.doubleToRawLongBits(latitude));
                preferencesEditor.putLong(SHARED_PREFERENCE_LONGITUDE_KEY, Double.doubleToRawLongBits(longitude));
                preferencesEditor.putFloat(SHARED_PREFERENCE_ZOOM_KEY, zoom);

                // apply writes to disk in the background and does not report failure.
                preferencesEditor.apply();

                // Save our layer selections
                MapLayerCollection mapLayerCollection = MapLayerCollection.getSharedInstance(finalContext);
                // Layer selections are saved through the shared MapLayerCollection, next to the
                // camera values.
                mapLayerCollection.saveToPreferences(finalContext);
            }
        });
    }
    /*******************************************************************************************
     ************************** Misc Map Views (Knowledge Cone / Route Shape)  *******************************************
     *******************************************************************************************/
    public void clearKnowledgeConePolygon()
    {
        // Each shape is checked before removal, so calling this with nothing drawn does nothing.
        if(m_knowledgeConePolygon != null)
        {
            m_knowledgeConePolygon.remove();
            m_knowledgeConePolygon = null;
        }

        if(m_directionPolyline != null)
        {
            m_directionPolyline.remove();
            m_directionPolyline = null;
        }

        if(m_arrowPolylines != null)
        {
            for(Polyline polyline : m_arrowPolylines)
            {
                polyline.remove();
            }
            m_arrowPolylines = null;
        }
    }

    private void drawKnowledgeConePolyline(KnowledgeConeSector knowledgeConeSector, GoogleMap googleMap)
    {
        // The direction line is drawn only when both coordinates exist; otherwise only the polygon
        // is drawn by knowledgeConeChanged.
        if(knowledgeConeSector.getFirstCoordinate() != null && knowledgeConeSector.getSecondCoordinate() != null) {
            PolylineOptions polylineOptions = new PolylineOptions();
            ArrayList<LatLng> pathPoints = new ArrayList<>(2);
            pathPoints.add(knowledgeConeSector.getFirstCoordinate());
            pathPoints.add(knowledgeConeSector.getSecondCoordinate());
            polylineOptions.addAll(pathPoints);

            // At a scaledDensity of 2 the line is 6 pixels wide, the same as the polygon's edge.
            float polylineWidth = 3.0f * getActivity().getResources().getDisplayMetrics().scaledDensity;
            polylineOptions.width(polylineWidth);
            polylineOptions.color(ContextCompat.getColor(getActivity(), R.color.knowledge_cone_color));
            m_directionPolyline = googleMap.addPolyline(polylineOptions);
            // Arrowheads are laid along the new line so the direction of the cone can be seen.
            drawArrows(m_directionPolyline, googleMap);
        }
    }

    private void drawArrows(Polyline polyline, GoogleMap map) {
        // Direction points come from GeometryHelper with fixed arguments, and the polyline's
        // points are cast to ArrayList for that call.
        ArrayList<InterpolatedPoint> directionPoints = GeometryHelper.getDirectionPoints((ArrayList<LatLng>) polyline.getPoints(), map, 20, 20, 30, true);

        // Arrowheads from every call are added to one list so clearKnowledgeConePolygon can take
        // all of them off the map.
        if(m_arrowPolylines == null) {
            m_arrowPolylines = new ArrayList<>();
        }

        for (InterpolatedPoint p : directionPoints) {
            ArrayList<Polyline> lines = ArrowHead.buildOpenArrowWithPoint(p, map, false, getActivity());
            m_arrowPolylines.addAll(lines);
        }
    }
    @Override
    public void knowledgeConeChanged(final KnowledgeConeSector knowledgeConeSector)
    {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                // Clearing comes first: drawing overwrites the shape fields, and an old shape
                // whose reference was lost could not be removed from the map later.
                MapManagerFragment.this.clearKnowledgeConePolygon();
                MapManagerFragment.this.drawKnowledgeConePolyline(knowledgeConeSector, googleMap);
                Coordinate[] knowledgeConeVertices = knowledgeConeSector.getPolygon().getCoordinates();
                PolygonOptions polygonOptions = new PolygonOptions();
                for(Coordinate coordinate : knowledgeConeVertices) {
                    // JTS coordinates keep longitude in x and latitude in y, so each vertex
                    // becomes LatLng(y, x).
                    polygonOptions.add(new LatLng(coordinate.y, coordinate.x));
                }
                float edgeWidth = 3.0f * getActivity().getResources().getDisplayMetrics().scaledDensity;
                polygonOptions.strokeWidth(edgeWidth);
                polygonOptions.strokeColor(ContextCompat.getColor(getActivity(), R.color.knowledge_cone_color));
                // Fill and stroke use the same color resource, so the cone looks like one solid
                // shape.
                polygonOptions.fillColor(ContextCompat.getColor(getActivity(), R.color.knowledge_cone_color));
                m_knowledgeConePolygon = googleMap.addPolygon(polygonOptions);
            }
        });
    }


    /*******************************************************************************************
     ***************************  Callbacks/Listeners ****************************************************
     *******************************************************************************************/
    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object updateData)
    {

        // Results are sorted by collection type. RWIS and rest area results match no branch and
        // are ignored here.
        RootActivity activity = (RootActivity) getActivity();
        // Ignore updates once the fragment is no longer attached to an activity.
        if (activity == null || !isAdded())
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "MapManagerFragment no longer active. Ignoring onFetchableUpdate");
            return;
        }

        if (fetchable instanceof PresentationEventCollection)
        {
            // Closes the progress dialog opened by startEventAlbum before the album starts.
            activity.closeProgressDialog();

            PresentationEventCollection presentationEventCollection = (PresentationEventCollection)fetchable;

            // Putting data like events into SharedDataWrapper
            SharedDataWrapper.getInstance().setData(presentationEventCollection, PresentationEventAlbumActivity.class.getName());

            Intent intent = new Intent(activity, PresentationEventAlbumActivity.class);
            // m_latestSelectedItemId holds the clicked event's id, set in startEventAlbum before
            // the fetch started.
            intent.putExtra("selectedId", m_latestSelectedItemId);

            // Need to give the event album activity the current selected classifications as well
            ArrayList<String> eventClassifications = MapLayerCollection.getSharedInstance(activity).getSelectedEventClassifications();
            intent.putStringArrayListExtra("eventClassifications", eventClassifications);

            this.startActivityForResult(intent, PRESENTATION_EVENT_REQUEST_CODE);
        }
        else if(fetchable instanceof PlowLocationPresentationCollection)
        {
            activity.closeProgressDialog();
            // The field is replaced with the instance that reported back before it is handed to
            // the album.
            m_plowLocationPresentationCollection = (PlowLocationPresentationCollection) fetchable;
            SharedDataWrapper.getInstance().setData(m_plowLocationPresentationCollection, PlowLocationPresentationAlbumActivity.class.getName());

            Intent intent = new Intent(activity, PlowLocationPresentationAlbumActivity.class);
            intent.putExtra("selectedId", m_latestSelectedItemId);
            startActivityForResult(intent, MapManagerFragment.PLOW_LOCATION_PRESENTATION_REQUEST_CODE);
        }
        else if(fetchable instanceof RoadSignCollection)
        {
            // Let's make sure we got valid changed data returned
            final boolean isSignLayerSelected;
            try {

                // If updateData is not a CollectionUpdateData, the ClassCastException is caught
                // and logged; in both cases the marker step below still runs.
                CollectionUpdateData collectionUpdateData = (CollectionUpdateData) updateData;

                if (collectionUpdateData == null || collectionUpdateData.getChangedCount() == 0) {
                    CrcLogger.LOG_WARNING(LOG_TAG, "There are no changes to RoadSignCollection");
                }
            }
            catch (ClassCastException e) {
                CrcLogger.LOG_WARNING(LOG_TAG, "Expected a RoadSignCollection, but did not receive it.");
            }

            // Show the sign markers if the signs layer is selected.
            isSignLayerSelected = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.SIGNS);
            // isSignLayerSelected is final so the anonymous callback can read it; nothing changes
            // here when the layer is off.
            if(isSignLayerSelected) {
                getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap)
                    {
                        RoadSignsOverlayManager signsOverlayManager = getRoadSignsOverlayManager(googleMap);
                        signsOverlayManager.setShouldDisplayMarkers(isSignLayerSelected);
                    }
                });
            }
        }
        else if(fetchable instanceof  SnowplowCollection) {
            SnowplowCollection snowplowCollection = (SnowplowCollection) fetchable;
            // Set before the check, so later plow selections made while the timer runs can be
            // checked at once.
            m_initialPlowCollectionFetchComplete = true;
            // The check runs only when a plow layer was turned on by the user since the last
            // check.
            if (m_userSelectedPlowLocations == true || m_userSelectedPlowCameras == true) {
                checkIfNoPlowDataNotificationRequired();
            }
            if(snowplowCollection.getAllModels().size() == 0) {
                CrcLogger.LOG_INFO(LOG_TAG,"Fetch of snowplows returned no records.");
            }
        }
        else if(fetchable instanceof EventDelayCollection) {
            // Delay data changes how event icons look, so the event overlay is refreshed when the
            // events layer is on.
            boolean eventsEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.EVENT);
            if(eventsEnabled) {
                final Context context = getActivity();
                getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Refreshing event icons with current delay information");
                        getEventMapFeatureOverlayManager(googleMap).refresh(context, googleMap);
                    }
                });
            }
        }
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int httpStatusCode)
    {
        // Only the event album's failure closes the progress dialog; the sign, delay and snowplow
        // failures are logged.
        if (fetchable instanceof PresentationEventCollection)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event report collection failed. Error code is " + httpStatusCode);
            // startEventAlbum showed the progress dialog for this fetch.
            RootActivity activity = (RootActivity) getActivity();
            if (activity != null) {
                activity.closeProgressDialog();
            }
        }
        else if(fetchable instanceof RoadSignCollection)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of road sign collection failed. Error code is " + httpStatusCode);
        }
        else if(fetchable instanceof EventDelayCollection)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event delay information failed. Error code is " + httpStatusCode);
        }
        else if(fetchable instanceof  SnowplowCollection)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of snowplow information failed. Error code is " + httpStatusCode);
            // The snowplow failure also builds a dialog that tells the user the plows could not
            // load.
            DialogMessageData dialogMessageData = new DialogMessageData();
            dialogMessageData.setTitle(this.getString(R.string.cannot_load_plows_title));
            dialogMessageData.setDetailMessage(this.getString(R.string.cannot_load_plows_body));
            UserMessageDialogFragment userMessageDialogFragment = UserMessageDialogFragment.newInstance(dialogMessageData);
            // Polling goes on while the app is in the background, where no dialog can be shown.
            if (!isStateSaved()) {
                userMessageDialogFragment.show(getFragmentManager(), "UserMessageDialogFragment");
            }
        }
    }

    /****************** MapLayerCollectionListener *****************
     *
     * @param mapLayerModel
     */
    @Override
    public void onMapLayerCollectionModelChange(MapLayerCollection collection, MapLayerModel mapLayerModel)
    {
        // Every change from the layer collection counts as a user selection, so the plow and
        // winter driving notices can appear.
        onMapLayerSelectionChange(mapLayerModel, true);
    }


    /******************* Inner Classes **********************/

    /**
     * Private class that responds to when the Google Api has the map completely loaded and our app wants to
     * configure UI elements on the map and once the map truly is loaded.
     */
    private class OnMapLoadedCallBack implements GoogleMap.OnMapLoadedCallback {
        /**
         * Once the map has drawn, each saved selected layer is replayed through
         * onMapLayerSelectionChange with fromUserSelection false, so restoring layers shows no
         * user notices.
         */
        @Override
        public void onMapLoaded()
        {
            // Check our currently selected map layers and set the map accordingly
            MapLayerCollection selectedMapLayers = getMapLayerCollection();
            for(MapLayerModel mapLayerModel : selectedMapLayers.getSelectedLayers())
            {
                onMapLayerSelectionChange(mapLayerModel, false);
            }
        }
    }

    private class OnIdleCameraChangeListener implements GoogleMap.OnCameraIdleListener
    {
        @Override
        public void onCameraIdle()
        {
            // Each camera stop updates the overlays with the follow-me throttle, then closes the
            // layers menu and updates the scale text. The activity may be gone by then, hence the
            // null check.
            updateMapOverlays(true);
            RootActivity activity = (RootActivity) getActivity();
            if(activity != null) {
                activity.hideLayersMenu(true);
                activity.updateMapScaleViewText();
            }
        }
    }



    /**
     * One-shot listener for the first camera stop. It picks a starting camera, moves there, and
     * then installs OnIdleCameraChangeListener in its place.
     */
    private class FitDefaultBoundsCameraChangeListener implements GoogleMap.OnCameraIdleListener
    {
        FitDefaultBoundsCameraChangeListener() {

        }
        @Override
        public void onCameraIdle()
        {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    LocationClientActivity activity = (LocationClientActivity) getActivity();
                    // The idle callback can come after the fragment has left its activity; in that
                    // case nothing is moved and the listener stays installed.
                    if(activity == null || MapManagerFragment.this.isAdded() == false) {
                        CrcLogger.LOG_ERROR(LOG_TAG,"Root Activity no longer valid, returning");
                        return;
                    }
                    CameraUpdate centerCamera = null;
                    Location lastKnownLocation = null;
                    GoogleApiClient locationClient = activity.getLocationClient();
                    if(locationClient == null) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Null location client. Centering without the user's location");
                    }
                    else {
                        try {
                            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                        } catch (SecurityException e) {
                            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to get last known location as user has not granted permission");
                        }
                    }

                    // Starting position: a valid device location wins; a location of exactly 0,0
                    // falls back to the configured default bounds; with no location, a saved
                    // position is used if all three values were stored, else the default bounds.
                    if (lastKnownLocation != null) {

                        if(lastKnownLocation.getLatitude() == 0 && lastKnownLocation.getLongitude() == 0) {
                            // A location of 0,0 is treated as invalid, so fall back to the default map bounds.
                            LatLngBounds defaultBounds = AppModuleConfigurator.getSharedInstance().defaultMapBounds(getActivity());

                            final Resources resources = getResources();
                            final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                            final int topBottomPadding = (int)(MAP_TOP_BOTTOM_PADDING * displayMetrics.scaledDensity);
                            centerCamera = CameraUpdateFactory.newLatLngBounds(defaultBounds, topBottomPadding);
                            CrcLogger.LOG_INFO(LOG_TAG,"Using stored default bounds and moving to (" +
                                    defaultBounds.southwest.latitude + "," + defaultBounds.southwest
                                    .longitude + "), (" + defaultBounds.northeast.latitude + "," +
                                    defaultBounds.northeast.longitude + ")");
                        }
                        else {
                            LatLng mapPosition = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                            // A device location is shown at a fixed zoom of 10, ignoring any saved
                            // zoom.
                            centerCamera = CameraUpdateFactory.newLatLngZoom(mapPosition, 10);
                            CrcLogger.LOG_INFO(LOG_TAG,"Using user location and moving to (" + mapPosition.latitude + "," + mapPosition.longitude + ")");
                        }
                    } else {
                        // Check for any center and zoom levels this user previously had saved and if we can't find those default to
                        // the default bounds from the app config.
                        SharedPreferences preferences = getActivity().getSharedPreferences(SHARED_PREFERENCE_FILENAME, Context.MODE_PRIVATE);
                        // The sentinels are compared with the raw stored long bits, not with
                        // degrees. A saved zoom must be above -1, so any real zoom of 0 or more
                        // passes.
                        long defaultLat = -1000;
                        long defaultLong = -1000;
                        float defaultZoom = -1;
                        long latitudeBits = preferences.getLong(SHARED_PREFERENCE_LATITUDE_KEY, defaultLat);
                        long longitudeBits = preferences.getLong(SHARED_PREFERENCE_LONGITUDE_KEY, defaultLong);
                        float zoomLevel = preferences.getFloat(SHARED_PREFERENCE_ZOOM_KEY, defaultZoom);
                        if(latitudeBits != defaultLat && longitudeBits != defaultLong && zoomLevel > defaultZoom)
                        {
                            double latitude = Double.longBitsToDouble(latitudeBits);
                            double longitude = Double.longBitsToDouble(longitudeBits);
                            LatLng mapPosition = new LatLng(latitude, longitude);
                            centerCamera = CameraUpdateFactory.newLatLngZoom(mapPosition, zoomLevel);
                            CrcLogger.LOG_INFO(LOG_TAG,"Using stored previous location and moving to (" + mapPosition.latitude + "," + mapPosition.longitude + ")");
                        }
                        else {
                            LatLngBounds defaultBounds = AppModuleConfigurator.getSharedInstance().defaultMapBounds(getActivity());

                            final Resources resources = getResources();
                            final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                            final int topBottomPadding = (int)(MAP_TOP_BOTTOM_PADDING * displayMetrics.scaledDensity);
                            centerCamera = CameraUpdateFactory.newLatLngBounds(defaultBounds, topBottomPadding);
                            CrcLogger.LOG_INFO(LOG_TAG,"Using stored default bounds and moving to (" +
                                    defaultBounds.southwest.latitude + "," + defaultBounds.southwest
                                    .longitude + "), (" + defaultBounds.northeast.latitude + "," +
                                    defaultBounds.northeast.longitude + ")");
                        }
                    }

                    // The move is not animated. Clearing the flag and swapping the listener here
                    // means this centering runs only once per retained instance.
                    googleMap.moveCamera(centerCamera);
                    m_mapNeedsCentering = false;
                    googleMap.setOnCameraIdleListener(new OnIdleCameraChangeListener());

                    // Passing false skips the follow-me throttle and records the first timestamp,
                    // which later throttled updates need.
                    updateMapOverlays(false);
                }
            });
        }
    }

    /**
     * Marker clicks are resolved in a fixed order: event, camera, plow camera, plow location,
     * weather station, rest area, static content, then sign. The first handler that claims the
     * marker ends the chain.
     */
    private class MapManagerOnMarkerClickListener implements GoogleMap.OnMarkerClickListener
    {
        @Override
        public boolean onMarkerClick(final Marker marker)
        {
            MapManagerFragment.this.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Each handler checks that its layer is selected and asks its manager for an
                    // id; a null id means the marker belongs to some other layer.
                    boolean clickWasForEvent = onEventMarkerClick(marker, googleMap);

                    if(!clickWasForEvent)
                    {
                        clickWasForEvent = onCameraMarkerClick(marker, googleMap);
                    }

                    if(!clickWasForEvent)
                    {
                        clickWasForEvent = onPlowCameraMarkerClick(marker, googleMap);
                    }

                    if(!clickWasForEvent)
                    {
                        clickWasForEvent = onPlowLocationMarkerClick(marker, googleMap);
                    }

                    if(!clickWasForEvent)
                    {
                        clickWasForEvent = onRwisMarkerClick(marker, googleMap);
                    }

                    if(!clickWasForEvent)
                    {
                        clickWasForEvent = onRestAreaMarkerClick(marker, googleMap);
                    }

                    if(!clickWasForEvent)
                    {
                        clickWasForEvent = onStaticContentMarkerClick(marker, googleMap);
                    }

                    if(!clickWasForEvent)
                    {
                        clickWasForEvent = onSignsMarkerClick(marker, googleMap);
                    }
                }
            });

            // Returning true consumes the click, so the map does not run its default marker
            // behavior. The chain itself runs later inside getMapAsync.
            return true;
        }

        private boolean onEventMarkerClick(Marker marker, GoogleMap googleMap)
        {
            // Claims the marker only when the events layer is on and the event manager knows the
            // marker; the album then opens after its fetch.
            boolean clickWasForEvent = false;
            boolean eventsEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.EVENT);
            if(eventsEnabled)
            {
                String eventId = getEventMapFeatureOverlayManager(googleMap).getIdForOverlay(marker);
                if(eventId != null)
                {
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + eventId + " handled as an event marker.");
                    startEventAlbum(eventId);
                    clickWasForEvent = true;
                }
            }

            return clickWasForEvent;
        }

        private boolean onCameraMarkerClick(Marker marker, GoogleMap googleMap)
        {
            boolean clickWasForCamera = false;
            // The manager is fetched before the layer check, so a click can create it even while
            // cameras are off.
            CameraMarkerManager cameraMarkerManager = getCameraMarkerManager(googleMap);
            boolean camerasEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.CAMERA);
            if(camerasEnabled)
            {
                String cameraId = cameraMarkerManager.getIdForOverlay(marker);
                if(cameraId != null) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + cameraId + " handled as a camera marker.");
                    // The album gets images from both the camera and plow camera layers if
                    // selected, limited to the visible bounds, with the clicked camera marked as
                    // selected.
                    ImageWithLocationCollection imageWithLocationCollection = createCollectionFromEnabledLayers();
                    LatLngBounds mapBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    imageWithLocationCollection = imageWithLocationCollection.filterCollectionToBounds(mapBounds);
                    SharedDataWrapper.getInstance().setData(imageWithLocationCollection, ImageWithLocationAlbumActivity.class.getName());
                    Context context = MapManagerFragment.this.getActivity();
                    Intent intent = new Intent(context, ImageWithLocationAlbumActivity.class);
                    intent.putExtra("selectedId", cameraId);
                    MapManagerFragment.this.startActivityForResult(intent, ALBUM_OPEN_REQUEST_CODE);
                    clickWasForCamera = true;
                }
                else {
                    // A cluster marker has no camera id; clicking it zooms one level in on the
                    // cluster, so zoom 9.5 becomes 10.5.
                    if (cameraMarkerManager.isClusterMarker(marker)) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Marker click handled as a camera cluster marker.");
                        CameraPosition cameraPosition = googleMap.getCameraPosition();
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom + 1));
                        clickWasForCamera = true;
                    }
                }
            }

            return clickWasForCamera;
        }

        private boolean onPlowCameraMarkerClick(Marker marker, GoogleMap googleMap)
        {
            boolean clickWasForPlowCamera = false;
            PlowCameraMarkerManager plowCameraMarkerManager = getPlowCameraMarkerManager(googleMap);
            boolean plowCamerasEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_CAMERA);
            if(plowCamerasEnabled)
            {
                // Opens the same image album as a camera click, built from the same enabled
                // layers, with the plow camera selected.
                String cameraId = plowCameraMarkerManager.getIdForOverlay(marker);
                if(cameraId != null) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + cameraId + " handled as a plow camera marker.");
                    ImageWithLocationCollection imageWithLocationCollection = createCollectionFromEnabledLayers();

                    LatLngBounds mapBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    imageWithLocationCollection = imageWithLocationCollection.filterCollectionToBounds(mapBounds);
                    SharedDataWrapper.getInstance().setData(imageWithLocationCollection, ImageWithLocationAlbumActivity.class.getName());

                    Context context = MapManagerFragment.this.getActivity();
                    Intent intent = new Intent(context, ImageWithLocationAlbumActivity.class);
                    intent.putExtra("selectedId", cameraId);
                    MapManagerFragment.this.startActivityForResult(intent, ALBUM_OPEN_REQUEST_CODE);
                    clickWasForPlowCamera = true;
                }
            }

            return clickWasForPlowCamera;
        }

        private boolean onPlowLocationMarkerClick(Marker marker, GoogleMap googleMap)
        {
            boolean clickWasForPlowLocation = false;
            PlowLocationMarkerManager plowLocationMarkerManager = getPlowLocationMarkerManager(googleMap);
            boolean plowLocationsEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_LOCATION);
            if(plowLocationsEnabled)
            {
                // A plow location click opens its album after a fetch, through
                // startPlowLocationPresentationAlbum.
                String locationId = plowLocationMarkerManager.getIdForOverlay(marker);
                if(locationId != null) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + locationId + " handled as a plow location marker.");
                    startPlowLocationPresentationAlbum(locationId);
                    clickWasForPlowLocation = true;
                }
            }

            return clickWasForPlowLocation;
        }
        private boolean onRwisMarkerClick(Marker marker, GoogleMap googleMap) {
            boolean clickWasForWeatherStation = false;
            boolean rwisEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.RWIS);
            // Weather station ids are Integer, unlike the String ids used by most other layers.
            if(rwisEnabled) {
                RwisMarkerManager rwisMarkerManager = getRwisMarkerManager(googleMap);
                Integer stationId = rwisMarkerManager.getIdForOverlay(marker);
                if(stationId != null) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + stationId + " handled as a weather station marker.");
                    startRwisAlbum(stationId);
                    clickWasForWeatherStation = true;
                }
            }
            return clickWasForWeatherStation;
        }

        private boolean onRestAreaMarkerClick(Marker marker, GoogleMap googleMap)
        {
            boolean clickWasForRestArea = false;

            // Refreshes the rest areas on every marker click.
            getRestAreaCollection().fetch(getActivity());

            boolean restAreasEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.REST_AREA);
            if(restAreasEnabled) {
                RestAreaMarkerManager restAreaMarkerManager = getRestAreaMarkerManager(googleMap);
                Integer restAreaId = restAreaMarkerManager.getIdForOverlay(marker);
                if(restAreaId != null) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Marker click on " + restAreaId + " handled as a rest area marker.");
                    startRestAreaAlbum(restAreaId);
                    clickWasForRestArea = true;
                }
            }

            return clickWasForRestArea;
        }

        private boolean onStaticContentMarkerClick(Marker marker, GoogleMap googleMap)
        {
            boolean clickWasForStaticContent = false;

            boolean staticContentEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.STATIC_CONTENT);
            if(staticContentEnabled) {
                StaticLayersMarkerManager staticLayersMarkerManager = getStaticLayersMarkerManager(googleMap);
                String staticContentId = staticLayersMarkerManager.getIdForOverlay(marker);
                if(staticContentId != null) {
                    // A click is claimed only when the marker has an id and the manager returns a
                    // collection for it; the whole collection goes to the album.
                    StaticContentCollection staticContentCollection = staticLayersMarkerManager.getCollectionForMarkerId(staticContentId);
                    if(staticContentCollection != null) {
                        SharedDataWrapper.getInstance().setData(staticContentCollection, StaticContentAlbumActivity.class.getName());
                        Context mapActivity = MapManagerFragment.this.getActivity();
                        Intent intent = new Intent(mapActivity, StaticContentAlbumActivity.class);
                        intent.putExtra("selectedId", staticContentId);
                        MapManagerFragment.this.startActivityForResult(intent, ALBUM_OPEN_REQUEST_CODE);
                        clickWasForStaticContent = true;
                    }
                }
            }

            return clickWasForStaticContent;
        }

        private boolean onSignsMarkerClick(final Marker marker, GoogleMap googleMap)
        {
            boolean signsEnabled = getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.SIGNS);
            if(signsEnabled) {
                RoadSignsOverlayManager signsOverlayManager = getRoadSignsOverlayManager(googleMap);
                String signId = signsOverlayManager.getIdForOverlay(marker);
                if (signId != null) {
                    RoadSignCollection roadSignCollection = getRoadSignCollection();
                    RoadSign selectedSign = roadSignCollection.getSignWithId(signId);
                    if(selectedSign != null) {
                        // An inactive sign shows the marker's info window and returns false; an
                        // active sign opens an album of the signs in view. This handler is last in
                        // the chain, so its return value is not used.
                        if( selectedSign.isActive() == false) {
                            marker.showInfoWindow();
                            return false;
                        }
                        else {
                            //Show the album self contained to a collection of the signs with the exact set of params in view
                            LatLngBounds mapBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                            // The album gets the sign collection narrowed to the visible bounds by
                            // getSignsWithDisplayAndInBounds, with the clicked sign selected.
                            RoadSignCollection signsWithDisplayAndInBounds = roadSignCollection.getSignsWithDisplayAndInBounds(mapBounds);
                            SharedDataWrapper.getInstance().setData(signsWithDisplayAndInBounds, SignsAlbumActivity.class.getName());
                            Context mapActivity = MapManagerFragment.this.getActivity();
                            Intent intent = new Intent(mapActivity, SignsAlbumActivity.class);
                            intent.putExtra("selectedId", signId);
                            MapManagerFragment.this.startActivityForResult(intent, ALBUM_OPEN_REQUEST_CODE);
                        }
                    }
                }
            }

            return true;
        }

        private ImageWithLocationCollection createCollectionFromEnabledLayers()
        {
            // Combines the image sources of every selected camera-type layer: all cameras, plus
            // plows of camera type.
            ImageWithLocationCollection imageWithLocationCollection = new ImageWithLocationCollection();

            if(getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.CAMERA))
            {
                imageWithLocationCollection.addCollection(getCameraCollection());
            }

            if(getMapLayerCollection().isLayerTypeSelected(MapLayerModel.LAYER_TYPE.PLOW_CAMERA))
            {
                SnowplowCollection snowplowCollection = getSnowplowCollection();
                SnowplowCollection onlyPlowCameras = snowplowCollection.filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA);
                imageWithLocationCollection.addCollection(onlyPlowCameras);
            }

            return imageWithLocationCollection;
        }
    }

    private class MapManagerOnPolylineClickListener implements GoogleMap.OnPolylineClickListener {
        @Override
        public void onPolylineClick(final Polyline polyline) {
            // The layers menu is closed at once, before the map is ready, and assumes a
            // RootActivity host.
            RootActivity activity = (RootActivity) getActivity();

            // Close the layers menu before opening the album.
            activity.hideLayersMenu(true);
            MapManagerFragment.this.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {

                    final EventMapFeatureOverlayManager eventOverlayManager = getEventMapFeatureOverlayManager(googleMap);
                    // Only event overlays map polylines to ids here, so clicks on other polylines,
                    // such as a highlighted route, do nothing.
                    final String eventId = eventOverlayManager.getIdForOverlay(polyline);
                    if (eventId != null) {
                        startEventAlbum(eventId);
                    }
                }
            });
        }
    }
}
