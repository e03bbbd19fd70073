/*
 * Keeps a set of event map features up to date incrementally. Each request posts JSON parameters,
 * together with the keys of the features already held, to the updateMap endpoint, and the reply
 * lists additions, updates and removal ids. The work is done by FetchEventMapFeatureRunnable,
 * which the base class gets through getNewBackgroundRunnable. The runnable converts and matches
 * the changes, applies them to m_models under m_lock, and sends all three change lists to
 * m_mainThreadHandler in one Message. FetchParamsBuilder produces the parameter object, and
 * parceling stores the model list in a Bundle.
 */
package crc.eventreportskit.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.json.TGEventMapFeature;
import crc.eventreportskit.models.json.TGEventMapFeatureCollection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class EventMapFeatureCollection extends SerialUpdateModelCollection<EventMapFeature> implements Parcelable {
    /**
     * Collects request parameters. Unset bounds and zoom stay 0, and lists that were never set are
     * left out of the JSON.
     */
    public static class FetchParamsBuilder {
        private List<String> m_eventClassifications;
        private List<String> m_knownKeys;
        private double m_boundsMaxLat;
        private double m_boundsMaxLon;
        private double m_boundsMinLat;
        private double m_boundsMinLon;
        private int m_zoom;
    
        public FetchParamsBuilder() {}
    
        public FetchParamsBuilder setEventClassifications(List<String> value) {
            m_eventClassifications = value;
        
            return this;
        }
    
        public FetchParamsBuilder setKnownKeys(List<String> value) {
            m_knownKeys = value;
        
            return this;
        }
    
        /**
         * Southwest becomes the minimum latitude and longitude, and northeast becomes the maximum.
         */
        public FetchParamsBuilder setBounds(LatLngBounds value) {
            setSouthwest(value.southwest);
            setNortheast(value.northeast);
        
            return this;
        }
    
        public FetchParamsBuilder setSouthwest(double latitude, double longitude) {
            m_boundsMinLat = latitude;
            m_boundsMinLon = longitude;
        
            return this;
        }
    
        public FetchParamsBuilder setSouthwest(LatLng coordinate) {
            return setSouthwest(coordinate.latitude, coordinate.longitude);
        }
    
        public FetchParamsBuilder setNortheast(double latitude, double longitude) {
            m_boundsMaxLat = latitude;
            m_boundsMaxLon = longitude;
        
            return this;
        }
    
        public FetchParamsBuilder setNortheast(LatLng coordinate) {
            return setNortheast(coordinate.latitude, coordinate.longitude);
        }
    
        public FetchParamsBuilder setZoom(int value) {
            m_zoom = value;
        
            return this;
        }
    
        /**
         * Builds the request body. With southwest (10, 20), northeast (11, 21) and zoom 12, it
         * yields bounds {minLat 10.0, minLon 20.0, maxLat 11.0, maxLon 21.0}, zoom 12 and
         * maxBeginDateOffset 0. The eventClassifications and knownKeys arrays are added only when
         * those lists were set, and an empty list still produces an empty array.
         */
        public ObjectNode toJSON() throws JSONException {
            ObjectNode params = JsonNodeFactory.instance.objectNode();
        
            if (m_eventClassifications != null) {
                ArrayNode classNames = params.putArray("eventClassifications");
            
                for (String eventClassName : m_eventClassifications) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Setting event classification " + eventClassName + " for our event classification request");
                    classNames.add(eventClassName);
                }
            }
            else {
                CrcLogger.LOG_INFO(LOG_TAG, "No event classifications for our event classification request");
            }
        
            if (m_knownKeys != null) {
                ArrayNode keys = params.putArray("knownKeys");
            
                for (String key : m_knownKeys) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Setting Known Key " + key);
                    keys.add(key);
                }
            }
            else {
                CrcLogger.LOG_INFO(LOG_TAG, "No Known keys for our event classification request");
            }
        
            ObjectNode boundsNode = params.putObject("bounds");
            boundsNode.put("minLat", m_boundsMinLat);
            boundsNode.put("minLon", m_boundsMinLon);
            boundsNode.put("maxLat", m_boundsMaxLat);
            boundsNode.put("maxLon", m_boundsMaxLon);
        
            params.put("zoom", m_zoom);
            params.put("maxBeginDateOffset", 0);
        
            return params;
        }
    }
    
    /**
     * Runs one update round; m_params is modified in place before it is sent.
     */
    private class FetchEventMapFeatureRunnable implements Runnable {
        final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
        private ObjectNode m_params;
        
        FetchEventMapFeatureRunnable(ObjectNode params) {
            m_params = params;
        }
        
        public void run() {
            // putArray replaces any knownKeys already in the parameters, so the keys sent are
            // exactly those of the features held now; features without a key are left out.
            ArrayNode keys = m_params.putArray("knownKeys");
            
            for (EventMapFeature feature : m_models) {
                String key = feature.getKey();
                
                if (key != null) {
                    keys.add(key);
                }
            }
            
            ApiResponseWrapper response = NetworkingHelper.jsonPOSTRequest(m_urlString, m_params, TGEventMapFeatureCollection.class);
            
            // Every path ends with exactly one message to m_mainThreadHandler: what is -1 on
            // failure, or a new Message whose what stays 0 carries the change lists.
            if (response.wasRequestSuccessful()) {
                TGEventMapFeatureCollection collection = (TGEventMapFeatureCollection)response.getFirstInstance();
                
                if (collection == null) {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Retrieving event map features failed because the collection is null");
                    
                    m_mainThreadHandler.sendEmptyMessage(-1);
                    
                    return;
                }
                
                
                // Additions, updates and removals are each allowed to be null and are processed in
                // that order; updates change existing models in place inside processUpdates.
                ArrayList<TGEventMapFeature> arrayList = collection.getAdd();
                
                CrcLogger.LOG_INFO(LOG_TAG, "Processing " + (arrayList == null ? 0 : arrayList.size()) + " additions");
                
                ArrayList<EventMapFeature> addedFeatures = processAdditions(arrayList);
                
                arrayList = collection.getUpdates();
                
                CrcLogger.LOG_INFO(LOG_TAG, "Processing " + (arrayList == null ? 0 : arrayList.size()) + " updates");
                
                ArrayList<EventMapFeature> updatedFeatures = processUpdates(arrayList);
                
                ArrayList<String> idArray = collection.getRemovals();
                
                CrcLogger.LOG_INFO(LOG_TAG, "Processing " + (idArray != null ? idArray.size() : 0) + " removes");
                
                ArrayList<EventMapFeature> removedFeatures = processRemovals(idArray);
                
                // Additions and removals change the list's membership together under m_lock.
                // removeAll drops the elements equal to those processRemovals found, and added
                // features are appended without checking whether their ids are already present.
                synchronized (m_lock) {
                    m_models.addAll(addedFeatures);
                    m_models.removeAll(removedFeatures);
                }
                
                // The three lists go into the Bundle under the keys add, update and remove; each
                // one is non-null but may be empty.
                Message message = new Message();
                
                Bundle bundle = new Bundle(3);
                bundle.putParcelableArrayList("add", addedFeatures);
                bundle.putParcelableArrayList("update", updatedFeatures);
                bundle.putParcelableArrayList("remove", removedFeatures);
                
                message.setData(bundle);
                
                m_mainThreadHandler.sendMessage(message);
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Retrieving event map features failed. Reason is " + response.getErrorMessage());
                
                m_mainThreadHandler.sendEmptyMessage(-1);
            }
        }
    
        /**
         * Called from the background thread.
         */
        private ArrayList<EventMapFeature> processAdditions(ArrayList<TGEventMapFeature> tgEventMapFeatures) {
            // A missing list becomes an empty one, so the bundle always receives a list.
            if (tgEventMapFeatures == null) {
                return new ArrayList<EventMapFeature>(0);
            }
        
            int numFeatures = tgEventMapFeatures.size();
        
            ArrayList<EventMapFeature> retVal = new ArrayList<EventMapFeature>(numFeatures);
        
            for (TGEventMapFeature feature : tgEventMapFeatures) {
                retVal.add(new EventMapFeature(feature));
            }
        
            return retVal;
        }
    
        /**
         * Called from the background thread.
         */
        private ArrayList<EventMapFeature> processUpdates(ArrayList<TGEventMapFeature> tgEventMapFeatures) {
            if (tgEventMapFeatures == null) {
                return new ArrayList<EventMapFeature>(0);
            }
        
            int numFeatures = tgEventMapFeatures.size();
            ArrayList<EventMapFeature> updatedFeatures = new ArrayList<EventMapFeature>(numFeatures);
        
            synchronized (m_lock) {
                // Each update is matched by id against the current models with a linear search, so
                // the cost grows with updates times models. Only the first match is changed, and
                // ids not held locally are ignored. Every update is expected to carry an id.
                for (TGEventMapFeature tgEventMapFeature : tgEventMapFeatures) {
                    String mapFeatureID = tgEventMapFeature.getId();
                
                    for (EventMapFeature localEventMapFeature : m_models) {
                        if (mapFeatureID.equals(localEventMapFeature.getId())) {
                            CrcLogger.LOG_ERROR(LOG_TAG, "Updating event map feature with id " + localEventMapFeature.getId());
                            localEventMapFeature.update(tgEventMapFeature);
        
                            updatedFeatures.add(localEventMapFeature);
                        
                            break;
                        }
                    }
                }
            }
        
            return updatedFeatures;
        }
    
        /**
         * Called from the background thread.
         */
        private ArrayList<EventMapFeature> processRemovals(ArrayList<String> removals) {
            if (removals == null) {
                return new ArrayList<EventMapFeature>(0);
            }
        
            int numRemovals = removals.size();
            ArrayList<EventMapFeature> removedFeatures = new ArrayList<EventMapFeature>(numRemovals);
        
            synchronized (m_lock) {
                // Removal ids are matched the same way. The features are only collected here and
                // leave m_models later in run; unknown ids are skipped.
                for (String id : removals) {
                    for (EventMapFeature feature : m_models) {
                        if (id.equals(feature.getId())) {
                            removedFeatures.add(feature);
                        
                            break;
                        }
                    }
                }
            }
        
            return removedFeatures;
        }
    }
    
    private static final String EVENT_MAP_FEATURE_KEY = "eventMapFeatures";
    private static final String LOG_TAG = "EventMapFeatureCollection";
    
    public EventMapFeatureCollection(Context context) {
        super(context);
    }
    
    public String getURL(Context context) {
        // The context is unused; the endpoint path is appended to the shared base URL.
        return EventReportsController.getSharedInstance().getURL() + "/eventMapFeatures/updateMap";
    }
    
    /**
     * A new runnable carrying the given parameters is built on each call.
     */
    protected Runnable getNewBackgroundRunnable(ObjectNode params) {
        return new FetchEventMapFeatureRunnable(params);
    }
    
    private EventMapFeatureCollection(Parcel parcel) {
        // Reads the Bundle written by writeToParcel, using the EventMapFeature class loader to
        // rebuild the features.
        Bundle bundle = parcel.readBundle(EventMapFeature.class.getClassLoader());
        
        m_models = bundle.getParcelableArrayList(EVENT_MAP_FEATURE_KEY);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(1);
        bundle.putParcelableArrayList(EVENT_MAP_FEATURE_KEY, m_models);
        
        dest.writeBundle(bundle);
    }
    
    public static final Parcelable.Creator<EventMapFeatureCollection> CREATOR =
            new Parcelable.Creator<EventMapFeatureCollection>() {
                public EventMapFeatureCollection createFromParcel(Parcel in) {
                    return new EventMapFeatureCollection(in);
                }
                
                public EventMapFeatureCollection[] newArray(int size) {
                    return new EventMapFeatureCollection[size];
                }
            };
}
