/*
 * Holds a list of event reports that each fetch replaces in full and that is kept in EventReport's
 * natural order. FetchParamsBuilder turns classification filters and a map region into string
 * query parameters for fetch, which passes them with the JSON element type to the base class.
 * processJSONResponse converts the returned records to EventReport models, sorts them and swaps
 * them in. Parceling stores the list in a Bundle under one key, which the private constructor
 * called by CREATOR reads back.
 */
package crc.eventreportskit.collections;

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
import crc.apikit.ModelCollection;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.EventReport;
import crc.eventreportskit.models.json.TGEventReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventReportCollection extends ModelCollection<EventReport> implements Parcelable {
    /**
     * Unlike the map-feature builder, this one has no zoom or known keys, and it produces flat
     * strings rather than JSON.
     */
    public static class FetchParamsBuilder {
        private List<String> m_eventClassifications;
        private double m_boundsMaxLat;
        private double m_boundsMaxLon;
        private double m_boundsMinLat;
        private double m_boundsMinLon;
        
        public FetchParamsBuilder() {}
        
        public FetchParamsBuilder setEventClassifications(List<String> value) {
            m_eventClassifications = value;
            
            return this;
        }
        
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
        
        /**
         * Bounds are always sent, with 0 for any unset corner, and longitude comes before
         * latitude: southwest (10.5, 20.0) and northeast (11.0, 21.25) give
         * [20.0,10.5,21.25,11.0]. Classifications are joined with commas, so [a, b] becomes a,b,
         * and that key is absent when no list was set. maxBeginDateOffset is always 0, so the map
         * holds at most three entries.
         */
        public HashMap<String, String> toMap() {
            HashMap<String, String> params = new HashMap<String, String>(3);
            
            if (m_eventClassifications != null) {
                params.put("eventClassifications", TextUtils.join(",", m_eventClassifications));
            }
            
            StringBuilder bounds = new StringBuilder("[");
            
            bounds.append(m_boundsMinLon).append(',');
            bounds.append(m_boundsMinLat).append(',');
            bounds.append(m_boundsMaxLon).append(',');
            bounds.append(m_boundsMaxLat).append(']');
            
            params.put("bounds", bounds.toString());
            params.put("maxBeginDateOffset", "0");
            
            return params;
        }
    }
    
    private static final String EVENT_REPORTS_KEY = "eventReports";
    private static final String LOG_TAG = "EventReportCollection";
    
    public EventReportCollection() {
        super();
    }
    
    private EventReportCollection(Parcel parcel) {
        // The EventReport class loader lets the Bundle rebuild the parceled reports; the key must
        // match the one used in writeToParcel.
        Bundle bundle = parcel.readBundle(EventReport.class.getClassLoader());
        
        m_models = bundle.getParcelableArrayList(EVENT_REPORTS_KEY);
    }
    
    public String getURL(Context context) {
        // The context is unused; the endpoint path is appended to the shared base URL.
        return EventReportsController.getSharedInstance().getURL() + "/eventReports";
    }
    
    public void fetch(Context context) {
        fetch(context, TGEventReport.class, null, null);
    }
    
    public void fetch(Context context, Map<String, String> params) {
        fetch(context, TGEventReport.class, params, null);
    }
    
    /**
     * Returns null when the request failed or no list could be read, and leaves m_models unchanged
     * in that case.
     */
    public CollectionUpdateData<EventReport> processJSONResponse(ApiResponseWrapper wrapper) {
        CollectionUpdateData<EventReport> retVal = null;
        
        if (wrapper.wasRequestSuccessful()) {
            ArrayList<TGEventReport> list = null;
            
            try {
                // The generic cast checks only for an ArrayList; a wrong element type would show
                // up in the loop below.
                list = (ArrayList<TGEventReport>)wrapper.getObjectArray();
            }
            catch (ClassCastException e) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to List of TGEventReports");
            }
            
            if (list != null) {
                int numModels = list.size();
                ArrayList<EventReport> parsedList = new ArrayList<EventReport>(numModels);
    
                for (TGEventReport eventReport : list) {
                    parsedList.add(new EventReport(eventReport));
                }
    
                ArrayList<EventReport> oldModels = m_models;
                m_models = parsedList;
    
                // Sorting happens after the swap, so the stored list and the one passed to
                // CollectionUpdateData, which are the same object, both come out in order.
                // EventReport must be Comparable for this call to compile.
                Collections.sort(m_models);
    
                retVal = new CollectionUpdateData<EventReport>(m_models, null, oldModels);
            }
            else {
                CrcLogger.LOG_ERROR(LOG_TAG, "No events in our response from server");
            }
        }
        
        return retVal;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(1);
        bundle.putParcelableArrayList(EVENT_REPORTS_KEY, m_models);
        dest.writeBundle(bundle);
    }
    
    public static final Parcelable.Creator<EventReportCollection> CREATOR =
        new Parcelable.Creator<EventReportCollection>() {
        
            public EventReportCollection createFromParcel(Parcel in) {
                return new EventReportCollection(in);
            }
        
            public EventReportCollection[] newArray(int size) {
                return new EventReportCollection[size];
            }
        };
}
