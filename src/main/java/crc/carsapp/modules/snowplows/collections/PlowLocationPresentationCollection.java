/*
 * Builds one presentation item per snowplow by pairing the plow with the cameras on its route, the
 * camera-type plows from a separate snowplow collection, and the event map features near its
 * location. This collection makes no request of its own; a fetch runs a staged chain in
 * dependentFetch. That chain fetches nearby events first when layers are configured, then cameras
 * when they are not yet loaded, and then builds the items. Each fetched collection reports back
 * through the listener callbacks, which mark that stage done, even on failure, and call
 * dependentFetch again with the saved context and params.
 */
package crc.carsapp.modules.snowplows.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.apikit.geometries.GeoUtils;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.imageWithLocation.collections.CollectionFilter;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.modules.snowplows.models.PlowLocationPresentationItem;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.collections.AuxiliaryEventMapFeatureCollection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlowLocationPresentationCollection extends ModelCollection<PlowLocationPresentationItem> implements Parcelable, Fetchable.FetchableListener
{
	private static final String PLOW_LOCATION_PRESENTATION_ITEMS_KEY = "plowLocationPresentationItems";
	private static final String CAMERA_COLLECTION_KEY  = "cameraCollection";
	private static final String SNOWPLOW_COLLECTION_KEY = "snowplowCollection";
	private static final String INCLUDED_PLOW_LOCATIONS_KEY = "plowLocationItems";
	private static final String EVENT_MAP_FEATURE_COLLECTION_KEY = "eventMapFeatureCollection";
	private static final String LOG_TAG = "PlowLocationPresentationCollection";

	/**
	 * Source collections read while building items; all three are written into the parcel
	 * alongside the built models.
	 */
	private CameraCollection m_cameraCollection;
	private SnowplowCollection m_snowplowCollection;
	private AuxiliaryEventMapFeatureCollection m_eventMapFeatureCollection;

	/**
	 * Plows to present, one item each, in list order.
	 */
	private List<Snowplow> m_snowplows;

	private Map<String, String> m_params;
	/**
	 * Held weakly so a pending fetch does not keep the Context alive. It starts empty, so a
	 * callback that comes before dependentFetch has run, or after finish, only logs an error.
	 */
	private WeakReference<Context> m_context = new WeakReference<Context>(null);
	/**
	 * Stage flags: once true, dependentFetch skips that stage. The parcel constructor leaves both
	 * false, so an unparcelled instance runs both stages again on its next fetch.
	 */
	private boolean m_camerasLoaded;
	private boolean m_nearbyEventsLoaded;


	@Override
	public void fetch(Context context)
	{
		// Null params are allowed; dependentFetch then sends only its own keys with the event
		// request.
		dependentFetch(context, null);
	}

	@Override
	public void fetch(Context context, Map<String, String> params)
	{
		dependentFetch(context, params);
	}

	@Override
	public String getURL(Context context)
	{
		// No URL, because the data comes from other collections' fetches rather than from a
		// request of this collection.
		return null;
	}

	@Override
	public CollectionUpdateData<PlowLocationPresentationItem> processJSONResponse(ApiResponseWrapper response)
	{
		// Returns null; results arrive through onFetchableUpdate instead of a JSON response.
		CrcLogger.LOG_WARNING(LOG_TAG, "Unexpected called to processJSONResponse in PlowLocationPresentationCollection");
		return null;
	}

	public void finish()
	{
		CrcLogger.LOG_INFO(LOG_TAG, "Finish called. Clearing collections and models.");
		// Clearing the context makes a late callback from a fetch already in flight stop at its
		// null check. The plow list and stage flags are kept.
		removeAllListeners();

		m_cameraCollection = new CameraCollection();
		m_snowplowCollection = new SnowplowCollection();
		m_eventMapFeatureCollection = new AuxiliaryEventMapFeatureCollection();

		m_context.clear();
		if (m_models != null)
		{
			m_models.clear();
		}
	}

	/**
	 * The cameras collection may be null and is replaced with an empty one. The plows collection
	 * is stored as given and is dereferenced when items are built, so it must not be null.
	 */
	public PlowLocationPresentationCollection(List<Snowplow> snowplows, CameraCollection cameras, SnowplowCollection plows)
	{
		m_snowplows = snowplows;
		if (cameras == null)
		{
			cameras = new CameraCollection();
		}

		m_cameraCollection = cameras;
		m_snowplowCollection = plows;

		// Cameras still have to be fetched when none were passed in
		m_camerasLoaded = cameras.hasItems();
		// Always false here, so the event stage runs unless dependentFetch finds no layers
		// configured.
		m_nearbyEventsLoaded = false;
	}

	@SuppressWarnings("unchecked")
    private PlowLocationPresentationCollection(Parcel in) {
        Bundle fromParcel = in.readBundle(PresentationEventItem.class.getClassLoader());
        // Null if the key is absent; finish guards against a null list.
        m_models = fromParcel.getParcelableArrayList(PLOW_LOCATION_PRESENTATION_ITEMS_KEY);

		CameraCollection cameraCollection = fromParcel.getParcelable(CAMERA_COLLECTION_KEY);
		if (cameraCollection != null)
		{
			m_cameraCollection = cameraCollection;
		}
		else
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "Camera collection is empty in parcel. Setting to empty collection");
			m_cameraCollection = new CameraCollection();
		}

		SnowplowCollection snowplowCollection = fromParcel.getParcelable(SNOWPLOW_COLLECTION_KEY);
		if (snowplowCollection != null)
		{
			m_snowplowCollection = snowplowCollection;
		}
		else
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "Snowplow collection is empty in parcel. Setting to empty collection");
			m_snowplowCollection = new SnowplowCollection();
		}

		// Not defaulted; a null collection is handled in buildPresentationItem, which substitutes
		// an empty one.
		m_eventMapFeatureCollection = fromParcel.getParcelable(EVENT_MAP_FEATURE_COLLECTION_KEY);

		List<Snowplow> plows = fromParcel.getParcelableArrayList(INCLUDED_PLOW_LOCATIONS_KEY);
		if (plows != null)
		{
			m_snowplows = plows;
		}
		else
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "Included plow locations is null in parcel. Setting to an empty list");
			m_snowplows = new ArrayList<Snowplow>();
		}
	}

	public static final Parcelable.Creator<PlowLocationPresentationCollection> CREATOR = new Parcelable.Creator<PlowLocationPresentationCollection>()
	{
		public PlowLocationPresentationCollection createFromParcel(Parcel in)
		{
			return new PlowLocationPresentationCollection(in);
		}

		public PlowLocationPresentationCollection[] newArray(int size)
		{
			return new PlowLocationPresentationCollection[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Marks the stage that finished as done and re-enters dependentFetch, which starts the next
	 * stage or builds the items. Updates from any other Fetchable type are ignored.
	 */
	@Override
	public void onFetchableUpdate(Fetchable fetchedCollection, Object collectionUpdateData)
	{
		if (fetchedCollection instanceof CameraCollection)
		{
			m_camerasLoaded = true;
			// Continue with the next step
			if (m_context.get() != null)
			{
				dependentFetch(m_context.get(), m_params);
			}
			else
			{
				CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
			}
		}
		else if (fetchedCollection instanceof AuxiliaryEventMapFeatureCollection)
		{
			m_nearbyEventsLoaded = true;
			// Do our processing of the latest info
			if (m_context.get() != null)
			{
				dependentFetch(m_context.get(), m_params);
			}
			else
			{
				CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
			}
		}
	}

	/**
	 * A failed stage is still marked done so the chain can finish. Items are then built from
	 * whatever the failed collection holds.
	 */
	@Override
	public void onFetchableFailure(Fetchable fetchedCollection, int errorCode)
	{
		if (fetchedCollection instanceof CameraCollection)
		{
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of Camera collection failed. Error code is " + errorCode);
			m_camerasLoaded = true;
			// Continue with the next step
			if (m_context.get() != null)
			{
				dependentFetch(m_context.get(), m_params);
			}
			else
			{
				CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
			}
		}
		else if (fetchedCollection instanceof AuxiliaryEventMapFeatureCollection)
		{
			CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of nearby event map features failed. Error code is " + errorCode);
			m_nearbyEventsLoaded = true;
			// Do our processing of the latest info
			if (m_context.get() != null)
			{
				dependentFetch(m_context.get(), m_params);
			}
			else
			{
				CrcLogger.LOG_ERROR(LOG_TAG, "Cannot continue with fetch as context is null.");
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Capacity for the five entries written below.
		Bundle bundleToParcel = new Bundle(5);

		bundleToParcel.putParcelableArrayList(PLOW_LOCATION_PRESENTATION_ITEMS_KEY, m_models);

		bundleToParcel.putParcelable(CAMERA_COLLECTION_KEY, m_cameraCollection);
		bundleToParcel.putParcelable(SNOWPLOW_COLLECTION_KEY, m_snowplowCollection);
		bundleToParcel.putParcelable(EVENT_MAP_FEATURE_COLLECTION_KEY, m_eventMapFeatureCollection);
		// The cast requires m_snowplows to be an ArrayList; any other List type throws
		// ClassCastException here.
		bundleToParcel.putParcelableArrayList(INCLUDED_PLOW_LOCATIONS_KEY, (ArrayList<? extends Parcelable>)m_snowplows);

		dest.writeBundle(bundleToParcel);
	}

	/**
	 * Each call runs at most one stage. Example: cameras enabled, layers configured, no cameras
	 * passed in: the first call fetches events, its callback triggers a second call that fetches
	 * cameras, and that callback triggers a third call that builds the items.
	 */
	private void dependentFetch(Context context, Map<String, String> params)
	{
		// In case any of this changed
		if (!AppModuleConfigurator.areCamerasEnabled(context))
		{
			CrcLogger.LOG_INFO(LOG_TAG, "Cameras are not enabled, so setting cameras loaded to true.");
			m_camerasLoaded = true;
		}

		String layersToUse = AppModuleConfigurator.additionalLayersForPlowLocationsAlbum(context);
		if (layersToUse.isEmpty())
		{
			CrcLogger.LOG_INFO(LOG_TAG, "No auxiliary event map feature layers configured. Setting nearby event map features loaded to true");
			m_nearbyEventsLoaded = true;
		}

		// Saved so the fetch callbacks can resume the chain with the same context and params.
		m_context = new WeakReference<Context>(context);

		m_params = params;

		if (!m_nearbyEventsLoaded)
		{
			// A copy keeps the caller's map unchanged; the extra keys apply only to the event
			// request.
			Map<String, String> newParams = new HashMap<String, String>();
			if (params != null)
			{
				newParams.putAll(params);
			}
			newParams.put("eventClassifications", layersToUse);
			newParams.put("maxBeginDateOffset", "0");

			// A new collection on each event stage, with the listener added before the fetch so
			// its result returns to onFetchableUpdate.
			m_eventMapFeatureCollection = new AuxiliaryEventMapFeatureCollection();
			m_eventMapFeatureCollection.addListener(this);
			m_eventMapFeatureCollection.fetch(context, newParams);
		}
		else if (!m_camerasLoaded)
		{
			// Fire off cameras fetch and wait until we have all the models to process
			m_cameraCollection.addListener(this);
			// Cameras are fetched without the caller's params.
			m_cameraCollection.fetch(context);
		}
		else
		{
			// This can be done now that we have all of our objects
			buildCollectionAndNotifyListeners();
		}
	}

	private void buildCollectionAndNotifyListeners()
	{
		CrcLogger.LOG_INFO(LOG_TAG, "Building plow location presentation collection and notifying listeners. There are " + m_snowplows.size() + " plows in our collection.");

		// Rebuilt from scratch on every build, so earlier items are replaced rather than merged.
		m_models = new ArrayList<PlowLocationPresentationItem>(m_snowplows.size());

		for (Snowplow s: m_snowplows)
		{
			PlowLocationPresentationItem newItem = buildPresentationItem(s);
			m_models.add(newItem);
		}

		notifyListenersOfUpdate();
	}

	/**
	 * Filters by route only when the plow has both a route designator and a linear reference.
	 * Otherwise it uses every camera and every camera-type plow unfiltered.
	 */
	private PlowLocationPresentationItem buildPresentationItem(Snowplow plow)
	{
		// Find any cameras that are associated with this route. Note, there might be none.
		CollectionFilter filter = null;
		if (plow.getRouteDesignator() != null && plow.getPrimaryPointLinearReference() != null)
		{
			filter = new CollectionFilter(plow.getRouteDesignator(), plow.getPrimaryPointLinearReference());
		}
		else
		{
			CrcLogger.LOG_WARNING(LOG_TAG, "Snowplow has incomplete data. Cannot filter using it, so all items will be included");
		}

		CameraCollection locationCameras = filter != null ? m_cameraCollection.filterCollection(filter) : m_cameraCollection;
		// Camera-type plows come from the whole snowplow collection and are then narrowed by the
		// same route filter when one exists.
		SnowplowCollection plowCameras = m_snowplowCollection.filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA);
		if (filter != null)
		{
			plowCameras = plowCameras.filterCollection(filter);
		}
		AuxiliaryEventMapFeatureCollection nearbyEventMapFeatures;
		if (m_eventMapFeatureCollection != null)
		{
			// The bounds come from GeoUtils, built around the plow's location with a fixed
			// distance argument.
			LatLngBounds bounds = GeoUtils.calculateBounds(plow.getLocation(), 25749.5);
			nearbyEventMapFeatures = m_eventMapFeatureCollection.filterCollectionToBounds(bounds);
		}
		else
		{
			// Something went wrong, but we need a collection
			nearbyEventMapFeatures = new AuxiliaryEventMapFeatureCollection();
		}

		CrcLogger.LOG_INFO(LOG_TAG, "Building plow location presentation item for " + plow.getId() + " with " + locationCameras.getAllModels().size() +
				" cameras; " + plowCameras.getAllModels().size() + " plow cameras; and " + nearbyEventMapFeatures.getAllModels().size() + " nearby event map features.");
		// The count is the location-type total for the whole snowplow collection, not for the
		// filtered results.
		return new PlowLocationPresentationItem(plow,
				m_snowplowCollection.totalPlowLocationInstances(),
				locationCameras,
				plowCameras,
				null,
				nearbyEventMapFeatures);
	}
}
