/*
 * Shows one event report as a page in an album: a title header, an HTML description in a WebView,
 * and a map of the event's geometry and detours. The report comes in through the fragment
 * arguments. The map feature is fetched in onActivityCreated, and each finished load of the
 * description page starts the feedback tree and summary fetches. Every fetch reports back through
 * onFetchableUpdate, which posts to the UI thread and picks the next step by comparing the
 * fetchable's identity: map drawing, showing the feedback button, or rendering the summary.
 * Camera-idle events remove the detour arrows and redraw them for the new zoom without moving the
 * camera.
 */
package crc.carsapp.modules.eventReports;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.geometries.GeoUtils;
import crc.apikit.geometries.GeometryHelper;
import crc.apikit.geometries.InterpolatedPoint;
import crc.carsapp.R;
import crc.carsapp.fragments.MapAlbumItemFragment;
import crc.carsapp.modules.feedback.FeedbackAggregateCountView;
import crc.carsapp.modules.feedback.FeedbackControllerFragment;
import crc.carsapp.modules.feedback.FeedbackControllerListener;
import crc.carsapp.modules.feedback.models.FeedbackSummary;
import crc.carsapp.modules.feedback.models.FeedbackSummaryFormatsConfig;
import crc.carsapp.modules.feedback.models.FeedbackTree;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ArrowHead;
import crc.carsapp.util.EventMapFeatureViewHelper;
import crc.carsapp.util.EventReportViewHelper;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.tasks.GetEventAlbumIconAsyncTask;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;
import crc.eventreportskit.models.DetourInfo;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the fetch listener for its map feature, feedback tree and feedback summary, as the
 * feedback controller's listener, as the map's camera-idle listener, and as the JavaScript bridge
 * of its own WebView.
 */
public class EventAlbumItemFragment extends MapAlbumItemFragment implements Fetchable.FetchableListener, FeedbackControllerListener, GoogleMap.OnCameraIdleListener {

    /**
     * Bundle key for the parcelable EventReport that newInstance stores and onCreate reads back.
     */
    private static final String EVENT_ALBUM_ITEM_EVENT_REPORT_KEY = "eventReport";
    private static final float MAX_MAP_ZOOM_SIZE = 21;
    private static final float MAX_PERCENTAGE_OF_ARROW_SIZE_VERSUS_DETOUR_SIZE = 0.05f;
    private static final float ARROW_HEAD_MIN_SIZE = 10;
    private static final float ARROW_HEAD_MAX_SIZE = 100;
    private static final float DEFAULT_ARROW_SIZE = 30;
    private static final float DETOUR_POLYLINE_WIDTH = 3;
    private static final String LOG_TAG = "EventAlbumItemFragment";

    private static final boolean SHOW_FIXED_ARROW_SIZE = true;

    /**
     * Set in onCreate from the arguments and used by nearly every method after that, so the
     * fragment must be built through newInstance.
     */
    private EventReport m_eventReport;
    /**
     * Either restored from saved state or created and fetched in onActivityCreated; configureMap
     * draws nothing until it holds a valid location.
     */
    private EventMapFeature m_eventMapFeature;
    /**
     * Created in onCreate, so it posts to the thread that runs fragment lifecycle calls; fetch
     * results and JavaScript calls are routed through it.
     */
    private Handler m_uiThreadHandler;
    private WebView m_webView;

    private FeedbackControllerFragment m_feedbackControllerFragment;
    private FeedbackTree m_feedbackTree;
    /**
     * Points at the summary fetch in progress or just finished; renderFeedbackSummary sets it to
     * null after one render, so each fetch is drawn at most once.
     */
    private FeedbackSummary m_feedbackSummary;
    private FeedbackSummaryFormatsConfig m_feedbackSummaryFormatsConfig;

    /**
     * Runs a function of the loaded description page; it is sent only after the feedback tree has
     * loaded.
     */
    private static final String SHOW_SUBMIT_FEEDBACK_JAVASCRIPT = "javascript:showFeedbackBtn()";
    /**
     * Reports with this priority value get the high-impact background and header colours in
     * onCreateView.
     */
    private static final int EVENT_HIGH_IMPACT_PRIORITY = 1;
    private static final String WAZE_ALERT_NAMESPACE = "WazeAlerts";
    private static final String WAZE_JAMS_NAMESPACE = "WazeJams";
    /**
     * Holds every arrow polyline drawn on the detours so clearExistingDetourArrows can take them
     * off the map before a redraw; it is created the first time an arrow is drawn.
     */
    private ArrayList<Polyline> m_arrowPolylinesOnDetourSet;

