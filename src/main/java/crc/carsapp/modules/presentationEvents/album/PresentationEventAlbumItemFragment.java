/*
 * Shows one presentation event as an album page with a title header, an HTML description in a
 * WebView, a Google map of the event's geometry, detours and detour arrows, optional camera and
 * snowplow markers, and a horizontal film strip of camera images. onCreate reads the event and
 * flags from the arguments. onActivityCreated makes sure a map feature exists and fetches it.
 * onFetchableUpdate then configures the map on the first fetch, or only redraws it on later
 * fetches that onCameraIdle starts. Map work runs inside getMapAsync callbacks and is retried
 * after a delay when an exception is caught. Once the description page loads, feedback data is
 * fetched and passed into the page through JavaScript calls, and the page calls back into
 * startFeedback.
 */
package crc.carsapp.modules.presentationEvents.album;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.SharedDataWrapper;
import crc.apikit.geometries.GeoUtils;
import crc.apikit.geometries.GeometryHelper;
import crc.apikit.geometries.InterpolatedPoint;
import crc.carsapp.R;
import crc.carsapp.adapters.PresentationItemAlbumAdapter;
import crc.carsapp.fragments.MapAlbumItemFragment;
import crc.carsapp.modules.cameras.CameraMarkerManager;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.feedback.FeedbackAggregateCountView;
import crc.carsapp.modules.feedback.FeedbackControllerFragment;
import crc.carsapp.modules.feedback.FeedbackControllerListener;
import crc.carsapp.modules.feedback.models.FeedbackSummary;
import crc.carsapp.modules.feedback.models.FeedbackSummaryFormatsConfig;
import crc.carsapp.modules.feedback.models.FeedbackTree;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.modules.rwis.RwisAlbumActivity;
import crc.carsapp.modules.rwis.RwisMarkerManager;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.rwis.models.StationReport;
import crc.carsapp.modules.snowplows.PlowCameraMarkerManager;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ArrowHead;
import crc.carsapp.util.ConsumeScrollRecyclerView;
import crc.carsapp.util.EventMapFeatureViewHelper;
import crc.carsapp.util.EventReportViewHelper;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.MapWindowAdapter;
import crc.carsapp.util.RecyclerViewItemDecorator;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;
import crc.carsapp.util.tasks.GetPresentationAlbumItemHeaderIconAsyncTask;
import crc.eventreportskit.models.DetourInfo;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The fragment registers itself as the listener for fetches, the map's camera-idle and
 * marker-click events, film strip taps and the feedback controller. It is also exposed to the
 * page's JavaScript under the name "Android", so every callback arrives at this one object and is
 * told apart by identity checks.
 */
