/*
 * Shows one plow location as an album page: a title, an HTML description in a web view, a map
 * centred on the primary snowplow with nearby camera, plow and event markers, and a horizontal
 * filmstrip of their images. newInstance stores the item in the arguments, onCreate reads it back,
 * onCreateView builds the views and onStart loads the HTML. configureMap waits for the map,
 * centres it, adds the primary marker and then the auxiliary markers, filling two index-aligned
 * lists that the filmstrip adapter reads. A tap on a filmstrip image or on a marker hands a
 * one-item collection to SharedDataWrapper and opens an album activity. onHideInAlbum and
 * onDestroy empty the lists and remove the overlays.
 */
package crc.carsapp.modules.snowplows.album;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import crc.apikit.CrcLogger;
import crc.apikit.SharedDataWrapper;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.adapters.PresentationItemAlbumAdapter;
import crc.carsapp.fragments.MapAlbumItemFragment;
import crc.carsapp.modules.cameras.CameraMarkerManager;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.eventReports.EventMapFeatureOverlayManager;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.imageWithLocation.collections.ImageWithLocationCollection;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocation;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;
import crc.carsapp.modules.rwis.RwisAlbumActivity;
import crc.carsapp.modules.rwis.RwisMarkerManager;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.rwis.models.StationReport;
import crc.carsapp.modules.snowplows.PlowCameraMarkerManager;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.PlowLocationPresentationItem;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.ConsumeScrollRecyclerView;
import crc.carsapp.util.EventReportViewHelper;
import crc.carsapp.util.GoogleMapsMarkerWrapper;
import crc.carsapp.util.MapWindowAdapter;
import crc.carsapp.util.RecyclerViewItemDecorator;
import crc.carsapp.util.tasks.GetMarkerIconImageAsyncTask;
import crc.carsapp.util.tasks.GetPresentationAlbumItemHeaderIconAsyncTask;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Album page for a single plow location. It listens for map idle and marker clicks and for taps on
 * filmstrip images.
 */
public class PlowLocationPresentationAlbumItemFragment extends MapAlbumItemFragment implements GoogleMap.OnCameraIdleListener, PresentationItemAlbumAdapter.MyViewHolderClickListener, GoogleMap.OnMarkerClickListener {

	//region Private Fields

	private static final String LOG_TAG = "PlowLocationPresentationAlbumItemFragment";

	/**
	 * When this name appears in the configured extra layers for this album, canShowTraffic turns
	 * the map's traffic layer off.
	 */
	private static final String WINTER_DRIVING_LAYER = "winterDriving";

	/**
	 * Key for the presentation item in the arguments bundle; newInstance writes it and onCreate
	 * reads it back.
	 */
	private static final String PLOW_LOCATION_PRESENTATION_EVENT_KEY = "presentationItem";

	//endregion

	//region Private Members

	private PlowLocationPresentationItem m_presentationItem;

	/**
	 * Receives the HTML from htmlDescription in onStart and is made visible once the map is ready.
	 */
	private WebView m_webView;

	/**
	 * Created lazily by getCameraMarkerManager. It stays null until the map is configured, so the
	 * click handlers and clearUnusedMemory check it first.
	 */
	private CameraMarkerManager m_cameraMarkerManager;

	/**
	 * Created lazily by getSnowplowMarkerManager; null until the map is configured.
	 */
	private PlowCameraMarkerManager m_plowCameraMarkerManager;

	/**
	 * Created lazily by getRwisMarkerManager. It is null until then, which onRwisMarkerClick and
	 * clearUnusedMemory both check.
	 */
	private RwisMarkerManager m_rwisMarkerManager;

	/**
	 * Created lazily by getEventMapFeatureMarkerManager; null until the map is configured.
	 */
	private EventMapFeatureOverlayManager m_eventMapFeatureMarkerManager;

	private ConsumeScrollRecyclerView m_recyclerView;

	/**
	 * Images shown in the filmstrip. Entry i always pairs with entry i of m_parentOfImageList,
	 * because fetchImageData adds to both lists together.
	 */
	private List<ImageWithLocationView> m_imageList;

	/**
	 * Models that own each filmstrip image, used by onImageClick to turn a tapped position into an
	 * id.
	 */
	private List<ImageWithLocation> m_parentOfImageList;

