/*
 * Keeps a list of event map features that each fetch replaces in full, and that can be narrowed to
 * a map region or passed through a Parcel. fetch passes the JSON element type to the base class's
 * fetch, and processJSONResponse then turns the returned records into EventMapFeature models and
 * swaps them in. filterCollectionToBounds builds a new collection and leaves this one untouched.
 * Parceling stores the model list in a Bundle under one key, which the private constructor called
 * by CREATOR reads back.
 */
package crc.eventreportskit.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.json.TGEventMapFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuxiliaryEventMapFeatureCollection extends ModelCollection<EventMapFeature> implements Parcelable {
    private static final String EVENT_MAP_FEATURES_KEY = "eventMapFeatures";
    private static final String LOG_TAG = "AuxiliaryEventMapFeatureCollection";
    
    public AuxiliaryEventMapFeatureCollection() {
        super();
    }
    
    private AuxiliaryEventMapFeatureCollection(Parcel parcel) {
        // The EventMapFeature class loader lets the Bundle rebuild the parceled features; the key
        // must match the one used in writeToParcel.
        Bundle bundle = parcel.readBundle(EventMapFeature.class.getClassLoader());
    
        m_models = bundle.getParcelableArrayList(EVENT_MAP_FEATURES_KEY);
    }
    
    /**
     * Keeps, in order, each feature that has at least one primary coordinate inside bounds. For
     * three features where only the second has a point in view, the result holds just that one.
     */
    public AuxiliaryEventMapFeatureCollection filterCollectionToBounds(LatLngBounds bounds) {
        List<EventMapFeature> filteredList = new ArrayList<EventMapFeature>();

        for (EventMapFeature feature : m_models) {
            if (! feature.primaryCoordinatesUsingBounds(bounds).isEmpty()) {
                filteredList.add(feature);
            }
        }

        AuxiliaryEventMapFeatureCollection collectionFeature = new AuxiliaryEventMapFeatureCollection();
        collectionFeature.setAllModels(filteredList);

        return collectionFeature;
    }

    public String getURL(Context context) {
        // The context is unused; the endpoint path is appended to the shared base URL.
        return EventReportsController.getSharedInstance().getURL() + "/eventMapFeatures";
    }
    
    public void fetch(Context context) {
        fetch(context, TGEventMapFeature.class, null, null);
    }
    
    public void fetch(Context context, Map<String, String> params) {
        fetch(context, TGEventMapFeature.class, params, null);
    }
    
    /**
     * Returns null when the request failed, the payload is not a list, or no list came back; in
     * each of those cases m_models is left as it was.
     */
    public CollectionUpdateData<EventMapFeature> processJSONResponse(ApiResponseWrapper wrapper) {
        CollectionUpdateData<EventMapFeature> retVal = null;
        
        if (wrapper.wasRequestSuccessful()) {
            ArrayList<TGEventMapFeature> list = null;
            
            try {
                // The generic cast checks only that the object is an ArrayList; element types are
                // checked when the loop below reads them.
                list = (ArrayList<TGEventMapFeature>)wrapper.getObjectArray();
            }
            catch (ClassCastException e) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to List of TGEventMapFeature instances");
            }
            
            if (list != null) {
                int numModels = list.size();
                ArrayList<EventMapFeature> parsedList = new ArrayList<EventMapFeature>(numModels);
                
                for (TGEventMapFeature feature : list) {
                    parsedList.add(new EventMapFeature(feature));
                }
                
                // The previous list is kept so it can be passed to CollectionUpdateData next to
                // the new one; the middle argument is null.
                ArrayList<EventMapFeature> oldModels = m_models;
                m_models = parsedList;
                
                retVal = new CollectionUpdateData<EventMapFeature>(m_models, null, oldModels);
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No eventMapFeatures in our response from server");
            }
        }
        
        return retVal;
    }
    
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(1);
        bundle.putParcelableArrayList(EVENT_MAP_FEATURES_KEY, m_models);
        dest.writeBundle(bundle);
    }
    
    public static final Parcelable.Creator<AuxiliaryEventMapFeatureCollection> CREATOR =
        new Parcelable.Creator<AuxiliaryEventMapFeatureCollection>() {
        
            public AuxiliaryEventMapFeatureCollection createFromParcel(Parcel in) {
                return new AuxiliaryEventMapFeatureCollection(in);
            }
        
            public AuxiliaryEventMapFeatureCollection[] newArray(int size) {
                return new AuxiliaryEventMapFeatureCollection[size];
            }
        };
}