public class PresentationEventAlbumItemFragment extends MapAlbumItemFragment
		implements Fetchable.FetchableListener, FeedbackControllerListener, GoogleMap.OnCameraIdleListener,
		PresentationItemAlbumAdapter.MyViewHolderClickListener, GoogleMap.OnMarkerClickListener {

	/**
	 * A primary report with exactly this priority gets the high-impact background and header
	 * colors in onCreateView.
	 */
	private static final int EVENT_HIGH_IMPACT_PRIORITY = 1;
	private static final String LOG_TAG = "PresentationEventAlbumItemFragment";
	/**
	 * Both keys are written by newInstance and read back in onCreate, so the two must stay in
	 * step.
	 */
	private static final String PRESENTATION_EVENT_KEY = "presentationEvent";
	private static final String NEVER_SHOW_AUXILIARY_INFO_KEY = "neverShowAuxiliaryInfo";

	/**
	 * Fragment instances require an empty constructor to get functionality they
	 * need from the superclass.
	 */
	public PresentationEventAlbumItemFragment() {}

	/* Display Stuff*/

	private static final float ARROW_HEAD_MIN_SIZE = 10;
	private static final float ARROW_HEAD_MAX_SIZE = 100;
	private static final float MAX_MAP_ZOOM_SIZE = 21;
	private static final float DEFAULT_ARROW_SIZE = 30;
	/**
	 * shouldArrowsBeDrawnForDetour draws arrows only when the arrow size is at most 5% of the
	 * detour's on-screen length. With the default size of 30, a detour must span at least 600
	 * screen pixels.
	 */
	private static final float MAX_PERCENTAGE_OF_ARROW_SIZE_VERSUS_DETOUR_SIZE = 0.05f;
	private static final boolean SHOW_FIXED_ARROW_SIZE = true;
	/**
	 * Multiplied by the display's scaledDensity when a detour polyline is drawn, so at a
	 * scaledDensity of 3.0 the line is 9 pixels wide.
	 */
	private static final float DETOUR_POLYLINE_WIDTH = 3;


	/**
	 * This creates a new instance of the presentation event album item fragment.
	 *
	 * @param presentationEventItem an initialized instance of the Presentation Event
	 *                              AlbumItem model.
	 */
	public static PresentationEventAlbumItemFragment newInstance(PresentationEventItem presentationEventItem,
			boolean disableAuxiliaryInformation) {
		PresentationEventAlbumItemFragment fragment = new PresentationEventAlbumItemFragment();
		// Retaining the instance keeps the event item, marker managers and film strip lists across
		// configuration changes instead of rebuilding them.
		fragment.setRetainInstance(true);
		// The capacity of 2 matches the two entries put below.
		Bundle args = new Bundle(2);
		args.putParcelable(PRESENTATION_EVENT_KEY, presentationEventItem);
		args.putBoolean(NEVER_SHOW_AUXILIARY_INFO_KEY, disableAuxiliaryInformation);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Builds the header text from the primary report's description header. When the upper-cased
	 * report id contains either of two fixed source markers, the header gets a "--- Citizen Update
	 * --- " prefix. Both sides are upper-cased, so the match ignores case. An id containing
	 * neither marker keeps the plain description header.
	 */
	public String titleForReport(PresentationEventItem presentationEventItem) {
		String str = presentationEventItem.getPrimaryEventReport().getDescriptionHeader();
		String upperCaseId = presentationEventItem.getPrimaryEventReport().getId().toUpperCase();
		boolean blnCitizenTweet = upperCaseId.contains("WazeAlerts".toUpperCase()) || upperCaseId.contains("WazeJams".toUpperCase());

		if (blnCitizenTweet) {
			str = "--- Citizen Update --- " + presentationEventItem.getPrimaryEventReport().getDescriptionHeader();
		}
		return str;
	}

	/**
	 * Set once in onCreate. It is never null after that, because a placeholder built from an empty
	 * EventReport stands in when the argument is missing, so later calls to getPrimaryEventReport
	 * do not hit a null item.
	 */
	private PresentationEventItem m_presentationEventItem;

	private FeedbackSummaryFormatsConfig m_feedbackSummaryFormatsConfig;
	/**
	 * Created lazily by getFeedbackControllerFragment and set back to null on submission or
	 * cancel, so the next startFeedback builds a fresh controller.
	 */
	private FeedbackControllerFragment m_feedbackControllerFragment;
	private FeedbackTree m_feedbackTree;
	/**
	 * Replaced on each fetchFeedbackSummary and set to null by renderFeedbackSummary once it has
	 * been rendered.
	 */
	private FeedbackSummary m_feedbackSummary;

	/**
	 * False when the caller's argument forbids auxiliary information; otherwise it follows the app
	 * configuration. It controls the film strip and the camera and snowplow markers.
	 */
	private boolean m_showsAuxiliaryInformation;
	/**
	 * True for the fetch started in onActivityCreated, so that result positions the camera.
	 * onCameraIdle sets it false, so later fetches redraw without moving the map away from where
	 * the user put it.
	 */
	private boolean m_fetchShouldConfigureMap;

	/**
	 * The marker managers are created lazily by their getters on the first map callback that needs
	 * them. They are cleared in clearUnusedMemory and set to null in onDestroy.
	 */
	private CameraMarkerManager m_cameraMarkerManager;
	private PlowCameraMarkerManager m_plowCameraMarkerManager;
	private RwisMarkerManager m_rwisMarkerManager;
	private ConsumeScrollRecyclerView m_recyclerView;
	private WebView m_webView;
	private PresentationItemAlbumAdapter m_presentationItemAlbumAdapter;
	/**
	 * A parallel list to m_parentOfImageList: entry i is the image shown in film strip slot i, and
	 * entry i of the other list is the camera or snowplow that owns it. The adapter is handed
	 * these same list objects, so changing them and then calling notifyDataSetChanged updates the
	 * strip. The two lists must grow and shrink together, because onImageClick maps a slot
	 * position to its owner.
	 */
	private List<ImageWithLocationView> m_imageList= new ArrayList<>();
	private List<ImageWithLocation> m_parentOfImageList = new ArrayList<>();
	/**
	 * Initialization from the fragment arguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defensive check in case the event argument is missing.
		PresentationEventItem eventAlbumItem = getArguments().getParcelable(PRESENTATION_EVENT_KEY);
		if (eventAlbumItem != null) {
			m_presentationEventItem = eventAlbumItem;
		} else {
			EventReport report = new EventReport();
			// A blank placeholder lets the rest of the lifecycle run without a null check on the
			// event item.
			m_presentationEventItem = new PresentationEventItem(report, null, null, null, null);
		}

		// The cast means the fragment must be hosted by PresentationEventAlbumActivity; any other
		// host throws ClassCastException here. The same cast is repeated wherever the progress
		// dialog or event classifications are needed.
		m_feedbackSummaryFormatsConfig = ((PresentationEventAlbumActivity)getActivity()).getFormatsConfig();
		// The argument can only switch auxiliary information off; when it is false, the app
		// configuration decides.
		if(getArguments().getBoolean(NEVER_SHOW_AUXILIARY_INFO_KEY)){
			m_showsAuxiliaryInformation = false;
		}
		else {
			m_showsAuxiliaryInformation = AppModuleConfigurator.presentationAlbumShowsAuxiliaryInformation(getActivity());
		}

		// Created in onCreate, so it binds to the main looper. Fetch callbacks and JavaScript
		// bridge calls post through it to reach the UI thread.
		m_uiThreadHandler = new Handler();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.presentation_event_album_item, container, false);
		TextView headerTextView = (TextView) rootView.findViewById(R.id.album_view_title);
		headerTextView.setText(titleForReport(m_presentationEventItem));

		// Disable map until it is rendered
		View mapContainer = rootView.findViewById(R.id.mapview_container);
		// configureMap makes the container visible again once the map has been positioned, so the
		// user never sees the map before its camera is set.
		mapContainer.setVisibility(View.INVISIBLE);

		if (m_presentationEventItem.getPrimaryEventReport().getPriority() == EVENT_HIGH_IMPACT_PRIORITY) {
			View headerLayout = rootView.findViewById(R.id.album_header);
			rootView.setBackgroundResource(R.color.album_background_high_impact);
			headerLayout.setBackgroundResource(R.color.album_header_high_impact_priority);
		}

		m_webView = (WebView) rootView.findViewById(R.id.album_webview);
		// JavaScript has to run so the description page can call startFeedback through the
		// "Android" object and so the javascript: URLs loaded later can run.
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.addJavascriptInterface(this, "Android");
		m_webView.setWebViewClient(new PresentationEventAlbumItemWebViewClient());

		// A single listener instance serves both zoom buttons.
		View.OnClickListener zoomInOutClickListener = new ZoomInOutClickListener();
		ImageButton zoomInBtn = (ImageButton) rootView.findViewById(R.id.map_zoom_in_btn);
		zoomInBtn.setOnClickListener(zoomInOutClickListener);

		ImageButton zoomOutBtn = (ImageButton) rootView.findViewById(R.id.map_zoom_out_btn);
		zoomOutBtn.setOnClickListener(zoomInOutClickListener);

		// The header icon is loaded on the thread pool and only when the helper returns an icon
		// name for the report. The task is handed this fragment to deliver the result.
		String cameraIcon = EventReportViewHelper.getIconNameForEventReport(m_presentationEventItem.getPrimaryEventReport());

		if (cameraIcon != null) {
			new GetPresentationAlbumItemHeaderIconAsyncTask(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					cameraIcon);
		}
		m_recyclerView = (ConsumeScrollRecyclerView)rootView.findViewById(R.id.recycler_view);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// metrics.density is the display density factor. It is passed to the adapter for sizing
		// strip items.
		float phoneScaledDensity = metrics.density;
		// The adapter gets the live list objects rather than copies. Anything added by
		// fetchImageData shows up after notifyDataSetChanged.
		m_presentationItemAlbumAdapter = new PresentationItemAlbumAdapter(m_imageList, m_parentOfImageList ,this,phoneScaledDensity);
		LinearLayoutManager layoutManager  = new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
		m_recyclerView.setLayoutManager(layoutManager);
		m_recyclerView.setItemAnimator(new DefaultItemAnimator());
		m_recyclerView.addItemDecoration(new RecyclerViewItemDecorator(2));

		m_recyclerView.setAdapter(m_presentationItemAlbumAdapter);
		// Visibility is decided here from the item as it was passed in, and again after each map
		// feature fetch.
		showHideFilmStrip();
		return rootView;
	}

	/**
	 * The film strip is hidden when auxiliary information is off or the event has no images, and
	 * shown otherwise. It runs from onCreateView and again on every map feature update.
	 */
	private void showHideFilmStrip() {
		if(!m_showsAuxiliaryInformation) {
			m_recyclerView.setVisibility(View.GONE);
		}
		else if (!m_presentationEventItem.hasImages()) {
			m_recyclerView.setVisibility(View.GONE);
		}
		else{
			m_recyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ensure the event has a map feature and fetch it
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Sets the configure-on-fetch flag before fetching, so the first result positions the map.
		// If the primary report has no map feature, it attaches one built from the report id,
		// because fetchEventMapFeature refuses to fetch without one.
		super.onActivityCreated(savedInstanceState);

		m_fetchShouldConfigureMap = true;
		if (m_presentationEventItem.getPrimaryEventReport().getEventMapFeature() == null) {
			EventMapFeature eventMapFeature = new EventMapFeature(m_presentationEventItem.getPrimaryEventReport()
					.getId());
			m_presentationEventItem.getPrimaryEventReport().setEventMapFeature(eventMapFeature);
		}

		fetchEventMapFeature();

	}

	@Override
	public void onStart() {
		super.onStart();

		// The HTML is rebuilt on every start. The asset base URL lets relative references in the
		// page resolve to the app's bundled assets. Each load ends in onPageFinished, which starts
		// the feedback fetches again.
		String html = EventReportViewHelper.buildHTMLForEventReportDescription(getActivity(),
				m_presentationEventItem.getPrimaryEventReport());

		m_webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}

	@Override
	public void onHideInAlbum() {
		// Frees the map reference, film strip and overlays when the page scrolls out of view in
		// the album, before the superclass runs its own hide handling.
		clearUnusedMemory();
		super.onHideInAlbum();
	}

	@Override
	public void onDestroy() {

		// clearUnusedMemory runs first because it calls clear() on the film strip lists, which are
		// set to null only below. Removing this fragment as a listener stops a fetch still in
		// flight from calling back into a destroyed fragment.
		clearUnusedMemory();

		if (m_presentationEventItem.getPrimaryEventReport().getEventMapFeature() != null) {
			m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().removeListener(this);
		}

		m_cameraMarkerManager = null;
		m_plowCameraMarkerManager = null;
		m_rwisMarkerManager = null;
		m_imageList =null;
		m_parentOfImageList = null;
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the adapter lets the RecyclerView let go of it when the view hierarchy is torn
		// down, while the retained fragment keeps the adapter itself.
		m_recyclerView.setAdapter(null);
	}

	/**
	 * Setting m_mapFragment to null makes every later map step that checks it skip its work. Both
	 * film strip lists are emptied together and the adapter is told at once, so the strip never
	 * shows stale slots. Camera and snowplow managers also clear their maps; the RWIS manager only
	 * removes its overlays.
	 */
	private void clearUnusedMemory(){
		m_mapFragment = null;
		m_imageList.clear();
		m_parentOfImageList.clear();

		m_presentationItemAlbumAdapter.notifyDataSetChanged();

		if (m_cameraMarkerManager != null) {
			m_cameraMarkerManager.removeAllOverlays();
			m_cameraMarkerManager.clearMap();
		}
		if (m_plowCameraMarkerManager != null) {
			m_plowCameraMarkerManager.removeAllOverlays();
			m_plowCameraMarkerManager.clearMap();
		}
		if (m_rwisMarkerManager != null) {
			m_rwisMarkerManager.removeAllOverlays();
		}

	}

	@Override
	public void onImageClick(int itemPosition) {
		// The bounds check drops taps on positions that no longer exist, for example after
		// clearUnusedMemory has emptied the lists.
		if(itemPosition >=0 && itemPosition < m_parentOfImageList.size()){
			showFullScreenImage(m_parentOfImageList.get(itemPosition).getId());
		}
	}

	/**
	 * Looks the id up among the event's cameras first and only then among its snowplows, so a
	 * camera wins if both share an id. When neither matches, it only logs.
	 */
	private void showFullScreenImage(String id) {
		Camera camera = null;
		Snowplow snowplow = null;
		if (m_presentationEventItem.getCameras() != null){
			camera = (Camera) m_presentationEventItem.getCameras().findItemById(id);
		}
		if(camera != null) {
			showCameraAlbumWithItem(camera);
		}
		else{
			if (m_presentationEventItem.getSnowplows() != null){
				snowplow = (Snowplow)m_presentationEventItem.getSnowplows().findItemById(id);
			}
			if(snowplow != null){
				showSnowplowAlbumWithItem(snowplow);
			}
			else{
				CrcLogger.LOG_ERROR(LOG_TAG, "No camera or snowplow with id of " + id + " found!");
			}
		}
	}

	/**
	 * Wraps the one camera in a CameraCollection inside an ImageWithLocationCollection. The
	 * collection is stored in SharedDataWrapper under the album activity's class name, and the
	 * intent carries only the selected id. It starts the activity for a result with a fixed
	 * request code.
	 */
	private void showCameraAlbumWithItem(Camera camera) {
		ImageWithLocationCollection collection = new ImageWithLocationCollection();
		CameraCollection cameraCollection = new CameraCollection();

		List<Camera> singularItemList = new ArrayList<Camera> (1);

		singularItemList.add(camera);

		cameraCollection.setAllModels(singularItemList);

		collection.addCollection(cameraCollection);

		SharedDataWrapper.getInstance().setData(collection, ImageWithLocationAlbumActivity.class.getName());

		FragmentActivity activity = getActivity();

		Intent intent = new Intent(activity, ImageWithLocationAlbumActivity.class);

		intent.putExtra("selectedId", camera.getId());

		startActivityForResult(intent, 11);
	}

	/**
	 * Does the same as showCameraAlbumWithItem for a single snowplow, using a SnowplowCollection
	 * and the same album activity and request code.
	 */
	private void showSnowplowAlbumWithItem(Snowplow snowplow) {
		ImageWithLocationCollection collection = new ImageWithLocationCollection();
		SnowplowCollection snowplowCollection = new SnowplowCollection();

		List<Snowplow> singularItemList = new ArrayList<Snowplow> (1);

		singularItemList.add(snowplow);

		snowplowCollection.setAllModels(singularItemList);

		collection.addCollection(snowplowCollection);

		SharedDataWrapper.getInstance().setData(collection, ImageWithLocationAlbumActivity.class.getName());

		FragmentActivity activity = getActivity();

		Intent intent = new Intent(activity, ImageWithLocationAlbumActivity.class);

		intent.putExtra("selectedId", snowplow.getId());

		startActivityForResult(intent, 11);
	}


	/**
	 * Add auxiliary information like cameras, snow plows, and live traffic
	 *
	 * @param googleMap GoogleMap object to add info to.
	 */
	private void addAuxiliaryInformationToMap(GoogleMap googleMap) {
		// The traffic layer follows the feature's own flag, whether or not auxiliary information
		// is shown.
		if (m_presentationEventItem.getPrimaryEventReport().getEventMapFeature() != null) {
			googleMap.setTrafficEnabled(m_presentationEventItem.getPrimaryEventReport().getEventMapFeature()
					.includeTrafficDisplay());
		}

		if(m_showsAuxiliaryInformation) {
			// Each manager refreshes its markers on the given map before they are made visible.
			// updateMap has just cleared the map, so markers are placed again on every redraw.
			getCameraMarkerManager(googleMap).refresh(getActivity(), googleMap);
			getSnowplowMarkerManager(googleMap).refresh(getActivity(), googleMap);
			getCameraMarkerManager(googleMap).setShouldDisplayMarkers(true);
			getSnowplowMarkerManager(googleMap).setShouldDisplayMarkers(true);

			// Cameras and snowplows are merged into one collection so both feed the film strip in
			// a single pass: cameras first, then snowplows.
			ImageWithLocationCollection collection = new ImageWithLocationCollection();
			collection.addCollection(m_presentationEventItem.getCameras());
			collection.addCollection(m_presentationEventItem.getSnowplows());

			if (!m_presentationEventItem.hasImages()) {
				m_recyclerView.setVisibility(View.GONE);

			}
			else {
				m_recyclerView.setVisibility(View.VISIBLE);

				// fetchImageData skips any URL that is already in the strip, so the repeated
				// redraws after each camera-idle fetch do not duplicate entries.
				for (ImageWithLocation imageWithLocation : collection.getAllModels()) {
					fetchImageData(imageWithLocation);
				}
				m_presentationItemAlbumAdapter.notifyDataSetChanged();
			}
		}
		else{
			CrcLogger.LOG_INFO(LOG_TAG, "App is configured to NOT show auxiliary information.");
			m_recyclerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the first image that is current within the configured threshold in minutes, falling
	 * back to the owner's first image when none is current. It then compares full URLs against the
	 * strip: if two cameras yield the same URL, only the first one added gets a slot, together
	 * with its owner. New entries are appended to both lists at once to keep them aligned.
	 */
	private void fetchImageData(ImageWithLocation parentOfImage){
		ImageWithLocationView imageWithLocationView = parentOfImage.getFirstCurrentValidImageWithLocationView(
				AppModuleConfigurator.getSharedInstance().getCameraCurrentImageThresholdInMinutes());
		if (imageWithLocationView == null) {
			CrcLogger.LOG_WARNING(LOG_TAG,"No valid images. Returning the first one anyway.");
			imageWithLocationView = parentOfImage.getFirstImageWithLocationView();
		}

		String cameraImageURL = imageWithLocationView.getFullURL(getContext());
		boolean imageAddedAlready = false;
		for (ImageWithLocationView iwlView : m_imageList){
			if(cameraImageURL.equals(iwlView.getFullURL(getContext()))){
				imageAddedAlready = true;
				break;
			}
		}
		if(!imageAddedAlready){
			m_imageList.add(imageWithLocationView);
			m_parentOfImageList.add(parentOfImage);
			CrcLogger.LOG_INFO(LOG_TAG, "Adding a camera image with id("
					+ imageWithLocationView.getId() + "). Current total is " + m_imageList.size());
		}
	}
	/**
	 * Creates the manager on the first call, using the event's cameras and the map passed in.
	 * Later calls return that same manager and ignore their map argument until onDestroy sets it
	 * back to null.
	 */
	private CameraMarkerManager getCameraMarkerManager(GoogleMap googleMap) {
		if (m_cameraMarkerManager == null) {
			CameraCollection cameraCollection = m_presentationEventItem.getCameras();
			FragmentActivity activity = getActivity();
			m_cameraMarkerManager = new CameraMarkerManager(activity, googleMap, cameraCollection, false);
		}
		return m_cameraMarkerManager;
	}

	private PlowCameraMarkerManager getSnowplowMarkerManager(GoogleMap googleMap) {
		if (m_plowCameraMarkerManager == null) {
			final SnowplowCollection snowplowCollection = m_presentationEventItem.getSnowplows();
			final FragmentActivity activity = getActivity();
			m_plowCameraMarkerManager = new PlowCameraMarkerManager(activity, googleMap, snowplowCollection);
		}
		return m_plowCameraMarkerManager;
	}

	/**
	 * Built lazily in the same way as the other marker managers, from the event's station reports.
	 */
	private RwisMarkerManager getRwisMarkerManager(GoogleMap googleMap) {
		if (m_rwisMarkerManager == null) {
			RwisCollection rwisCollection = m_presentationEventItem.getStationReports();
			FragmentActivity activity = getActivity();
			m_rwisMarkerManager = new RwisMarkerManager(activity, googleMap, rwisCollection);
		}
		return m_rwisMarkerManager;
	}

	/**
	 * The controller is added as a child fragment with no container, under the tag
	 * "feedbackController". executePendingTransactions makes the add take effect immediately, so
	 * the caller can call start() on an attached fragment right away. The listener is set before
	 * the add, so submission and cancel always reach this fragment.
	 */
	private FeedbackControllerFragment getFeedbackControllerFragment() {
		if (m_feedbackControllerFragment == null) {
			(m_feedbackControllerFragment = FeedbackControllerFragment.newInstance(
					m_presentationEventItem.getPrimaryEventReport(), m_feedbackTree)).setListener(this);
			FragmentManager fm = getChildFragmentManager();

			fm.beginTransaction().add(m_feedbackControllerFragment, "feedbackController").commit();

			fm.executePendingTransactions();
		}
		return m_feedbackControllerFragment;
	}

	public void setWebViewVisibility(int visibility) {
		m_webView.setVisibility(visibility);

	}

	/**
	 * Needs the host activity and a map feature; without either it logs and returns.
	 * Classifications are joined with commas, so ["a","b"] becomes "a,b", and the parameter is
	 * left out when the list is empty. When a map fragment exists, the current zoom is cut to an
	 * int (12.7 becomes "12") and formatted in Locale.US before the fetch; otherwise the fetch
	 * goes out without a zoom level.
	 */
	private void fetchEventMapFeature() {
		final PresentationEventAlbumActivity activity = (PresentationEventAlbumActivity) getActivity();
		if (activity == null) {
			CrcLogger.LOG_WARNING(LOG_TAG, "Activity is null. Not fetching event map feature.");
			return;
		}

		final EventMapFeature eventMapFeature = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature();

		if (eventMapFeature == null) {
			CrcLogger.LOG_ERROR(LOG_TAG, "Event Map Feature is null. Cannot fetch!");
			return;
		}

		final HashMap<String, String> params = new HashMap<String, String>();
		List<String> eventClassifications = activity.getEventClassifications();
		if (eventClassifications.size() > 0) {
			params.put("eventClassifications",
					TextUtils.join(",", eventClassifications));
		}

		// Registered before either fetch path starts, so a fast completion is not missed.
		// onFetchableUpdate and onFetchableFailure remove it again, and each later fetch re-adds
		// it here.
		eventMapFeature.addListener(this);

		// If map is available, ensure the zoom level is set
		if (m_mapFragment != null) {
			m_mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					int currentZoomLevel = (int) googleMap.getCameraPosition().zoom;
					params.put("zoomLevel", String.format(Locale.US, "%d", currentZoomLevel));
					eventMapFeature.fetch(activity, params);
				}
			});
		}
		else {
			eventMapFeature.fetch(activity, params);
		}
	}

	/**
	 * This method is called when a registered object needs to inform us of a
	 * relevant state change.
	 *
	 * @param fetchable Object being notified of the state change
	 * @param info      Optional parameter
	 */
	@Override
	public void onFetchableUpdate(final Fetchable fetchable, Object info) {
		// The update may arrive on a worker thread, so all handling is posted to the UI handler.
		// Each fetchable is matched by identity. The map feature shows or hides the strip, then
		// configures or redraws the map. The feedback tree reveals the page's feedback button, and
		// the summary is rendered into the page.
		final PresentationEventAlbumItemFragment localThis = this;

		m_uiThreadHandler.post(new Runnable() {

			@Override
			public void run() {

				if (fetchable == m_presentationEventItem.getPrimaryEventReport().getEventMapFeature()) {

					showHideFilmStrip();

					// Draw the map
					if (m_fetchShouldConfigureMap) {
						// This branch runs only for the first fetch after onActivityCreated.
						// Fetches started by onCameraIdle take updateMap(false), which keeps the
						// user's camera position.
						configureMap();
					} else {
						updateMap(false);
					}

					// No longer need the map feature registration
					m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().removeListener(localThis);
				}
				else if (fetchable == m_feedbackTree) {
					m_webView.loadUrl(SHOW_SUBMIT_FEEDBACK_JAVASCRIPT);
				}
				else if (fetchable == m_feedbackSummary) {
					renderFeedbackSummary();
				}

			}
		});
	}

	@Override
	public void onFetchableFailure(Fetchable fetchable, int statusCode) {
		// A failed map feature fetch still dismisses the host's progress dialog, so the album is
		// not left waiting. Failures of the feedback tree or summary are only logged.
		if (fetchable == m_presentationEventItem.getPrimaryEventReport().getEventMapFeature()) {
			m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().removeListener(this); // No longer need
																										// the map
																										// feature
																										// registration
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of event map feature failed. Error code is " + statusCode);
			m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().removeListener(this); // Fetch hasn't
																										// worked. Don't
																										// try again!
			final PresentationEventAlbumActivity activity = (PresentationEventAlbumActivity) getActivity();

			if (activity != null)
			{
				activity.dismissProgressDialog();
			}
		} else if (fetchable == m_feedbackTree) {
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of feedback tree failed. Error code is " + statusCode);
		} else if (fetchable == m_feedbackSummary) {
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of feedback summary failed. Error code is " + statusCode);
		}
	}

	/**
	 * This method is called when the user clicks the startFeedback button in the
	 * embedded WebView.
	 */
	@JavascriptInterface
	public void startFeedback() {
		// The page calls this on the WebView's JavaScript thread, so opening the feedback
		// controller is posted to the UI thread.
		m_uiThreadHandler.post(new Runnable() {
			/**
			 * Displays the feedback controller fragment, which generates a modal UI for
			 * layering over the normal view.
			 */
			@Override
			public void run() {
				getFeedbackControllerFragment().start();

			}
		});
	}

	@Override
	public void onFeedbackControllerSubmission(FeedbackControllerFragment feedbackControllerFragment,
			boolean hasSubmittedFeedback) {
		// Dropping the reference makes the next startFeedback build a new controller. Fetching the
		// summary again brings the page's feedback count up to date.
		m_feedbackControllerFragment = null;

		fetchFeedbackSummary();

	}

	@Override
	public void onFeedbackControllerCancel(FeedbackControllerFragment feedbackControllerFragment) {
		FragmentManager fm = getChildFragmentManager();

		// The controller was added as a child fragment, so it is removed through the same child
		// manager.
		fm.beginTransaction().remove(m_feedbackControllerFragment).commit();

		m_feedbackControllerFragment = null;
	}

	/**
	 * Loaded into the WebView when the feedback tree arrives, to run the page's showFeedbackBtn
	 * function.
	 */
	private static final String SHOW_SUBMIT_FEEDBACK_JAVASCRIPT = "javascript:showFeedbackBtn()";
	/**
	 * updateAfterDelay increments the counter before comparing it with this cap, so counts 1
	 * through 19 schedule a retry 100 ms later, and the 20th failure and any later ones schedule
	 * none.
	 */
	private static final int MAX_UPDATE_AFTER_DELAY_RETRIES = 20;

	private Handler m_uiThreadHandler;
	private int m_numberOfUpdatesAttempted = 0;

	/**
	 * Real method where the computations and other related code is done for the
	 * map.
	 */
	@Override
	protected void configureMap() {
		// Runs only when the view exists, a map fragment is set and the feature has a valid
		// location; otherwise it does nothing. Inside the map callback it wires the listeners,
		// reveals the page and map, positions the camera, and then draws everything through
		// updateMap(true).
		final EventMapFeature eventMapFeature = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature();

		if (getView() != null && m_mapFragment != null && eventMapFeature != null && eventMapFeature.haveValidLocation()) {
			final PresentationEventAlbumItemFragment localThis = this;

			m_mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {

					// Any camera movement that comes to rest, including the moves made below,
					// triggers onCameraIdle. That starts a refetch that redraws without moving the
					// camera.
					googleMap.setOnCameraIdleListener(localThis);

					// Set the marker click listener
					googleMap.setOnMarkerClickListener(localThis);

					// Use custom infoWindow so that we can have long descriptions.
					googleMap.setInfoWindowAdapter(new MapWindowAdapter(getContext()));

					setWebViewVisibility(View.VISIBLE);

					View mapContainer = getView().findViewById(R.id.mapview_container);
					// The container size is read before any early return; a width of zero means
					// layout has not happened yet.
					int mapWidth = mapContainer.getWidth();
					int mapHeight = mapContainer.getHeight();

					PresentationEventAlbumActivity activity = (PresentationEventAlbumActivity) getActivity();

					// Let's hide the progress bar
					if (activity != null) {
						// The progress dialog is dismissed before any early return, so it closes
						// even when the map cannot be positioned.
						activity.dismissProgressDialog();
					}

					mapContainer.setVisibility(View.VISIBLE);

					View m_mapFragmentView = m_mapFragment.getView();
					if (m_mapFragmentView != null) {
						m_mapFragmentView.setVisibility(View.VISIBLE);
					}

					// Desired mapWidth in meters. In this case, roughly 16 miles
					double mapWidthExtent = 25749.5;

					// With a zero width the zoom math below would divide into zero pixels, so the
					// method returns and leaves the camera where it is.
					if (mapWidth == 0){
						CrcLogger.LOG_INFO(PresentationEventAlbumItemFragment.LOG_TAG,"Map width is zero. Returning");
						return;
					}
					try {
						CrcLogger.LOG_INFO(PresentationEventAlbumItemFragment.LOG_TAG,"Event ("
								+ m_presentationEventItem.getPresentationId()
								+ ") Attempting to display the map");

						// Get scaled density and use it to compute the distance
						// per pixel (aka zoom level)
						DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
						// Pixel width divided by scaledDensity gives the width in
						// density-independent units. A 1080-pixel map at 3.0 gives 360, and the
						// zoom is chosen so that many units span the desired extent at the first
						// primary coordinate's latitude.
						float scaledDensity = displayMetrics.scaledDensity;
						float pixelsWide = mapWidth / scaledDensity;
						List<LatLng> referenceCoordinates = eventMapFeature.getPrimaryCoordinates();
						double averageLatitude = referenceCoordinates.get(0).latitude;
						float zoomLevel = (float) GeoUtils.getZoomForMetersWide(mapWidthExtent, pixelsWide, averageLatitude);
						CameraUpdate cameraUpdate;
						// A point feature is centered on the southwest corner of its bounds at the
						// computed zoom. Null bounds are thrown as IllegalStateException so the
						// catch below retries.
						if (eventMapFeature.isPointGeometry()){
							LatLngBounds latLngBounds = eventMapFeature.getBounds();
							if (latLngBounds != null) {
								cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngBounds.southwest, zoomLevel);
							} else {

								throw new IllegalStateException("Trying to render an event map feature with null bounds");
							}

						}
						else{
							// Other geometries fit their bounds inside the map with padding of one
							// eighth of the width: a 1080-pixel map gets 135 pixels of padding.
							cameraUpdate = CameraUpdateFactory.newLatLngBounds(
									eventMapFeature.getBounds(), mapWidth, mapHeight, mapWidth / 8);
						}
						googleMap.moveCamera(cameraUpdate);

						// If fitting the bounds zoomed in closer than the computed level, the
						// camera zooms back out to it. A short feature therefore never appears
						// closer in than the configured width.
						if (googleMap.getCameraPosition().zoom > zoomLevel){
							//Note: hard zoom out to config recommended zoom level
							cameraUpdate = CameraUpdateFactory.zoomTo( zoomLevel );
							googleMap.moveCamera(cameraUpdate);
						}

						// Passing true lets the detour step re-fit the camera around all detour
						// lines.
						updateMap(true);

					} catch (NullPointerException nullPointerException) {
						CrcLogger.LOG_ERROR(PresentationEventAlbumItemFragment.LOG_TAG,
								"Event(" + m_presentationEventItem.getPresentationId() +
										")" + "Error configuring event album item fragment with Null Pointer Exception\n" + nullPointerException);
						configureAfterDelay();
					} catch (IllegalStateException illegalStateException) {
						CrcLogger.LOG_ERROR(PresentationEventAlbumItemFragment.LOG_TAG,
								"Event(" + m_presentationEventItem.getPresentationId() +
										")" + "Error configuring event album item fragment with Illegal State Exception\n" + illegalStateException);
						configureAfterDelay();
					} catch (IllegalArgumentException illegalArgumentException){
						CrcLogger.LOG_ERROR(PresentationEventAlbumItemFragment.LOG_TAG,
								"Event(" + m_presentationEventItem.getPresentationId() +
										")" + "Error configuring event album item fragment with Illegal Argument Exception\n" + illegalArgumentException);
						configureAfterDelay();
					}
				}
			});
		}
	}

	/**
	 * Wipes the map, then draws the primary geometry by type. Points always get markers; lines and
	 * polygons get a marker only when the feature has a non-empty icon name. Detours and auxiliary
	 * markers follow. The visible region read before drawing limits which coordinates get markers.
	 * Any of the three caught exceptions schedules a delayed retry with the same resize flag.
	 */
	private void updateMap(final boolean shouldResizeBounds) {

		if (m_mapFragment != null && m_presentationEventItem.getPrimaryEventReport().getEventMapFeature() != null) {
			m_mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					CrcLogger.LOG_INFO(PresentationEventAlbumItemFragment.LOG_TAG,"Event (" + m_presentationEventItem.getPresentationId()
							+ ") Attempting to update the map");

					try {
						// clear() removes every marker and shape, including camera markers, which
						// addAuxiliaryInformationToMap puts back. The detour arrow list is emptied
						// so it holds only arrows from this pass.
						googleMap.clear();
						clearExistingDetourArrows();
						Projection projection = googleMap.getProjection();
						LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
						switch (m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().getGeometryType())
						{
							case POINT:
							case MULTI_POINT:
								addPrimaryEventMarkerToMap(bounds);
								break;
							case LINE_STRING:
							case MULTI_LINE_STRING:
								addPolylinesToMap();
								String cameraIcon = EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_presentationEventItem.getPrimaryEventReport().getEventMapFeature());
								if (cameraIcon != null && cameraIcon.length() > 0) {
									addPrimaryEventMarkerToMap(bounds);
								}
								break;
							case POLYGON:
							case MULTI_POLYGON:
								addPolygonsToMap();
								String presentationImageName = EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_presentationEventItem.getPrimaryEventReport().getEventMapFeature());
								if (presentationImageName != null && presentationImageName.length() > 0) {
									addPrimaryEventMarkerToMap(bounds);
								}
								break;
						}
						addDetourLinesToMap(shouldResizeBounds, projection);
						addAuxiliaryInformationToMap(googleMap);

					} catch (NullPointerException nullPointerException) {
						CrcLogger.LOG_ERROR(PresentationEventAlbumItemFragment.LOG_TAG,
								"Event(" + m_presentationEventItem.getPresentationId() +
										")" + "Error updating event album item fragment with Null Pointer Exception\n" + nullPointerException);
						updateAfterDelay(shouldResizeBounds);
					} catch (IllegalStateException illegalStateException) {
						CrcLogger.LOG_ERROR(PresentationEventAlbumItemFragment.LOG_TAG,
								"Event(" + m_presentationEventItem.getPresentationId() +
										")" + "Error updating event album item fragment with Illegal State Exception\n" + illegalStateException);
						updateAfterDelay(shouldResizeBounds);
					} catch (IllegalArgumentException illegalArgumentException){
						CrcLogger.LOG_ERROR(PresentationEventAlbumItemFragment.LOG_TAG,
								"Event(" + m_presentationEventItem.getPresentationId() +
										")" + "Error updating event album item fragment with Illegal Argument Exception\n" + illegalArgumentException);
						updateAfterDelay(shouldResizeBounds);
					}
				}
			});
		}
		else
		{
			CrcLogger.LOG_ERROR(PresentationEventAlbumItemFragment.LOG_TAG,"Map is not ready to be updated!");
		}
	}

	private void updateAfterDelay(final boolean shouldResizeBounds){
		if (++m_numberOfUpdatesAttempted < MAX_UPDATE_AFTER_DELAY_RETRIES) {
			Runnable updateMapTask = new Runnable() {
				@Override
				public void run() {
					updateMap(shouldResizeBounds);
				}
			};
			// A Handler created without a looper binds to the calling thread's looper; calls here
			// come from map callbacks on the UI thread.
			Handler handler = new Handler();
			handler.postDelayed(updateMapTask, 100);
		}
	}

	/**
	 * Places a marker at each primary coordinate inside the visible bounds, or at every primary
	 * coordinate when none is on screen. Markers are created hidden and handed, wrapped, to an
	 * icon task on the thread pool. The z-index is the base plus 10 minus the priority, so
	 * priority 1 gets base+9 and sits above priority 3 at base+7.
	 */
	private void addPrimaryEventMarkerToMap(final LatLngBounds mapBounds) {
		m_mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {

				List<LatLng> eventMarkerCoordinates = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().primaryCoordinatesUsingBounds(mapBounds);

				if (eventMarkerCoordinates.size() == 0) {
					// there is no geometry on screen.  draw at from the feed
					CrcLogger.LOG_WARNING(PresentationEventAlbumItemFragment.LOG_TAG, "Event map feature not visible on the map. Using all coordinates to place marker.");
					eventMarkerCoordinates = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().getPrimaryCoordinates();
				}

				String cameraIcon = EventMapFeatureViewHelper.getIconNameForEventMapFeature(m_presentationEventItem.getPrimaryEventReport().getEventMapFeature());
				for (LatLng coordinate : eventMarkerCoordinates) {
					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.anchor(0.5f, 0.5f);
					markerOptions.position(coordinate);
					markerOptions.visible(false);
					markerOptions.zIndex(getResources().getInteger(R.integer.event_map_feature_base_z_index) +
							(10 - m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().getPriority()));
					GoogleMapsMarkerWrapper markerWrapper = new GoogleMapsMarkerWrapper(markerOptions, true, googleMap);
					new GetMarkerIconImageAsyncTask(getActivity(), markerWrapper).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cameraIcon);
				}
			}});
	}


	/**
	 * Called when a marker is clicked on to get the marker context
	 * @param marker - marker clicked by user
	 * @return boolean if handling the marker click
	 */
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		boolean didHandleClick = onCameraMarkerClick(marker);
		if (!didHandleClick)
		{
			didHandleClick = onSnowplowMarkerClick(marker);
		}
		if (!didHandleClick)
		{
			didHandleClick = onRwisMarkerClick(marker);
		}

		return didHandleClick;
	}

	/**
	 * Handles the click only when the manager knows the marker's id and the event's cameras
	 * contain it. An id that the manager knows but the collection lacks is logged, and the click
	 * is left unhandled.
	 */
	private boolean onCameraMarkerClick(Marker marker)
	{
		if (m_cameraMarkerManager !=null && m_presentationEventItem.getCameras() != null)
		{
			String cameraId = (String)m_cameraMarkerManager.getIdForOverlay(marker);

			if (cameraId != null)
			{
				Camera camera = (Camera) m_presentationEventItem.getCameras().findItemById(cameraId);

				if (camera != null)
				{
					showCameraAlbumWithItem(camera);

					return true;
				}
				else
				{
					CrcLogger.LOG_ERROR(PresentationEventAlbumItemFragment.LOG_TAG, "There should be a camera with id " + cameraId + " but it was not found in the collection");
				}
			}
		}

		return false;
	}

	private boolean onSnowplowMarkerClick(Marker marker)
	{

		if (m_plowCameraMarkerManager !=null && m_presentationEventItem.getSnowplows() != null)
		{
			String primaryId = (String)m_plowCameraMarkerManager.getIdForOverlay(marker);

			if (primaryId != null)
			{
				Snowplow snowplow = (Snowplow) m_presentationEventItem.getSnowplows().findItemById(primaryId);

				if (snowplow != null)
				{
					showSnowplowAlbumWithItem(snowplow);

					return true;
				}
				else
				{
					CrcLogger.LOG_ERROR(PresentationEventAlbumItemFragment.LOG_TAG, "There should be a snowplow with id " + primaryId + " but it was not found in the collection");
				}
			}
		}

		return false;
	}

	/**
	 * RWIS ids are Integers. A match opens RwisAlbumActivity with a one-station collection passed
	 * through SharedDataWrapper and the station id as the selected id.
	 */
	private boolean onRwisMarkerClick(Marker marker)
	{
		if (m_rwisMarkerManager != null && m_presentationEventItem.getStationReports() != null)
		{
			Integer stationId = (Integer) m_rwisMarkerManager.getIdForOverlay(marker);

			if (stationId != null)
			{
				StationReport station = m_presentationEventItem.getStationReports().findItemById(stationId);

				if (station != null)
				{
					RwisCollection rwisCollection = new RwisCollection();
					List<StationReport> singularItemList = new ArrayList<StationReport>(1);
					singularItemList.add(station);

					rwisCollection.setAllModels(singularItemList);

					SharedDataWrapper.getInstance().setData(rwisCollection, RwisAlbumActivity.class.getName());

					FragmentActivity activity = getActivity();

					Intent intent = new Intent(activity, RwisAlbumActivity.class);

					intent.putExtra("selectedId", station.getStationId());

					startActivityForResult(intent, 11);

					return true;
				}
				else
				{
					CrcLogger.LOG_ERROR(PresentationEventAlbumItemFragment.LOG_TAG, "There should be a RWIS Station with id " + stationId + " but it was not found in the collection");
				}
			}
		}

		return false;
	}

	/**
	 * Draws one polyline per path of the feature. Width is scaled by scaledDensity, and the
	 * z-index uses the same base-plus-(10 minus priority) rule as the markers. Each polyline is
	 * added in its own getMapAsync callback, with its options captured as final.
	 */
	private void addPolylinesToMap() {
		EventMapFeature eventMapFeature = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature();

		if (eventMapFeature != null && m_mapFragment != null) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			float scaledDensity = displayMetrics.scaledDensity;

			List<List<LatLng>> paths = eventMapFeature.getPath();
			for (List<LatLng> path : paths) {
				final PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.addAll(path);
				polylineOptions.color(eventMapFeature.getLineColor());
				polylineOptions.width(eventMapFeature.getLineWidth() * scaledDensity);
				polylineOptions.zIndex(getResources().getInteger(R.integer.event_map_feature_base_z_index) +
						(10 - eventMapFeature.getPriority()));

				m_mapFragment.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {
						googleMap.addPolyline(polylineOptions);
					}

				});
			}
		}
		else {
			CrcLogger.LOG_WARNING(PresentationEventAlbumItemFragment.LOG_TAG,
					"Event map feature and/or map fragment is unexpectedly null.");
		}
	}

	/**
	 * Draws one polygon per path with the feature's fill color, line color and scaled stroke
	 * width. Unlike the polylines, polygons get no explicit z-index.
	 */
	private void addPolygonsToMap() {
		final EventMapFeature eventMapFeature = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature();

		if (eventMapFeature != null && m_mapFragment != null) {
			m_mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
					float scaledDensity = displayMetrics.scaledDensity;

					List<List<LatLng>> allPaths = eventMapFeature.getPath();
					// Each list of latitude longitude coordinates represent a different polygon that makes up a MultiPolygon geometry
					for (List<LatLng> path : allPaths) {
						PolygonOptions polygonOptions = new PolygonOptions();
						polygonOptions.addAll(path);
						polygonOptions.fillColor(eventMapFeature.getFillColor());
						polygonOptions.strokeWidth(eventMapFeature.getLineWidth() * scaledDensity);
						polygonOptions.strokeColor(eventMapFeature.getLineColor());

						googleMap.addPolygon(polygonOptions);
					}
				}
			});
		}
		else {
			CrcLogger.LOG_WARNING(PresentationEventAlbumItemFragment.LOG_TAG,
					"Event map feature and/or map fragment is unexpectedly null.");
		}
	}

	/**
	 * Draws every detour as a polyline in the detour color and adds arrows where the detour is
	 * long enough on screen. When shouldResizeBounds is set and the view has a non-zero size, it
	 * moves the camera to fit all detour coordinates with one eighth of the width as padding. The
	 * projection passed in was captured before this pass began.
	 */
	private void addDetourLinesToMap(final boolean shouldResizeBounds, final Projection projection) {
		final List<DetourInfo> detours = m_presentationEventItem.getPrimaryEventReport().getEventMapFeature().getDetours();

		if (detours != null && detours.size() != 0) {
			m_mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					// New LatLngBounds object for capturing polyline bounds, in
					// case we need to recenter the map
					LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();

					for (DetourInfo detour : detours) {
						PolylineOptions polylineOptions = new PolylineOptions();

						DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
						float scaledDensity = displayMetrics.scaledDensity;

						//get all the coordinates for this detour
						List<LatLng> allCoordinates = detour.getCoordinates();
						//use the list of the coordinates to add the points to the polyline
						polylineOptions.addAll(detour.getCoordinates());
						polylineOptions.color(ContextCompat.getColor(getActivity(), R.color.detour_polyline));
						polylineOptions.width(scaledDensity * DETOUR_POLYLINE_WIDTH);
						// The maximum z-index keeps detours above the event's own polylines and
						// polygons.
						polylineOptions.zIndex(Float.MAX_VALUE);

						googleMap.addPolyline(polylineOptions);
						// Coordinates are collected only when the bounds will be used, so a redraw
						// started by camera idle leaves the user's view alone.
						if (shouldResizeBounds) {
							for (LatLng coordinate : allCoordinates) {
								latLngBoundsBuilder.include(coordinate);
							}
						}

						if(shouldArrowsBeDrawnForDetour(googleMap, detour, projection))
						{
							drawArrowsOnDetour(detour, googleMap);
						}
						else
						{
							CrcLogger.LOG_INFO(PresentationEventAlbumItemFragment.LOG_TAG, "Arrows will not be drawn at this zoom level");
						}
					}

					if (shouldResizeBounds){
						// Adjust map alignment to include all detour lines
						if (getView() != null) {
							View mapContainer = getView().findViewById(R.id.mapview_container);
							int mapWidth = mapContainer.getWidth();
							int mapHeight = mapContainer.getHeight();
							int mapPadding = mapWidth / 8;

							CrcLogger.LOG_INFO(PresentationEventAlbumItemFragment.LOG_TAG,"Map width is " + mapWidth + " height is " + mapHeight);

							if (mapWidth > 0 && mapHeight > 0) {
								googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(),
										mapWidth, mapHeight, mapPadding));
							}
						}
					}
				}

			});

		}

		else {
			CrcLogger.LOG_INFO(PresentationEventAlbumItemFragment.LOG_TAG, "No detours for this event map feature");
		}
	}



	/**
	 * When gms notifies us that the user has changed the map location,
	 * re-fetch the event map feature
	 */
	@Override
	public void onCameraIdle() {
		CrcLogger.LOG_INFO(LOG_TAG, "User changed map position.");
		m_fetchShouldConfigureMap = false;  // Do not reset the map center - the user has set it.
		fetchEventMapFeature();
	}



	/**
	 * Created on the first arrow drawn, it holds every arrow polyline so clearExistingDetourArrows
	 * can remove them before the next redraw.
	 */
	private ArrayList<Polyline> m_arrowPolylinesOnDetourSet;

	private void clearExistingDetourArrows() {
		if (m_arrowPolylinesOnDetourSet != null) {
			for (Polyline polyline : m_arrowPolylinesOnDetourSet) {
				polyline.remove();
			}
			m_arrowPolylinesOnDetourSet.clear();
		}
	}

	/**
	 * This method returns the arrow size to draw on detours. The size is currently
	 * fixed and does not depend on the zoom level.
	 *
	 * @param zoomLevel current zoom level of the map
	 * @return arrow size in screen units
	 */
	private float calculateDesiredArrowSize(float zoomLevel)
	{
		CrcLogger.LOG_INFO(LOG_TAG, "Arrow Size = " + DEFAULT_ARROW_SIZE);
		return DEFAULT_ARROW_SIZE;
	}

	/**
	 * This routine calculates the size of the detour on the visible screen coordinate space.
	 * @param coordinates - lat lon coordinates that define the polyline of interest
	 * @param projection - current projection of map in view
	 * @return - size of detour as it is on screen.
	 */
	private float calculateDetourLengthInScreenCoordinates(List<LatLng> coordinates, Projection projection)
	{
		float detourLength = 0;

		for (int index = 0, actualSize= coordinates.size() - 1; index < actualSize; ++index) {
			LatLng lastCoordinate = coordinates.get(index);
			LatLng nextCoordinate = coordinates.get(index + 1);

			Point lastPoint = projection.toScreenLocation(lastCoordinate);
			Point nextPoint = projection.toScreenLocation(nextCoordinate);
			float deltaX = nextPoint.x - lastPoint.x;
			float deltaY = nextPoint.y - lastPoint.y;
			detourLength += (float) Math.sqrt( deltaX * deltaX + deltaY * deltaY );
		}
		CrcLogger.LOG_INFO(LOG_TAG, "Total Detour Length in screen coordinates = " + detourLength);
		return detourLength;
	}

	/**
	 * This method determines whether arrows should be drawn on a specific detour
	 * @param detour - detour of interest for determining whether to display arrows.
	 * @param projection - current projection of map in view
	 * @return - true - draw arrows
	 */
	private boolean shouldArrowsBeDrawnForDetour(GoogleMap googleMap, DetourInfo detour, Projection projection)
	{
		float detourLength = calculateDetourLengthInScreenCoordinates(detour.getCoordinates(), projection);
		float currentZoomLevel = googleMap.getCameraPosition().zoom;
		float desiredArrowSize = calculateDesiredArrowSize(currentZoomLevel);

		boolean shouldDraw = false;
		if ( desiredArrowSize <= (detourLength * MAX_PERCENTAGE_OF_ARROW_SIZE_VERSUS_DETOUR_SIZE))
		{
			shouldDraw = true;
		}
		CrcLogger.LOG_INFO(LOG_TAG, "At zoom level = " + currentZoomLevel + " shouldDraw arrows = " + shouldDraw);
		return shouldDraw;
	}

	/**
	 * The three spacing values and the intersection flag are passed in this order to
	 * GeometryHelper.getDirectionPoints when arrow positions are chosen.
	 */
	private static final float MINIMUM_DISTANCE_BETWEEN_NEIGHBORING_ARROWS = 20f;
	private static final float MINIMUM_DISTANCE_FROM_DETOUR_START_TO_FIRST_ARROW = 20f;
	private static final float MINIMUM_DISTANCE_FROM_DETOUR_END_TO_LAST_ARROW = 80f;
	private static final boolean MASK_ARROWS_ON_INTERSECTION = true;

	/**
	 * This routine draws a bunch of arrows on a detour
	 * @param detourInfo - this is the detour of interest.
	 * @param googleMap - this is the map that the detour is on.
	 */
	private void drawArrowsOnDetour(DetourInfo detourInfo, GoogleMap googleMap) {
		ArrayList<InterpolatedPoint> arrowHeadCenterPoints;
		arrowHeadCenterPoints = GeometryHelper.getDirectionPoints(	detourInfo.getCoordinates(),
				googleMap, MINIMUM_DISTANCE_BETWEEN_NEIGHBORING_ARROWS,
				MINIMUM_DISTANCE_FROM_DETOUR_START_TO_FIRST_ARROW,
				MINIMUM_DISTANCE_FROM_DETOUR_END_TO_LAST_ARROW,
				MASK_ARROWS_ON_INTERSECTION);

		boolean hasCreatedArrowsForFirstLaneDisplayLink = false;
		for (int index = 0 , actualSize = arrowHeadCenterPoints.size(); index < actualSize ; ++index)
		{
			List<Polyline> arrowHeadEdgeLines = ArrowHead.buildOpenArrowWithPoint( arrowHeadCenterPoints.get(index), googleMap, hasCreatedArrowsForFirstLaneDisplayLink,getActivity());

			if (detourInfo.getIsOneWay() == false)
			{
				hasCreatedArrowsForFirstLaneDisplayLink = !hasCreatedArrowsForFirstLaneDisplayLink;
			}

			if (null == m_arrowPolylinesOnDetourSet)
			{
				m_arrowPolylinesOnDetourSet = new ArrayList<Polyline>();
			}
			m_arrowPolylinesOnDetourSet.addAll(arrowHeadEdgeLines);
		}
	}

	/**
	 * Replaces any earlier tree with a new one for this event and listens for it, so
	 * onFetchableUpdate can match it by identity and reveal the feedback button.
	 */
	private void fetchFeedbackTree() {
		m_feedbackTree = new FeedbackTree(m_presentationEventItem.getPresentationId());

		m_feedbackTree.addListener(this);

		m_feedbackTree.fetch(getActivity());
	}

	/**
	 * Replaces the summary with a new fetch. Runs after each page load and after a feedback
	 * submission.
	 */
	private void fetchFeedbackSummary() {
		m_feedbackSummary = new FeedbackSummary(m_presentationEventItem.getPresentationId());

		m_feedbackSummary.addListener(this);

		m_feedbackSummary.fetch(getActivity());
	}

	/**
	 * Feedback output waits on both the summary and this config. Whichever finishes fetching
	 * second, through onFetchableUpdate or this setter, triggers the render.
	 */
	public void setFeedbackSummaryFormatsConfig(FeedbackSummaryFormatsConfig feedbackSummaryFormatsConfig) {
		m_feedbackSummaryFormatsConfig = feedbackSummaryFormatsConfig;
		renderFeedbackSummary();
	}

	/**
	 * Returns early, keeping the summary, until both the summary and the formats config are
	 * fetched. When the count is positive it calls the page's renderFeedbackSummary with the two
	 * JSON strings and a file URL for the count icon. The summary is released even when the count
	 * is 0, so later config changes render nothing until the next fetch.
	 */
	private void renderFeedbackSummary() {
		if (m_feedbackSummary == null || !m_feedbackSummary.isFetched() ||
				m_feedbackSummaryFormatsConfig == null || !m_feedbackSummaryFormatsConfig.isFetched()) {
			return;
		}

		int count = m_feedbackSummary.getCount();

		if (count > 0) {
			String pathForIcon = FeedbackAggregateCountView.pathForIconWithInteger(getActivity(), count);

			String javaScriptCall = "javascript:renderFeedbackSummary("+
					m_feedbackSummary.getJSONStringRepresentation() + "," +
					m_feedbackSummaryFormatsConfig.getJSONStringRepresentation() + "," +
					"\"file://" + pathForIcon + "\")";

			m_webView.loadUrl(javaScriptCall);
		}

		// We've used the summary - release the reference
		m_feedbackSummary = null;
	}

	private class PresentationEventAlbumItemWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// When the fragment is not attached, it returns false and lets the WebView load the
			// URL itself.
			if (isAdded()) {
				Uri uri = Uri.parse(url);

				// Any scheme beginning with "http", covering both http and https, opens in an
				// external viewer and returns true so the WebView does not navigate. If no app can
				// handle it, the request is only logged.
				if (uri.getScheme().startsWith("http")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(uri);
						startActivity(intent);
					}
					catch (ActivityNotFoundException e){
						CrcLogger.LOG_WARNING(LOG_TAG, "No activity found to open the url. Ignoring the request");
					}
					return true;
				} else {
					return false;
				}
			}

			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Feedback fetches start after every page load, including each reload from onStart,
			// and only when the host activity exists and feedback is enabled for the app.
			FragmentActivity activity = getActivity();
			if (activity != null && AppModuleConfigurator.isEventFeedbackEnabled(activity)) {
				fetchFeedbackTree();
				fetchFeedbackSummary();
			}

			super.onPageFinished(view, url);

		}

	}
}
