/*
 * Fetches event reports that lie along a GeoJSON geometry and holds them as this collection's
 * models. fetchEventsAlongGeometry builds a JSON request body and queues a POST on
 * m_executorService. That task passes the response to processJSONResponse, which converts each
 * TGEventReport into an EventReport, replaces m_models and notifies listeners, or sends listeners
 * an error message instead. As a Parcelable, the collection stores its model list in a one-entry
 * Bundle.
 */
package crc.eventreportskit.collections;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.GeometryCollection;
import crc.apikit.NetworkingHelper;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.EventReport;
import crc.eventreportskit.models.json.TGEventReport;

import java.util.ArrayList;
import java.util.List;

public class EventReportGeometryCollection extends GeometryCollection<EventReport> implements Parcelable {
    private static final String LOG_TAG = "EventReportGeometryCollection";
    private static final String EVENT_REPORT_GEOMETRY_COLLECTION_EVENT_REPORTS_KEY = "eventReports";

    public EventReportGeometryCollection() {}

    /**
     * Rebuilds the collection from a parcel written by writeToParcel. EventReport's class loader
     * lets the Bundle recreate the parcelled reports. A missing list becomes an empty list, so
     * m_models is never left null here.
     */
    private EventReportGeometryCollection(Parcel source) {
        Bundle bundle = source.readBundle(EventReport.class.getClassLoader());
        ArrayList<EventReport> test = bundle.getParcelableArrayList(EVENT_REPORT_GEOMETRY_COLLECTION_EVENT_REPORTS_KEY);

        if (test != null) {
            m_models = test;
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Models are null coming from parcel. Setting to empty list");
            m_models = new ArrayList<>(0);
        }
    }

    public void fetchEventsAlongGeometry(ObjectNode geoJSONGeometry, List<String> eventClassifications) {
        // The base URL is read from the shared controller on every call, so a changed endpoint
        // takes effect on the next fetch.
        final String URL_STRING = EventReportsController.getSharedInstance().getURL() + "/eventReports/geometryFilter";

        /* Format the query parameters and log out their values. */
        final ObjectNode QUERY_PARAMS = JsonNodeFactory.instance.objectNode();

        QUERY_PARAMS.set("geometry", geoJSONGeometry);
        // These priority, padding and date-offset values are fixed and sent with every request;
        // only the geometry and the classifications change from call to call.
        QUERY_PARAMS.put("minPriority", 0);
        QUERY_PARAMS.put("maxPriority", 10);
        QUERY_PARAMS.put("geometryPadding", 0.001);
        QUERY_PARAMS.put("maxBeginDateOffset", 0);

        ArrayNode eventClassificationsArrayNode = QUERY_PARAMS.putArray("eventClassifications");
        // An empty list sends an empty array. A null list throws NullPointerException here, before
        // any request is queued.
        for (String classification : eventClassifications) {
            eventClassificationsArrayNode.add(classification);
        }

        CrcLogger.LOG_INFO(LOG_TAG, "query params = " + QUERY_PARAMS.toString());

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The request runs on whatever thread m_executorService uses for the task, and
                // processJSONResponse runs on that same thread, so listeners are notified from
                // there.
                ApiResponseWrapper result = NetworkingHelper.jsonPOSTRequest(URL_STRING, QUERY_PARAMS, TGEventReport.class);
                processJSONResponse(result);
            }
        };
        m_executorService.execute(runnable);
    }

    public void processJSONResponse(ApiResponseWrapper responseWrapper) {
        if (responseWrapper.wasRequestSuccessful()) {
            ArrayList<TGEventReport> modelList = null;

            try {
                // The cast is unchecked. It fails only when the wrapper holds something other than
                // an ArrayList, because element types are not checked at runtime.
                modelList = (ArrayList<TGEventReport>) responseWrapper.getObjectArray();
            }
            catch (ClassCastException e) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of TGEventReports");
            }

            if (modelList != null) {
                ArrayList<EventReport> newEvents = new ArrayList<>(modelList.size());
                for (TGEventReport report : modelList) {
                    newEvents.add(new EventReport(report));
                }

                // The new list replaces the old models outright rather than merging with them, so
                // any report missing from this response is dropped.
                m_models = newEvents;
                CrcLogger.LOG_INFO(LOG_TAG, "Fetched " + m_models.size() + " events along our route");
                notifyListenersOfUpdate();
            }
            else {
                notifyListenersOfError("Internal casting error FIXME");
            }
        }
        else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetched failed. Reason is " + responseWrapper.getErrorMessage());
            notifyListenersOfError(responseWrapper.getErrorMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle(1);
        bundle.putParcelableArrayList(EVENT_REPORT_GEOMETRY_COLLECTION_EVENT_REPORTS_KEY, m_models);
        parcel.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required field for Parcelable
     */
    public static final Parcelable.Creator<EventReportGeometryCollection> CREATOR = new Parcelable.Creator<EventReportGeometryCollection>() {
        @Override
        public EventReportGeometryCollection createFromParcel(Parcel parcel) {
            return new EventReportGeometryCollection(parcel);
        }

        @Override
        public EventReportGeometryCollection[] newArray(int i) {
            return new EventReportGeometryCollection[i];
        }
    };
}