	/**
	 * Built in onCreateView over the two lists above. It keeps reading those same list objects, so
	 * the lists are cleared rather than replaced.
	 */
	private PresentationItemAlbumAdapter m_presentationItemAlbumAdapter;

	//endregion

	//region Factory

	public static PlowLocationPresentationAlbumItemFragment newInstance(PlowLocationPresentationItem presentationItem) {
		// setRetainInstance keeps this instance across configuration changes, including the lazily
		// built marker managers.
		PlowLocationPresentationAlbumItemFragment result = new PlowLocationPresentationAlbumItemFragment();
		result.setRetainInstance(true);

		Bundle arguments = new Bundle(1);
		arguments.putParcelable(PLOW_LOCATION_PRESENTATION_EVENT_KEY, presentationItem);
		result.setArguments(arguments);

		return result;
	}

	//endregion

	//region Constructor

	public PlowLocationPresentationAlbumItemFragment() {
		// Both lists are created here, before onCreateView hands them to the adapter, so that
		// clearUnusedMemory can clear them even if no images were ever fetched.
		m_imageList = new ArrayList<>();
		m_parentOfImageList = new ArrayList<>();
	}

	//endregion

	//region MarkerManager Getters

	private CameraMarkerManager getCameraMarkerManager(GoogleMap map)
	{
		// Only the first call builds the manager, and it keeps the map passed then. Later calls
		// ignore their map argument.
		if (m_cameraMarkerManager == null)
		{
			CameraCollection collection = m_presentationItem.getCameras();
			m_cameraMarkerManager = new CameraMarkerManager(getActivity(), map, collection, false);
		}

		return m_cameraMarkerManager;
	}

	private PlowCameraMarkerManager getSnowplowMarkerManager(GoogleMap map)
	{
		if (m_plowCameraMarkerManager == null)
		{
			SnowplowCollection collection = m_presentationItem.getSnowplows();
			m_plowCameraMarkerManager = new PlowCameraMarkerManager(getActivity(), map, collection);
		}

		return m_plowCameraMarkerManager;
	}

	private RwisMarkerManager getRwisMarkerManager(GoogleMap map)
	{
		if (m_rwisMarkerManager == null)
		{
			RwisCollection collection = m_presentationItem.getStationReports();
			m_rwisMarkerManager = new RwisMarkerManager(getActivity(), map, collection);
		}

		return m_rwisMarkerManager;
	}

	private EventMapFeatureOverlayManager getEventMapFeatureMarkerManager(GoogleMap map)
	{
		if (m_eventMapFeatureMarkerManager == null)
		{
			AuxiliaryEventMapFeatureCollection collection = m_presentationItem.getNearbyEventMapFeatures();
			// A missing nearby-feature collection is replaced by an empty one, so the overlay
			// manager is always given a collection.
			if (collection == null)
			{
				collection = new AuxiliaryEventMapFeatureCollection();
			}

			m_eventMapFeatureMarkerManager = new EventMapFeatureOverlayManager(getActivity(),map,collection);
		}

		return m_eventMapFeatureMarkerManager;
	}

	//endregion

	//region Fragment Lifecycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		PlowLocationPresentationItem presentationItem = arguments.getParcelable(PLOW_LOCATION_PRESENTATION_EVENT_KEY);

		// With no parcelable in the arguments, a placeholder item is built around a new Snowplow
		// with a count of 0, so later code still has an item to read.
		m_presentationItem = presentationItem != null ? presentationItem : new PlowLocationPresentationItem(new Snowplow(),0,null,null,null,null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.presentation_event_album_item, container, false );

		TextView title = (TextView) view.findViewById(R.id.album_view_title);
		title.setText(titleForReport(m_presentationItem));

		View mapContainer = view.findViewById(R.id.mapview_container);
		// The map container stays hidden until onMapReady makes it visible.
		mapContainer.setVisibility(View.INVISIBLE);

		m_webView = (WebView)view.findViewById(R.id.album_webview);
		// JavaScript is enabled, and link taps go through
		// PlowLocationPresentationAlbumItemWebViewClient.
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.setWebViewClient(new PlowLocationPresentationAlbumItemWebViewClient());

		// One listener handles both zoom buttons.
		ZoomInOutClickListener clickListener = new ZoomInOutClickListener();
		View mapZoomInButton = view.findViewById(R.id.map_zoom_in_btn);
		mapZoomInButton.setOnClickListener(clickListener);