    public static EventAlbumItemFragment newInstance(EventReport eventReport) {
        EventAlbumItemFragment fragment = new EventAlbumItemFragment();
        // A retained instance keeps its fields, including the fetched map feature and feedback
        // objects, through configuration changes instead of being rebuilt.
        fragment.setRetainInstance(true);
        Bundle args = new Bundle(1);
        args.putParcelable(EVENT_ALBUM_ITEM_EVENT_REPORT_KEY, eventReport);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Get a feedback controller instance for this event report, which may or may not already be added as a child fragment (and may or may not be created)
     * The creating fragment is set as the listener (i.e. this object), so must receive feedback completion/cancel callbacks
     * @return a feedback controller instance for this event report
     */
    private FeedbackControllerFragment getFeedbackControllerFragment()  {
        // The controller is created once and reused until a submission or cancel sets the field
        // back to null, so a second tap while it is open reuses the same controller.
        if (m_feedbackControllerFragment == null)  {
            m_feedbackControllerFragment = FeedbackControllerFragment.newInstance(m_eventReport, m_feedbackTree);
            m_feedbackControllerFragment.setListener(this);
            FragmentManager fragmentManager = getChildFragmentManager();
            // Added with no view under a fixed tag; executePendingTransactions commits at once, so
            // the caller can call start() on an attached fragment straight away.
            fragmentManager.beginTransaction().add(m_feedbackControllerFragment, "feedbackController").commit();
            fragmentManager.executePendingTransactions();
        }
        return m_feedbackControllerFragment;
    }

    /**
     * Mark that the formats config object passed from activity has completed fetching
     * Should this result in further processing defer to this method, and thus maintain fetchable semantics
     * @param formatsConfig Fetched formats config
     */
    public void setFeedbackSummaryFormatsConfig(FeedbackSummaryFormatsConfig formatsConfig)  {
        m_feedbackSummaryFormatsConfig = formatsConfig;
        // Either the summary or this config can finish loading last, so both paths call
        // renderFeedbackSummary, which waits until both are fetched.
        renderFeedbackSummary();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle args = getArguments();
        m_eventReport = args.getParcelable(EVENT_ALBUM_ITEM_EVENT_REPORT_KEY);
        // Assumes the host is an EventReportAlbumActivity; any other activity makes this cast
        // throw.
        m_feedbackSummaryFormatsConfig = ((EventReportAlbumActivity) getActivity()).getFormatsConfig();
        m_uiThreadHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.event_album_item, container, false);
        TextView titleTextView = (TextView) view.findViewById(R.id.album_view_title);
        titleTextView.setText(titleForEventReport(m_eventReport));

        View mapViewContainer = view.findViewById(R.id.mapview_container);
        // Kept invisible until the map is ready; onMapReady in configureMap makes it visible.
        mapViewContainer.setVisibility(View.INVISIBLE);
        if (m_eventReport.getPriority() == EVENT_HIGH_IMPACT_PRIORITY) {
            view.setBackgroundResource(R.color.album_background_high_impact);
            View albumHeader = view.findViewById(R.id.album_header);
            albumHeader.setBackgroundResource(R.color.album_header_high_impact_priority);
        }

        m_webView = (WebView) view.findViewById(R.id.album_webview);
        WebSettings settings = m_webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Exposes this fragment to page JavaScript under the name Android; startFeedback is the
        // method the page can call.
        m_webView.addJavascriptInterface(this, "Android");
        m_webView.setWebViewClient(new EventAlbumItemWebViewClient());

        // Set zoom in and zoom out handlers on their buttons
        ZoomInOutClickListener listener = new ZoomInOutClickListener();
        ImageButton button = (ImageButton) view.findViewById(R.id.map_zoom_in_btn);
        button.setOnClickListener(listener);
        button = (ImageButton) view.findViewById(R.id.map_zoom_out_btn);
        button.setOnClickListener(listener);

        // set the icon for this event, if applicable
        String iconName = EventReportViewHelper.getIconNameForEventReport(m_eventReport);
        if (iconName != null) {
            // Loads the header icon in the background, passing this fragment to the task.
            new GetEventAlbumIconAsyncTask(getActivity(), this).execute(iconName);
        }
        else  {
            CrcLogger.LOG_WARNING(LOG_TAG, "No icon for event report " + m_eventReport.getId());
        }
        return view;
    }

