package crc.carsapp.modules.presentationEvents.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.ModelCollection;
import crc.carsapp.modules.cameras.collections.CameraCollection;
import crc.carsapp.modules.imageWithLocation.collections.CollectionFilter;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.modules.rwis.collections.RwisCollection;
import crc.carsapp.modules.snowplows.collections.SnowplowCollection;
import crc.carsapp.modules.snowplows.models.Snowplow;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.collections.EventMapFeatureCollection;
import crc.eventreportskit.models.EventReport;
import crc.eventreportskit.models.json.TGEventReport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A subclass of ModelCollection used to store and operate on PresentationEventItems.
 * <p/>
 * This class encapsulates a collection of events received from the current server, and
 * individual items are represented by the PresentationEventItem class. A PresentationEventItem
 * extends the functionality of an EventReport object with cameras, snowplows, RWIS station data
 * for the purpose of presentation.
 */
public class PresentationEventCollection
        extends ModelCollection<PresentationEventItem>
        implements Parcelable, Fetchable.FetchableListener
{
    private static final String PRESENTATION_EVENTS_KEY = "presentationEvents";
    private static final String CAMERA_COLLECTION_KEY = "cameraCollection";
    private static final String SNOWPLOW_COLLECTION_KEY = "snowplowCollection";
    private static final String EVENT_MAP_FEATURE_COLLECTION_KEY =
            "eventMapFeatureCollection";
    private static final String RWIS_COLLECTION_KEY = "rwisCollection";
private static final String LOG_TAG = "PresentationEventCollection";

    private Map<String, String> m_params;
    private boolean m_camerasLoaded;
    private boolean m_snowplowsLoaded;
    private boolean m_nearbyEventsLoaded;
    private boolean m_weatherStationsLoaded;

    private CameraCollection m_cameraCollection;
    private SnowplowCollection m_snowplowCollection;
    private EventMapFeatureCollection m_eventMapFeatureCollection;
    private RwisCollection m_rwisCollection;

    /**
     * The context is weakly held across the chained fetches so this collection does not keep an
     * activity alive; it starts empty.
     */
    private WeakReference<Context> m_context = new WeakReference<>(null);

    /**
     * Constructor stores the four collections provided and builds them into
     * a PresentationEventCollection object.
     *
     * @param cameraCollection CameraCollection of cameras near events
     * @param snowplowCollection SnowplowCollection of snowplows near events
     * @param eventMapFeatureCollection EventMapFeatureCollection of map
     *                                  markers near events
     * @param rwisCollection RwisCollection of weather stations near events
     */
    public PresentationEventCollection(
            CameraCollection cameraCollection,
            SnowplowCollection snowplowCollection,
            EventMapFeatureCollection eventMapFeatureCollection,
            RwisCollection rwisCollection)
    {
        m_cameraCollection = cameraCollection;
        m_snowplowCollection = snowplowCollection;
        m_eventMapFeatureCollection = eventMapFeatureCollection;
        m_rwisCollection = rwisCollection;

        // check if the collections being passed are already fetched.
        checkCollectionStatus();
    }

    /**
     * Simple accessor method for returning the URL where this specific
     * collection is fetched from.
     * <p/>
     * The base URL is taken from the EventReportsController.
     *
     * @param context current application context
     * @return String URL of this collection's data
     */
    @Override
    public String getURL(Context context)
    {
        // The base URL is taken from the shared controller, so the context argument is not used.
        return EventReportsController.getSharedInstance().getURL() + "/eventReports";
    }

    /**
     * Fetches this collection with a null parameters.
     *
     * @param context  containing application context, used to make web requests
     */
    @Override
    public void fetch(Context context)
    {
        dependentFetch(context, null);
    }

    /**
     * Fetches this collection with a specific set of parameters.
     *
     * @param context  containing application context, used to make web requests
     * @param params map of parameters to add to the URL when making the HTTP request
     */
    @Override
    public void fetch(Context context, Map<String, String> params)
    {
        dependentFetch(context, params);
    }

    /**
     * Finish method cleans up after using this object.
     */
    public void finish()
    {
        // After this the collection holds no listeners or auxiliary collections and must be
        // refilled before use.
        CrcLogger.LOG_INFO(LOG_TAG,
                "Finish called. Clearing collections and " +
                        "models."
        );

        removeAllListeners();
        m_cameraCollection = null;
        m_snowplowCollection = null;
        m_eventMapFeatureCollection = null;
        m_rwisCollection = null;
        m_context.clear();

        if (m_models != null) {
            m_models.clear();
        }
    }

    /**
     * Internal method used to coordinate fetching of interdependent collections.
     * Cameras and snowplows are fetched first, then this collection.
     *
     * @param context  containing application context, used to make web requests
     * @param params map of parameters to add to the URL when making the HTTP request
     */
    private void dependentFetch(Context context, Map<String, String> params)
    {
        // Context and parameters are stored so the listener callbacks can resume this chain with
        // the same request.
        m_context = new WeakReference<>(context);
        m_params = params;

        // Only one fetch starts per call: cameras, then snowplows, then the events themselves.
        // Each auxiliary callback marks its collection loaded and calls back in, so the chain
        // advances one step at a time.
        if (m_cameraCollection != null  && !m_camerasLoaded &&
                AppModuleConfigurator.areCamerasEnabled(context)) {
            m_cameraCollection.addListener(this);
            m_cameraCollection.fetch(context);
        }
        else if (m_snowplowCollection != null  && !m_snowplowsLoaded &&
                AppModuleConfigurator.areSnowplowsEnabled(context)) {
            m_snowplowCollection.addListener(this);
            m_snowplowCollection.fetch(context);
        }
        else {
            // Reached once both auxiliary collections are loaded, null or disabled, so events are
            // filtered against whatever cameras and plows are present.
            super.fetch(context, TGEventReport.class, params, null);
        }
    }

    /**
     * Process the API wrapper to update the model collection.
     *
     * @param apiResponse Server response wrapped by the API wrapper model object.
     * @return updates to the collection model typically needed for live update.
     */
    @SuppressWarnings("unchecked")
    @Override
    public CollectionUpdateData<PresentationEventItem> processJSONResponse(
            ApiResponseWrapper apiResponse)
    {
        ArrayList<PresentationEventItem> localItems;
        CollectionUpdateData collectionUpdateData = null;
        ArrayList<TGEventReport> wrappedResponse = null;

        if (apiResponse.wasRequestSuccessful()) {
            // The objects array of the APIResponseWrapper stores the models stored
            // by the server
            try {
                // The cast is unchecked, so a list of the wrong element type would fail later in
                // the loop, not here.
                wrappedResponse = (ArrayList<TGEventReport>) apiResponse.getObjectArray();
            }
            catch (ClassCastException e) {
                CrcLogger.LOG_ERROR(LOG_TAG,
                        "Unable to cast response to List of " +
                                "TGEventReports"
                );
            }

            // A failed or unusable response leaves the old models in place and returns null update
            // data.
            if (wrappedResponse != null) {
                // Once we have our models we add the auxiliary information.
                localItems = new ArrayList<>(wrappedResponse.size());
                for (TGEventReport report: wrappedResponse) {
                   EventReport eventReport = new EventReport(report);
                   PresentationEventItem eventItem =
                           addAuxiliaryInformationToEventReport(eventReport);
                   localItems.add(eventItem);
                }

                // Once we've added auxiliary information to the models we
                // update our local collection
                ArrayList<PresentationEventItem> originals = m_models;
                // The new list replaces the old one entirely; the previous list is passed as the
                // originals so listeners can compare before and after.
                m_models = localItems;
                Collections.sort(m_models);
                collectionUpdateData =
                        new CollectionUpdateData<>(m_models, null, originals);
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No events in our response from server");
            }
        }
        // These steps run for every response, successful or not, ending this fetch chain's hold on
        // the context and auxiliary collections.
        m_context.clear();
        if(m_cameraCollection != null) {
            m_cameraCollection.removeListener(this);
        }
        if(m_snowplowCollection != null) {
            m_snowplowCollection.removeListener(this);
        }
        return collectionUpdateData;
    }

    /**
     * Add auxiliary information to an EventReport and return a new PresentationEventItem to encapsulate
     * both the EventReport instance and the auxiliary information.
     * @param eventReport event report to wrap with auxiliary information
     * @return PresentationEventItem containing eventReport information and auxiliary information
     * stored for later presentation
     */
    private PresentationEventItem addAuxiliaryInformationToEventReport(EventReport eventReport)
    {
        // build a new filter with criteria from the new event report
        CollectionFilter filter = new CollectionFilter(eventReport);

        // Apply the filter to the cameras if our collection is not null
        CameraCollection closestCameras = (m_cameraCollection != null) ?
                m_cameraCollection.filterCollection(filter) : null;

        // apply the filter to the plows if our collection is not null.
        SnowplowCollection closestPlows = (m_snowplowCollection != null) ?
                m_snowplowCollection.filterCollectionByType(Snowplow.PLOW_DISPLAY_TYPE.CAMERA)
                        .filterCollection(filter) : null;

        // The two remaining slots are always left null here, so map features and weather stations
        // are never attached per event.
        return new PresentationEventItem(eventReport, closestCameras, closestPlows, null, null);
    }

    /**
     * Internal method used to check if individual collections shared with
     * this class have already been fetched. The contained collections may
     * be fetched prior to being passed or updated in the future.
     */
    private void checkCollectionStatus()
    {
        // A fetched collection that returned no models still counts as not loaded and would be
        // fetched again.
        m_camerasLoaded = (m_cameraCollection == null) ||
                m_cameraCollection.getAllModels().size() > 0;
        m_snowplowsLoaded = (m_snowplowCollection == null) ||
                m_snowplowCollection.getAllModels().size() > 0;
    }

    /**
     * Called when a managed fetchable (cameras or snowplows) have been updated.
     *
     * @param object - The object we are listening to
     * @param info   - The updated UpdateData object
     */
    @Override
    public void onFetchableUpdate(Fetchable object, Object info)
    {
        if (object instanceof CameraCollection) {
            m_camerasLoaded = true;
            // If the context has been collected, the chain stops here and the event fetch never
            // starts.
            if (m_context.get() != null) {
                dependentFetch(m_context.get(), m_params);
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG,
                        "Cannot continue with fetch as context is " +
                                "null."
                );
            }
        }
        else if (object instanceof SnowplowCollection) {
            m_snowplowsLoaded = true;
            if(m_context.get() != null) {
                dependentFetch(m_context.get(), m_params);
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG,
                        "Cannot continue with fetch as context is " +
                                "null."
                );
            }
        }
    }


    /**
     * Called when a managed fetchable (cameras or snowplows) have triggered
     * and error.
     *
     * @param object    The object we are listening to
     * @param errorCode the error status code
     */
    @Override
    public void onFetchableFailure(Fetchable object, int errorCode)
    {
        if (object instanceof CameraCollection) {
            CrcLogger.LOG_ERROR(LOG_TAG,
                    "Fetch of Camera collection failed. Error code is "
                            + errorCode);
            // A failed camera fetch is treated as loaded so the chain can still move on and fetch
            // the events without cameras.
            m_camerasLoaded = true;
            if(m_context.get() != null) {
                dependentFetch(m_context.get(), m_params);
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG,
                        "Cannot continue with fetch as context is " +
                                "null."
                );
            }
        }
        else if (object instanceof SnowplowCollection) {
            CrcLogger.LOG_ERROR(LOG_TAG,
                    "Fetch of snowplow collection failed. Error code is "
                            + errorCode);
            // As with cameras, a failed snowplow fetch still lets the event fetch proceed.
            m_snowplowsLoaded = true;
            if(m_context.get() != null) {
                dependentFetch(m_context.get(), m_params);
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG,
                        "Cannot continue with fetch as context is " +
                                "null."
                );
            }
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Everything goes in one bundle so the Parcel constructor can read it back with a single
        // class loader; the loaded flags, params and context are not written.
        Bundle data = new Bundle(5);
        data.putParcelableArrayList(PRESENTATION_EVENTS_KEY, m_models);
        data.putParcelable(CAMERA_COLLECTION_KEY, m_cameraCollection);
        data.putParcelable(SNOWPLOW_COLLECTION_KEY, m_snowplowCollection);
        data.putParcelable(EVENT_MAP_FEATURE_COLLECTION_KEY,
                m_eventMapFeatureCollection);
        data.putParcelable(RWIS_COLLECTION_KEY, m_rwisCollection);
        dest.writeBundle(data);
    }

    public static final Parcelable.Creator<PresentationEventCollection> CREATOR =
            new Parcelable.Creator<PresentationEventCollection>()
    {

        @Override
        public PresentationEventCollection createFromParcel(Parcel source)
        {
            return new PresentationEventCollection(source);
        }

        @Override
        public PresentationEventCollection[] newArray(int size)
        {
            return new PresentationEventCollection[size];
        }
    };

    private PresentationEventCollection(Parcel source)
    {
        // The class loader from the app's model classes is needed to unparcel the custom
        // Parcelable types inside the bundle.
        ClassLoader classLoader = PresentationEventItem.class.getClassLoader();
        Bundle data = source.readBundle(classLoader);
        // Loaded flags stay false after unparceling, so a later fetch refetches any non-null
        // auxiliary collection.
        m_models = data.getParcelableArrayList(PRESENTATION_EVENTS_KEY);
        m_cameraCollection = data.getParcelable(CAMERA_COLLECTION_KEY);
        m_snowplowCollection = data.getParcelable(SNOWPLOW_COLLECTION_KEY);
        m_eventMapFeatureCollection =
                data.getParcelable(EVENT_MAP_FEATURE_COLLECTION_KEY);
        m_rwisCollection = data.getParcelable(RWIS_COLLECTION_KEY);
    }

    /**
     * Unset bounds stay at 0.0, so a map with only classifications still sends bounds of
     * [0.0,0.0,0.0,0.0].
     */
    public static class FetchParamsBuilder
    {
        private double m_boundsMinLat;
        private double m_boundsMinLon;
        private double m_boundsMaxLat;
        private double m_boundsMaxLon;
        private List<String> m_eventClassifications;

        public FetchParamsBuilder setEventClassifications(List<String> classifications)
        {
            m_eventClassifications = classifications;
            return this;
        }

        /**
         * Southwest gives the minimum values and northeast the maximum.
         */
        public FetchParamsBuilder setBounds(LatLngBounds bounds)
        {
            setSouthwest(bounds.southwest);
            setNortheast(bounds.northeast);
            return this;
        }

        public FetchParamsBuilder setSouthwest(double latitude, double longitude)
        {
            m_boundsMinLat = latitude;
            m_boundsMinLon = longitude;
            return this;
        }

        public FetchParamsBuilder setSouthwest(LatLng southwest)
        {
            setSouthwest(southwest.latitude, southwest.longitude);
            return this;
        }

        public FetchParamsBuilder setNortheast(double latitude, double longitude)
        {
            m_boundsMaxLat = latitude;
            m_boundsMaxLon = longitude;
            return this;
        }

        public FetchParamsBuilder setNortheast(LatLng northeast)
        {
            setNortheast(northeast.latitude, northeast.longitude);
            return this;
        }

        public HashMap<String, String> toMap()
        {
            HashMap<String, String> map = new HashMap<>(3);

            // Classifications are sent comma-joined, e.g. "a,b"; an empty list sends an empty
            // value, while null omits the key.
            if (m_eventClassifications != null) {
                String separator = ",";
                String classificationString =
                        TextUtils.join(separator, m_eventClassifications);
                map.put("eventClassifications", classificationString);
            }

            // bounds are written as [minLon,minLat,maxLon,maxLat]
            String boundsString = "[" +
                    m_boundsMinLon + "," + m_boundsMinLat + "," +
                    m_boundsMaxLon + "," + m_boundsMaxLat + "]";
            map.put("bounds", boundsString);

            // This value is always sent as "0" with every request.
            map.put("maxBeginDateOffset", "0");

            return map;
        }
    }
}