		View mapZoomOutButton = view.findViewById(R.id.map_zoom_out_btn);
		mapZoomOutButton.setOnClickListener(clickListener);

		String headerIconName = m_presentationItem.getPrimarySnowplow().getLocationIconName();

		// The header icon is loaded on the thread pool, and the task is given this fragment. An
		// empty icon name only logs a warning.
		if (!headerIconName.isEmpty()) {
			new GetPresentationAlbumItemHeaderIconAsyncTask(getActivity(),this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, headerIconName);
		}
		else
		{
			CrcLogger.LOG_WARNING(LOG_TAG,"No icon name configured for the the plow location");
		}

		m_recyclerView = view.findViewById(R.id.recycler_view);

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The display density is passed to the adapter as its scaling factor.
		float scaledDensity = metrics.density;

		m_presentationItemAlbumAdapter = new PresentationItemAlbumAdapter(m_imageList,m_parentOfImageList,this,scaledDensity);
		// A horizontal LinearLayoutManager lays the images out as a scrolling strip.
		LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
		m_recyclerView.setLayoutManager(horizontalLayoutManager);
		m_recyclerView.setItemAnimator(new DefaultItemAnimator());
		m_recyclerView.addItemDecoration(new RecyclerViewItemDecorator(2));
		m_recyclerView.setAdapter(m_presentationItemAlbumAdapter);