    /**
     * The namespace check is case-insensitive and matches anywhere in the id, so an id containing
     * either namespace string in any case gets the citizen-update prefix on its header.
     */
    public String titleForEventReport(EventReport eventReport) {
        String title = eventReport.getDescriptionHeader();
        if(eventReport.getId().toUpperCase().contains(WAZE_ALERT_NAMESPACE.toUpperCase()) ||
                eventReport.getId().toUpperCase().contains(WAZE_JAMS_NAMESPACE.toUpperCase())){
            title = "--- Citizen Update --- " + eventReport.getDescriptionHeader();
        }
        return title;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Uses a map feature saved by onSaveInstanceState under the same key and skips the network
        // fetch; if none was saved, the block below builds a fresh one.
        if (savedState != null) {
            m_eventMapFeature = savedState.getParcelable("eventMapFeature");
        }

        if (m_eventMapFeature == null) {
            String eventUUID = m_eventReport.getId();
            m_eventMapFeature = new EventMapFeature(eventUUID);
            m_eventMapFeature.addListener(this);

            // build parameter map to specify filtering based on event classifications
            HashMap<String, String> params = null;
            EventReportAlbumActivity activity = (EventReportAlbumActivity) getActivity();
            List<String> eventClassifications = activity.getEventClassifications();
            if (eventClassifications.size() > 0) {
                params = new HashMap<String, String>(1);
                String value = TextUtils.join(",", eventClassifications);
                params.put("eventClassifications", value);
            }

            CrcLogger.LOG_INFO(LOG_TAG, "Fetching event map feature for event " + m_eventReport.getId());
            // The result arrives through onFetchableUpdate or onFetchableFailure, because this
            // fragment was added as the feature's listener.
            m_eventMapFeature.fetch(activity, params);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The HTML is built and loaded again on every start; each finished load fires
        // onPageFinished, which starts new feedback fetches.
        String eventDescriptionHTML = EventReportViewHelper.buildHTMLForEventReportDescription(getActivity(), m_eventReport);
        // The asset base URL lets relative references in the generated HTML resolve to files
        // bundled in the app's assets folder.
        m_webView.loadDataWithBaseURL("file:///android_asset/", eventDescriptionHTML, "text/html", "UTF-8", null);
    }

    @Override
    public void onHideInAlbum() {
        // set map fragment reference to null so when objects are fetched we aren't updating a fragment that isn't displayed
        m_mapFragment = null;
        super.onHideInAlbum();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // Stored under the same key that onActivityCreated reads, so a recreated fragment skips
        // the refetch.
        saveInstanceState.putParcelable("eventMapFeature", m_eventMapFeature);
    }

    @Override
    public void onDestroy() {
        if (m_eventMapFeature != null) {
            // Unregisters before destruction so a fetch that finishes later does not call back
            // into a dead fragment.
            m_eventMapFeature.removeListener(this);
        }
        super.onDestroy();
    }

    public void setWebViewVisibility(int visibilityCode) {
        m_webView.setVisibility(visibilityCode);
    }

    /**
     * Called by the event map feature when the it has finished fetching
     * @param fetchable event map feature, feedback tree, or feedback summary
     */
    @Override
    public void onFetchableUpdate(final Fetchable fetchable, Object properties) {
        // Work is posted to the UI-thread handler because it touches the map and the WebView,
        // which must be used from the UI thread.
        Runnable runnable = new Runnable() {

            @Override
            public void run()  {
                // Matching uses reference identity, so an update from a feedback object that has
                // since been replaced or set to null matches no branch and is ignored.
                if (fetchable == m_eventMapFeature) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Event map feature loaded for event " + m_eventReport.getId());
                    configureMap();
                }
                else if (fetchable == m_feedbackTree)  {
                    CrcLogger.LOG_INFO(LOG_TAG, "Feedback tree loaded for event " + m_eventReport.getId());
                    m_webView.loadUrl(SHOW_SUBMIT_FEEDBACK_JAVASCRIPT);
                }
                else if (fetchable == m_feedbackSummary)  {
                    CrcLogger.LOG_INFO(LOG_TAG, "Feedback summary loaded for event " + m_eventReport.getId());
                    renderFeedbackSummary();
                }
            }
        };
        m_uiThreadHandler.post(runnable);
    }

    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode) {
        // Unlike updates, failures are handled on the calling thread; only a failed map fetch has
        // visible effects, dismissing the progress dialog so the album does not stay blocked.
        if (fetchable == m_eventMapFeature) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event map feature failed. Error code is " + errorCode);
            EventReportAlbumActivity activity = ((EventReportAlbumActivity) getActivity());
            if (activity != null) {
                activity.dismissProgressDialog();
            }
        }
        else if (fetchable == m_feedbackTree)  {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of feedback tree failed. Error code is " + errorCode);
        }
        else if (fetchable == m_feedbackSummary)  {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of feedback summary failed. Error code is " + errorCode);
        }
    }

    /**
     * Called from the page's JavaScript, which runs on a WebView thread rather than the UI thread,
     * so the controller start is posted to the UI handler.
     */
    @JavascriptInterface
    public void startFeedback()  {
        Runnable runnable = new Runnable() {

            @Override
            public void run()  {
                getFeedbackControllerFragment().start();
            }
        };
        m_uiThreadHandler.post(runnable);
    }

    @Override
    public void onFeedbackControllerSubmission(FeedbackControllerFragment feedbackController, boolean terminalInTree) {
        // nil-out reference to the feedback controller fragment
        m_feedbackControllerFragment = null;
        fetchFeedbackSummary();
    }

    @Override
    public void onFeedbackControllerCancel(FeedbackControllerFragment feedbackController) {
        // remove the feedback controller fragment and nil-out reference to it
        getChildFragmentManager().beginTransaction().remove(m_feedbackControllerFragment).commit();
        m_feedbackControllerFragment = null;
    }

    @Override
    protected void configureMap() {
        // Returns quietly if the view is gone, the album has hidden this page (map fragment null),
        // or the feature has no valid location; the feature's fetch update calls this method again
        // later.
        if (getView() == null) {
            return;
        }
        if (m_mapFragment == null || m_eventMapFeature == null || !m_eventMapFeature.haveValidLocation()) {
            return;
        }
        final EventAlbumItemFragment localThis = this;
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                // Registers this fragment for camera-idle events, so every later camera stop calls
                // onCameraIdle and redraws the detour arrows.
                map.setOnCameraIdleListener(localThis);
                setWebViewVisibility(View.VISIBLE);
                View layout = getView().findViewById(R.id.mapview_container);
                int mapWidth = layout.getWidth();
                int mapHeight = layout.getHeight();

                EventReportAlbumActivity activity = (EventReportAlbumActivity) getActivity();
                if (activity != null) {
                    activity.dismissProgressDialog();
                }

                layout.setVisibility(View.VISIBLE);
                View mapFragmentView = m_mapFragment.getView();
                if (mapFragmentView != null) {
                    mapFragmentView.setVisibility(View.VISIBLE);
                }
                // A zero width means the container has not been laid out yet; the container is
                // already visible at this point but nothing is drawn.
                if (mapWidth == 0) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Map width is zero. Returning");
                    return;
                }
                try {
                    CrcLogger.LOG_INFO(LOG_TAG, "Event ("+m_eventReport.getId()+") Attempting to display the map");
                    map.clear();

                    // Calculate the appropriate zoom level to use in the case that we have a single coordinate.
                    // The below calculates the zoom level based on distance and width in pixels choosing an appropriate zoom level for the
                    // supplied width at that point.
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    double cameraWidthMeters = 25749.5;
                    // Converts the container's pixel width to density-scaled units, for example
                    // 1080 px at density 3.0 gives 360, which the zoom helper uses together with
                    // the fixed width in meters and the first coordinate's latitude.
                    double dpWidth = mapWidth / displayMetrics.scaledDensity;
                    List<LatLng> pathPoints = m_eventMapFeature.getPrimaryCoordinates();
                    double lat = pathPoints.get(0).latitude;
                    float zoomLevel = (float) GeoUtils.getZoomForMetersWide(cameraWidthMeters, dpWidth, lat);
                    CameraUpdate update;
                    // A single point has no span to fit, so the camera centers on the southwest
                    // corner of the feature's bounds at the computed zoom; other geometries fit
                    // their bounds with padding of one eighth of the width, for example 100 px on
                    // an 800 px map.
                    if (m_eventMapFeature.isPointGeometry()) {
                        LatLngBounds altBounds = m_eventMapFeature.getBounds();
                        if(altBounds == null) {
                            CrcLogger.LOG_ERROR(LOG_TAG, "Trying to render an event map feature with null bounds");
                            return;
                        }
                        update = CameraUpdateFactory.newLatLngZoom(altBounds.southwest, zoomLevel);
                    } else {
                        update = CameraUpdateFactory.newLatLngBounds(m_eventMapFeature.getBounds(), mapWidth, mapHeight, mapWidth / 8);
                    }
                    map.moveCamera(update);

                    // The computed level acts as a limit on zoom-in: if fitting small bounds
                    // zoomed in past it, the camera is pulled back out to that level.
                    if (map.getCameraPosition().zoom > zoomLevel) {
                        CameraUpdate zoomUpdate = CameraUpdateFactory.zoomTo(zoomLevel);
                        map.moveCamera(zoomUpdate);
                    }
                    switch (m_eventMapFeature.getGeometryType()) {
                        case POINT:
                        case MULTI_POINT:
                            addMarkersToMap();
                            break;
                        case LINE_STRING:
                        case MULTI_LINE_STRING:
                            addPolylinesToMap();
                            // add the icon if necessary
                            String iconName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_eventMapFeature);
                            if (iconName != null && iconName.length() > 0) {
                                addMarkersToMap();
                            }
                            break;
                        case POLYGON:
                        case MULTI_POLYGON:
                            addPolygonsToMap();
                            // add the icon if necessary
                            iconName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_eventMapFeature);
                            if (iconName != null && iconName.length() > 0) {
                                addMarkersToMap();
                            }
                            break;
                        default:
                    }
                    // Passing true lets the detour drawing refit the camera around all detour
                    // points once they are added.
                    addDetourLinesToMap(true);
                    map.setTrafficEnabled(m_eventMapFeature.includeTrafficDisplay());
                } catch (NullPointerException n) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Event("+m_eventReport.getId()+") Error configuring event album item fragment with Null Pointer Exception\n"+n);
                    configureAfterDelay();
                } catch (IllegalStateException i) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Event("+m_eventReport.getId()+") Error configuring event album item fragment with Illegal State Exception\n"+i);
                    configureAfterDelay();
                } catch (IllegalArgumentException il) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Event("+m_eventReport.getId()+") Error configuring event album item fragment with Illegal Argument Exception\n"+il);
                    configureAfterDelay();
                }
            }
        });
    }

    private void addMarkersToMap() {
        if(m_eventMapFeature == null || m_mapFragment == null){
            CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature and/or map fragment is unexpectedly null.");
            return;
        }
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                List<LatLng> points = m_eventMapFeature.getPrimaryCoordinates();
                String iconName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_eventMapFeature);
                for (LatLng point : points) {
                    MarkerOptions options = new MarkerOptions();
                    // Anchor represents the point on the marker corresponding to the point represented by it's position
                    // We need the anchor set to the center of the circle marker
                    // Valid values range from 0.0 - 1.0 with 0.5 representing the center of the image
                    options.anchor(0.5f, 0.5f);
                    options.position(point);
                    // Each marker starts hidden and is handed to the async icon task through its
                    // wrapper together with the feature's icon name.
                    options.visible(false);
                    int baseZIndex = getResources().getInteger(R.integer.event_map_feature_base_z_index);
                    // Lower priority numbers draw higher: with priority 1 the z-index is the base
                    // plus 9, with priority 3 it is the base plus 7; the same formula is used for
                    // polylines and detours.
                    options.zIndex(baseZIndex + (10 - m_eventMapFeature.getPriority()));
                    GoogleMapsMarkerWrapper wrapper = new GoogleMapsMarkerWrapper(options, map);
                    // Use the icon name to fetch the default icon for the event map feature
                    new GetMarkerIconImageAsyncTask(getActivity(), wrapper).execute(iconName);
                }
            }
        });
    }

    private void addPolylinesToMap() {
        if(m_eventMapFeature == null || m_mapFragment == null){
            CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature and/or map fragment is unexpectedly null.");
            return;
        }
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float density = metrics.scaledDensity;
                List<List<LatLng>> paths = m_eventMapFeature.getPath();
                // Each path gets its own options object, so each polyline holds only its own points.
                for (List<LatLng> path : paths) {
                    PolylineOptions options = new PolylineOptions();
                    options.addAll(path);
                    int displayColor = m_eventMapFeature.getLineColor();
                    options.color(displayColor);
                    // The feature's line width is scaled by display density, so width 4 at density
                    // 2.0 draws 8 pixels wide.
                    options.width(m_eventMapFeature.getLineWidth() * density);
                    int baseZIndex = getResources().getInteger(R.integer.event_map_feature_base_z_index);
                    options.zIndex(baseZIndex + (10 - m_eventMapFeature.getPriority()));
                    map.addPolyline(options);
                }
            }
        });
    }

    private void addPolygonsToMap() {
        if(m_eventMapFeature == null || m_mapFragment == null){
            CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature and/or map fragment is unexpectedly null.");
            return;
        }
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap map) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float density = metrics.scaledDensity;
                List<List<LatLng>> paths = m_eventMapFeature.getPath();
                // As with polylines, each polygon holds only its own path's points.
                for (List<LatLng> path : paths) {
                    PolygonOptions options = new PolygonOptions();
                    options.addAll(path);
                    options.fillColor(m_eventMapFeature.getFillColor());
                    // Polygon stroke width is scaled by density the same way as polyline width.
                    options.strokeWidth(m_eventMapFeature.getLineWidth() * density);
                    options.strokeColor(m_eventMapFeature.getLineColor());

                    map.addPolygon(options);
                }
            }
        });
    }

    /**
     * configureMap passes true to refit the camera around the detours; onCameraIdle passes false
     * so a redraw after the user moves the map leaves the view where it is.
     */
    private void addDetourLinesToMap(final boolean shouldMoveCamera) {
        if(m_eventMapFeature == null || m_mapFragment == null){
            CrcLogger.LOG_WARNING(LOG_TAG, "Event map feature and/or map fragment is unexpectedly null.");
            return;
        }
        final List<DetourInfo> detours = m_eventMapFeature.getDetours();
        // A null or empty detour list returns before the map is touched, so nothing is drawn and
        // the camera is not refit.
        if (detours == null || detours.size() == 0) {
            CrcLogger.LOG_INFO(LOG_TAG, "No detours for this event map feature");
            return;
        }
        m_mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                final LatLngBounds.Builder altBoundsBuilder = new LatLngBounds.Builder();
                for (DetourInfo detour : detours) {
                    PolylineOptions options = new PolylineOptions();
                    // Detours are drawn in a fixed colour and width, 3 times the display density,
                    // rather than the feature's own style.
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    float density = metrics.scaledDensity;
                    List<LatLng> path = detour.getCoordinates();
                    options.addAll(detour.getCoordinates());
                    options.color(ContextCompat.getColor(getActivity(), R.color.detour_polyline));
                    options.width(DETOUR_POLYLINE_WIDTH * density);
                    int baseZIndex = getResources().getInteger(R.integer.event_map_feature_base_z_index);
                    options.zIndex(baseZIndex + (10 - m_eventMapFeature.getPriority()));
                    map.addPolyline(options);

                    // build bounds
                    // if should resize is false, we're here because the user moved the viewport so don't adjust map position
                    if (shouldMoveCamera) {
                        for (LatLng point : path) {
                            altBoundsBuilder.include(point);
                        }
                    }

                    // Arrows are added only when the detour is long enough on screen at the
                    // current zoom; the detour line is drawn either way.
                    if (shouldArrowsBeDrawnForDetour(map, detour))  {
                        drawArrowsOnDetour(detour, map);
                    } else  {
                        CrcLogger.LOG_INFO(LOG_TAG, "Arrows will not be drawn at this zoom level");
                    }
                }

                // After each detour is added resize the map view to show all detours if applicable
                if (shouldMoveCamera) {
                    if (getView() != null) {
                        View layout = getView().findViewById(R.id.mapview_container);
                        int mapWidth = layout.getWidth();
                        // Built only after at least one detour point has been included; moving the
                        // camera here later fires onCameraIdle, which redraws with false, so the
                        // refit happens once and does not repeat in a loop.
                        LatLngBounds bounds = altBoundsBuilder.build();
                        // This overload needs the map to have been laid out; the padding is one
                        // eighth of the container width.
                        CameraUpdate newUpdate = CameraUpdateFactory.newLatLngBounds(bounds, mapWidth / 8);
                        map.moveCamera(newUpdate);
                    }
                }
            }
        });
    }

    // Sets detour direction arrows via polyline's on the map
    @Override
    public void onCameraIdle() {
        // user changed the viewport position so don't change map position based on data
        // If the user is changing the viewport then clear the old arrows and redraw them
        CrcLogger.LOG_INFO(LOG_TAG, "User changed map position.");
        // Old arrows are removed first because their sizes and spacing were chosen for the
        // previous zoom; without this each camera stop would pile new arrows on top of the old
        // ones.
        clearExistingDetourArrows();
        try  {
            addDetourLinesToMap(false);
        } catch (Exception e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Exception thrown during detour drawing on camera zoom. Reason = " + e.toString());
        }
    }

    private void clearExistingDetourArrows()  {
        // Removes each arrow from the map and empties the list but keeps it for reuse; while it is
        // still null there is nothing to clear.
        if(m_arrowPolylinesOnDetourSet != null){
            for(Polyline polyline : m_arrowPolylinesOnDetourSet){
                polyline.remove();
            }
            m_arrowPolylinesOnDetourSet.clear();
        }
    }

    /**
     * Returns DEFAULT_ARROW_SIZE, 30, whatever zoom is passed in.
     */
    private float calculateDesiredArrowSize(float zoom){
        CrcLogger.LOG_INFO(LOG_TAG, "Arrow Size = " + DEFAULT_ARROW_SIZE);
        return DEFAULT_ARROW_SIZE;
    }

    private float calculateDetourLengthInScreenCoordinates(GoogleMap map, List<LatLng> detourPoints){
        Projection projection         = map.getProjection();
        float distance                = 0;
        Point screenPointA            = null;
        Point screenPointB            = null;
        float pointADotPointB         = 0;
        float dx = 0;
        float dy = 0;

        // Sums the pixel lengths of consecutive segments; with fewer than two points the loop does
        // not run and the length is 0, so no arrows are drawn.
        int numberOfPoints = detourPoints.size() - 1;
        for (int i = 0;i < numberOfPoints;i++) {
            screenPointA = projection.toScreenLocation(detourPoints.get(i));
            screenPointB = projection.toScreenLocation(detourPoints.get(i + 1));
            dx = screenPointB.x - screenPointA.x;
            dy = screenPointB.y - screenPointA.y;
            pointADotPointB = (dx * dx) + (dy * dy);
            // Each segment adds the square root of dx² + dy², so a step from (0,0) to (3,4) on
            // screen adds 5.
            distance += (float) Math.sqrt(pointADotPointB);
        }
        CrcLogger.LOG_INFO(LOG_TAG,"CarsApp-Debug: Total Detour Length = " + distance);
        return distance;
    }

    private boolean shouldArrowsBeDrawnForDetour(GoogleMap map, DetourInfo detour){
        float detourLengthScreenCoordinates = calculateDetourLengthInScreenCoordinates(map, detour.getCoordinates());
        float arrowSize = calculateDesiredArrowSize(map.getCameraPosition().zoom);
        float percentageSizeOfArrow = arrowSize;
        boolean shouldDrawArrows = true;
        // Arrows are drawn only if the arrow size is at most 5% of the on-screen detour length;
        // with size 30 the detour must be at least 600 pixels long, so a 400-pixel detour (5% is
        // 20) gets none.
        if(percentageSizeOfArrow > (detourLengthScreenCoordinates * MAX_PERCENTAGE_OF_ARROW_SIZE_VERSUS_DETOUR_SIZE)){
            shouldDrawArrows = false;
        }
        CrcLogger.LOG_INFO(LOG_TAG, "CarsApp-Debug: At zoom level = " + map.getCameraPosition().zoom + " shouldDraw arrows = " + shouldDrawArrows);
        return shouldDrawArrows;
    }

    private void drawArrowsOnDetour(DetourInfo detour, GoogleMap map)  {
        // The helper places direction points along the detour coordinates using the map passed in;
        // each point becomes one arrow.
        ArrayList<InterpolatedPoint> directionPoints =
                GeometryHelper.getDirectionPoints(detour.getCoordinates(), map, 20, 20, 80, true);

        //Used to track if we are going in a particular direction or not. So if we are going UP the detour, we set the first arrow to be
        //pointed downwards, and then alternating every iteration. This allows us to draw arrows on an Out and Back detour
        boolean shouldDrawUpArrow = false;
        ArrayList<Polyline> polyLineSet = null;
        for (int x = 0; x < directionPoints.size(); x++){
            // Each point becomes a set of polylines for an open arrowhead, pointing one way or the
            // other according to the flag.
            polyLineSet = ArrowHead.buildOpenArrowWithPoint(directionPoints.get(x), map, shouldDrawUpArrow, this.getActivity());
            // A one-way detour keeps every arrow pointing the same way; a two-way detour flips
            // direction each time, so three points give the first, opposite, then first direction
            // again.
            if(!detour.getIsOneWay()){
                shouldDrawUpArrow = !shouldDrawUpArrow;
            }
            if (m_arrowPolylinesOnDetourSet == null) {
                m_arrowPolylinesOnDetourSet = new ArrayList<Polyline>();
            }
            // The arrow polylines are kept so the next camera-idle event can take them off the
            // map.
            m_arrowPolylinesOnDetourSet.addAll(polyLineSet);
        }
    }

    private void fetchFeedbackTree()  {
        FragmentActivity activity = getActivity();
        // A new tree replaces any earlier one, so updates from an older fetch no longer match in
        // onFetchableUpdate; once it loads, the page is told to show its feedback button.
        m_feedbackTree = new FeedbackTree(m_eventReport.getId());
        m_feedbackTree.addListener(this);
        m_feedbackTree.fetch(activity);
    }

    private void fetchFeedbackSummary()  {
        FragmentActivity activity = getActivity();
        // Called after each page load and after each feedback submission; the new object replaces
        // the field, so only the latest summary fetch is rendered.
        m_feedbackSummary = new FeedbackSummary(m_eventReport.getId());
        m_feedbackSummary.addListener(this);
        m_feedbackSummary.fetch(activity);
    }

    private void renderFeedbackSummary()  {
        // Both the summary and the formats config must be fetched; if either is missing, it
        // returns and renders when the other arrives.
        if (m_feedbackSummary == null || !m_feedbackSummary.isFetched())  {
            return;
        }
        if (m_feedbackSummaryFormatsConfig == null || !m_feedbackSummaryFormatsConfig.isFetched())  {
            return;
        }
        int feedbackAggregateCount = m_feedbackSummary.getCount();
        // With a count of zero nothing is sent to the page, but the summary is still cleared
        // below.
        if (feedbackAggregateCount > 0)  {
            String aggregateCountIconPath = FeedbackAggregateCountView.pathForIconWithInteger(getActivity(), feedbackAggregateCount);
            // Passes the summary JSON, the formats JSON and a quoted file URL for the count icon
            // as three arguments to the page's renderFeedbackSummary function.
            String script = "javascript:renderFeedbackSummary(" + m_feedbackSummary.getJSONStringRepresentation() + "," +
                    m_feedbackSummaryFormatsConfig.getJSONStringRepresentation() + "," + "\"file://" + aggregateCountIconPath + "\")";
            m_webView.loadUrl(script);
        }
        // Cleared so a later setFeedbackSummaryFormatsConfig call does not render the same summary
        // a second time.
        m_feedbackSummary = null;
    }

    public class EventAlbumItemWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String protocol = uri.getScheme();
            // The prefix test covers both http and https; such links open outside the app, and
            // returning true stops the WebView from navigating even when no app can handle the
            // link.
            if (protocol.startsWith("http")) {  // might be https protocol too
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    CrcLogger.LOG_WARNING(LOG_TAG, "No activity found to open external http page. Ignoring request.");
                }
                return true;
            }
            // Any other scheme, such as the file URLs of the bundled assets, is left for the
            // WebView to load.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            FragmentActivity activity = EventAlbumItemFragment.this.getActivity();
            // Feedback fetches start only when the module configuration enables event feedback for
            // this activity, and again after every finished page load.
            if (activity != null && AppModuleConfigurator.isEventFeedbackEnabled(activity))  {
                fetchFeedbackTree();
                fetchFeedbackSummary();
            }
            super.onPageFinished(view, url);
        }
    }

}