		// Visibility here comes from hasImages, but the lists stay empty until
		// addAuxiliaryInformationToMap fills them.
		showHideFilmStrip();
		return view;
	}

	private void showHideFilmStrip() {
		if (m_presentationItem.hasImages()){
			m_recyclerView.setVisibility(View.VISIBLE);
		}
		else
		{
			m_recyclerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the title from the primary snowplow. For route "US 6" and material "Salt" it gives
	 * "US 6: Plow Truck: Applying Salt material", and "none" in any case gives "US 6: Plow Truck:
	 * Applying no material".
	 */
	public String titleForReport(PlowLocationPresentationItem item) {
		String route = item.getPrimarySnowplow().getRouteDesignator();
		String material = item.getPrimarySnowplow().getActiveMaterial();

		String result = route + ": " + "Plow Truck: Applying " + (material.equalsIgnoreCase("none") ? "no material" : material + " material");

		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebuilt on each onStart. The asset base URL lets relative references in the page resolve
		// to the app's bundled assets.
		m_webView.loadDataWithBaseURL("file:///android_asset/", htmlDescription(), "text/html", "UTF-8", null);
	}

	/**
	 * Builds the description page: location and material text, the total count of active plows,
	 * and the last-update time. The location description and material are HTML-encoded; a null
	 * location description becomes the text "null" through String.valueOf.
	 */
	private String htmlDescription() {
		Snowplow snowplow = m_presentationItem.getPrimarySnowplow();

		String contentFormat = "<!DOCTYPE html><html>" +
				"<head>" +
				"<meta http-equiv=\"Content-type\" content=\"text/html; charset=utf-8\">" +
				"<meta name=\"viewport\" content=\"initial-scale=1.0\"/>" +
				"<style type=\"text/css\"> " +
				"* {font-family: \"HelveticaNeue\";font-size: 15px;}" +
				"html,body { -webkit-text-size-adjust: none; /* Never autoresize text */}" +
				"p { margin-top : 0; } h1,h2 { font-size:15px;} p { font-size:15px;} ol { margin-left:0; } </style></head>" +
				"<body>";
		StringBuilder builder = new StringBuilder(contentFormat);
		builder.append("<p>").append(TextUtils.htmlEncode(String.valueOf(snowplow.getLocationDescription()))).append(". ");
		// "none", in any case, gives "is not applying material."; any other value is encoded into
		// "is applying X material."
		builder.append("A Plow truck").append(" ").append(snowplow.getActiveMaterial().equalsIgnoreCase("none") ? "is not applying material." : "is applying " + TextUtils.htmlEncode(snowplow.getActiveMaterial()) + " material.");
		builder.append("</p>");

		builder.append("<p>").append("Total Active Plow Trucks: ").append(m_presentationItem.getTotalPlowLocationInstances()).append(".").append("</p>");

		builder.append("<p>").append(" Last updated ");

		String timezone = snowplow.getTimezone();

		// A snowplow without its own timezone uses the app's default timezone from the string
		// resources.
		if (timezone == null) {
			timezone = getActivity().getString(R.string.events_origintimezone);
		}

		builder.append(EventReportViewHelper.getStringForDate(snowplow.getTimestamp(),timezone,false,true)).append(".").append("</p>");
		builder.append("</body></html>");

		return builder.toString();
	}

	@Override
	public void onHideInAlbum() {
		// Overlays and image lists are released whenever the page is hidden in the album, and not
		// only when it is destroyed.
		clearUnusedMemory();
		super.onHideInAlbum();
	}

	@Override
	public void onDestroy() {
		// Runs while the lists are still non-null, because clearUnusedMemory clears them. The
		// lists are set to null only after this call.
		clearUnusedMemory();

		m_cameraMarkerManager = null;
		m_plowCameraMarkerManager = null;
		m_rwisMarkerManager = null;
		m_eventMapFeatureMarkerManager = null;
		m_imageList= null;
		m_parentOfImageList= null;

		super.onDestroy();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Detaches the adapter so the recycler view no longer holds it once the view is gone.
		m_recyclerView.setAdapter(null);
	}

	private void clearUnusedMemory(){
        // Dropping the map fragment reference makes configureMap do nothing until the reference is
        // set again.
        m_mapFragment = null;
		m_imageList.clear();
		m_parentOfImageList.clear();
		// Tells the adapter the lists are now empty so the filmstrip draws nothing.
		m_presentationItemAlbumAdapter.notifyDataSetChanged();

		if (m_cameraMarkerManager != null)
		{
			m_cameraMarkerManager.removeAllOverlays();
			m_cameraMarkerManager.clearMap();
		}

		if (m_plowCameraMarkerManager != null)
		{
			m_plowCameraMarkerManager.removeAllOverlays();
			m_plowCameraMarkerManager.clearMap();
		}

		if (m_eventMapFeatureMarkerManager != null)
		{
			m_eventMapFeatureMarkerManager.removeAllOverlays();
			m_eventMapFeatureMarkerManager.clearMap();
		}

		if (m_rwisMarkerManager != null)
		{
			m_rwisMarkerManager.removeAllOverlays();
		}
	}

	//endregion

	//region MyViewHolderClickListener Implementation

	@Override
	public void onImageClick(int position) {
		// Out-of-range positions are ignored. The index is valid for the parent list because both
		// lists grow together.
		if(position >= 0 && position < m_parentOfImageList.size()){
			String id = m_parentOfImageList.get(position).getId();
			showFullScreenImage(id);
		}
	}

	private void showFullScreenImage(String id) {

		// The id is looked up among cameras first and then among snowplows, so a camera wins if
		// both share an id. Neither match only logs an error.
		Camera camera = null;
		if(m_presentationItem.getCameras() != null) {
			camera = (Camera) m_presentationItem.getCameras().findItemById(id);
		}

		if (camera != null){
			showCameraAlbumWithItem(camera);
		}else{
			Snowplow snowplow = null;

			if (m_presentationItem.getSnowplows() != null)
			{
				snowplow = (Snowplow) m_presentationItem.getSnowplows().findItemById(id);
			}

			if(snowplow != null) {
				showSnowplowAlbumWithItem(snowplow);
			}else{
				CrcLogger.LOG_ERROR(LOG_TAG, "No camera or snowplow with id of " + id + " found!");
			}
		}
	}

	/**
	 * Wraps the single camera in a collection stored in SharedDataWrapper under the album
	 * activity's class name. The camera's id goes in "selectedId", and the activity is started
	 * with request code 17.
	 */
	private void showCameraAlbumWithItem(Camera camera) {

		ImageWithLocationCollection collection = new ImageWithLocationCollection();

		CameraCollection cameraCollection = new CameraCollection();
		List<Camera> cameraList = new ArrayList<>(1);
		cameraList.add(camera);
		cameraCollection.setAllModels(cameraList);
		collection.addCollection(cameraCollection);

		SharedDataWrapper.getInstance().setData(collection, ImageWithLocationAlbumActivity.class.getName());

		FragmentActivity currentActivity = this.getActivity();
		Intent intent = new Intent(currentActivity, ImageWithLocationAlbumActivity.class);
		intent.putExtra("selectedId", camera.getId());

		startActivityForResult(intent, 17);
	}

	/**
	 * Same hand-off as showCameraAlbumWithItem, but for a single snowplow.
	 */
	private void showSnowplowAlbumWithItem(Snowplow snowplow) {
		ImageWithLocationCollection collection = new ImageWithLocationCollection();

		SnowplowCollection snowplowCollection = new SnowplowCollection();
		List<Snowplow> snowplowList = new ArrayList<>(1);
		snowplowList.add(snowplow);
		snowplowCollection.setAllModels(snowplowList);
		collection.addCollection(snowplowCollection);

		SharedDataWrapper.getInstance().setData(collection, ImageWithLocationAlbumActivity.class.getName());

		FragmentActivity currentActivity = this.getActivity();
		Intent intent = new Intent(currentActivity, ImageWithLocationAlbumActivity.class);
		intent.putExtra("selectedId", snowplow.getId());

		startActivityForResult(intent, 17);
	}

	//endregion

	//region Camera Methods

	private boolean canShowTraffic()
	{
		// Splits the configured layer list on commas and compares the entries exactly. For
		// "radar,winterDriving" the list contains the layer, so traffic is off; an entry with
		// surrounding spaces would not match.
		List<String> layers = Arrays.asList(AppModuleConfigurator.additionalLayersForPlowLocationsAlbum(getActivity()).split(","));
		return !layers.contains(WINTER_DRIVING_LAYER);
	}

	private void addAuxiliaryInformationToMap(GoogleMap map)
	{
		map.setTrafficEnabled(canShowTraffic());
		// Each getter builds its manager on first use with this map, then refreshes it. The RWIS
		// manager is not built here.
		getCameraMarkerManager(map).refresh(getActivity(), map);
		getSnowplowMarkerManager(map).refresh(getActivity(), map);
		getEventMapFeatureMarkerManager(map).refresh(getActivity(), map);

		getCameraMarkerManager(map).setShouldDisplayMarkers(true);
		getSnowplowMarkerManager(map).setShouldDisplayMarkers(true);
		getEventMapFeatureMarkerManager(map).setShouldDisplayMarkers(true);

		// Cameras are added before snowplows, so camera images come first in the filmstrip.
		ImageWithLocationCollection collection = new ImageWithLocationCollection();
		collection.addCollection(m_presentationItem.getCameras());
		collection.addCollection(m_presentationItem.getSnowplows());

		if(!m_presentationItem.hasImages()) {
			m_recyclerView.setVisibility(View.GONE);
		}else{
			m_recyclerView.setVisibility(View.VISIBLE);

			// Each model adds at most one image; fetchImageData skips URLs that are already
			// listed.
			for (ImageWithLocation imageWithLocation : collection.getAllModels()) {
				fetchImageData(imageWithLocation);
			}

			m_presentationItemAlbumAdapter.notifyDataSetChanged();
		}
	}

	private void fetchImageData(ImageWithLocation imageWithLocation) {
		// Age limit, in minutes, used to judge whether an image still counts as current.
		final int snowplowThreshold = AppModuleConfigurator.getSharedInstance().getSnowplowCurrentImageThresholdInMinutes();

		// Prefers the first image within the age limit and falls back to the model's first image
		// otherwise.
		ImageWithLocationView imageWithLocationView = imageWithLocation.getFirstCurrentValidImageWithLocationView(snowplowThreshold);

		if(imageWithLocationView == null) {
			CrcLogger.LOG_WARNING(LOG_TAG, "No valid images. Returning the first one anyway.");
			imageWithLocationView = imageWithLocation.getFirstImageWithLocationView();
		}

		// Duplicates are found by comparing full URLs in a linear scan. For example, if two plows
		// report the same image URL, the second is skipped, and its parent is skipped too so
		// positions stay aligned.
		boolean isDuplicate = false;

		String currentUrl = imageWithLocationView.getFullURL(getContext());

		for (ImageWithLocationView iwlv : m_imageList){
			String comparisonUrl = iwlv.getFullURL(getContext());
			if(currentUrl.equals(comparisonUrl)){
				isDuplicate = true;
				break;
			}
		}

		if(!isDuplicate){
			m_imageList.add(imageWithLocationView);
			m_parentOfImageList.add(imageWithLocation);
			CrcLogger.LOG_INFO(LOG_TAG, "Adding a camera image with id(" + imageWithLocationView.getId() + "). Current total is " + m_imageList.size());
		}
	}

	//endregion

    //region Public Methods

	public void setWebViewVisibility(int visibility)
	{
		m_webView.setVisibility(visibility);
	}

    //endregion

	//region Map Configuration Override

	@Override
	protected void configureMap() {
		// The primary snowplow is captured as final so the map callback can use it.
		final Snowplow primarySnowplow = m_presentationItem.getPrimarySnowplow();

		// Inside the anonymous callback, "this" would be the callback, so the fragment is passed
		// as the listener through this local.
		final PlowLocationPresentationAlbumItemFragment localThis = this;

		// Does nothing until the fragment has a view and a map fragment.
		if (getView() != null && m_mapFragment != null)
		{
			m_mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					map.setOnCameraIdleListener(localThis);
					map.setOnMarkerClickListener(localThis);
					map.setInfoWindowAdapter(new MapWindowAdapter(getContext()));

					setWebViewVisibility(View.VISIBLE);

					View mapContainer = getView().findViewById(R.id.mapview_container);

					// The width is read before the container is made visible. A width of 0 means
					// the layout has not happened yet, and the method returns without centring the
					// map or adding markers.
					int mapWidth = mapContainer.getWidth();
					mapContainer.setVisibility(View.VISIBLE);
					View mapView = m_mapFragment.getView();

					if (mapView != null) {
						mapView.setVisibility(View.VISIBLE);
					}

					if( mapWidth == 0 ) {
						CrcLogger.LOG_INFO(LOG_TAG, "Map width is zero. Returning");
						return;
					}

					try {
						CrcLogger.LOG_INFO(LOG_TAG, "Event (" + m_presentationItem.getPresentationId() + ") Attempting to display the map" );
						// The span, in meters, that the map width should cover. The pixel width
						// divided by scaledDensity gives the width GeoUtils uses; for example,
						// 1080 px / 2.625 ≈ 411.4.
						double desiredMapWidthMeters = 25749.5;
						double scaledDensity = mapWidth / getResources().getDisplayMetrics().scaledDensity;
						double latitude = primarySnowplow.getLocation().latitude;
						float zoom = (float) GeoUtils.getZoomForMetersWide(desiredMapWidthMeters, scaledDensity, latitude);

						map.moveCamera(CameraUpdateFactory.newLatLngZoom(primarySnowplow.getLocation(), zoom));

						// The primary marker is added first, then the cameras, plows, event
						// features and filmstrip images.
						addPrimaryMarkerToMap();
						addAuxiliaryInformationToMap(map);
					}
					catch (NullPointerException e) {
						CrcLogger.LOG_ERROR(LOG_TAG,"Event(" +  m_presentationItem.getPresentationId() + ")Error configuring event album item fragment with Null Pointer Exception\n" + e);
						configureAfterDelay();
					}
					catch (IllegalStateException e) {
						CrcLogger.LOG_ERROR(LOG_TAG,"Event(" + m_presentationItem.getPresentationId() + ")Error configuring event album item fragment with Illegal State Exception\n" + e);
						configureAfterDelay();
					}
					catch (IllegalArgumentException e) {
						CrcLogger.LOG_ERROR(LOG_TAG,"Event(" + m_presentationItem.getPresentationId() + ")Error configuring event album item fragment with Illegal Argument Exception\n" + e);
						configureAfterDelay();
					}
				}
			});
		}
	}

	private void addPrimaryMarkerToMap() {
		// Fetches the map again through its own getMapAsync callback.
		m_mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				String iconPath = m_presentationItem.getPrimarySnowplow().getLocationIconName();
				LatLng location = m_presentationItem.getPrimarySnowplow().getLocation();

				MarkerOptions options = new MarkerOptions();
				// The marker is centred on the location and starts hidden. The icon task receives
				// the wrapper; with no icon name the marker is shown at once with its default
				// look.
				options.anchor(0.5f, 0.5f);
				options.position(location);
				options.visible(false);

				GoogleMapsMarkerWrapper marker = new GoogleMapsMarkerWrapper(options,true,map);

				if(!iconPath.isEmpty()) {
					new GetMarkerIconImageAsyncTask(getActivity(),marker).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconPath);
				} else {
					marker.setVisible(true);
				}
			}
		});
	}

	//endregion

	//region Overlay Click Handlers

	@Override
	public boolean onMarkerClick(Marker marker) {

		// Tries cameras, then plows, then RWIS stations, and stops at the first handler that
		// claims the marker. Returning false leaves the map to its default marker behaviour.
		boolean handled = onCameraMarkerClick(marker);

		if (!handled)
		{
			handled = onPlowCameraMarkerClick(marker);
		}

		if (!handled)
		{
			handled = onRwisMarkerClick(marker);
		}

		return handled;
	}

	private boolean onCameraMarkerClick(Marker marker)
	{
		boolean handled = false;

		if (m_cameraMarkerManager != null && m_presentationItem.getCameras() != null)
		{
			// A null id means this manager does not own the tapped marker.
			String id = (String) m_cameraMarkerManager.getIdForOverlay(marker);

			if (id != null)
			{
				Camera camera = (Camera) m_presentationItem.getCameras().findItemById(id);

				if (camera != null)
				{
					handled = true;
					showCameraAlbumWithItem(camera);
				}
				else
				{
					CrcLogger.LOG_ERROR(LOG_TAG,"There should be a camera with id " + id + " but it was not found in the collection");
				}
			}
		}

		return handled;
	}

	private boolean onPlowCameraMarkerClick(Marker marker)
	{
		boolean handled = false;

		if (m_plowCameraMarkerManager != null && m_presentationItem.getSnowplows() != null )
		{
			String id = (String) m_plowCameraMarkerManager.getIdForOverlay(marker);

			if (id != null)
			{
				Snowplow snowplow = (Snowplow)m_presentationItem.getSnowplows().findItemById(id);

				if (snowplow != null)
				{
					handled = true;
					showSnowplowAlbumWithItem(snowplow);
				}
				else
				{
					CrcLogger.LOG_ERROR(LOG_TAG,"There should be a snowplow with id " + id + " but it was not found in the collection");
				}
			}
		}

		return handled;
	}

	private boolean onRwisMarkerClick(Marker marker)
	{
		boolean handled = false;

		if (m_rwisMarkerManager != null && m_presentationItem.getStationReports() != null)
		{
			// RWIS overlays are identified by Integer station ids, unlike the String ids of
			// cameras and plows.
			Integer stationId =  (Integer) m_rwisMarkerManager.getIdForOverlay(marker);

			if (stationId != null)
			{
				StationReport station = m_presentationItem.getStationReports().findItemById(stationId);

				if (station != null)
				{
					handled = true;
					// Same hand-off pattern as the camera album: a one-station collection goes in
					// SharedDataWrapper, the station id goes in "selectedId", and the request code
					// is 17.
					RwisCollection collection = new RwisCollection();
					List<StationReport> stationList = new ArrayList<>(1);
					stationList.add(station);
					collection.setAllModels(stationList);

					SharedDataWrapper.getInstance().setData(collection,RwisAlbumActivity.class.getName());

					FragmentActivity currentActivity = this.getActivity();
					Intent intent = new Intent(currentActivity, RwisAlbumActivity.class);
					intent.putExtra("selectedId", station.getStationId());

					startActivityForResult(intent, 17);
				}
				else
				{
					CrcLogger.LOG_ERROR(LOG_TAG,"There should be a RWIS Station with id " + stationId + " but it was not found in the collection");
				}
			}
		}

		return handled;
	}

	//endregion

	//region GoogleMap.OnCameraIdleListener

	@Override
	public void onCameraIdle() {
		// Only logs; camera movement triggers nothing else.
		CrcLogger.LOG_INFO(LOG_TAG, "User changed map position.");
	}

	//endregion

	//region WebViewClient

	private class PlowLocationPresentationAlbumItemWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
            // Launch an external browser only while the fragment is added to the activity. The web
            // view can outlive the fragment; starting an activity from a detached fragment would crash.
            if (isAdded()) {
                boolean rtn = false;
                Uri uri = Uri.parse(url);

                // Only schemes starting with "http" are sent to an external viewer, and true stops
                // the web view from loading them itself. When no activity can open the link, a
                // warning is logged and the result stays true. Other schemes return false and load
                // inside the web view.
                if (uri.getScheme().startsWith("http")) {
                    rtn = true;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        CrcLogger.LOG_WARNING(LOG_TAG, "No activity found to open the url. Ignoring the request");
                    }
                }

                return rtn;
            }
            return false;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
		}
	}

	//endregion
}
