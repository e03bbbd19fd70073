/*
 * Asks a count endpoint, on a background thread, how many events a map layer holds, and marks the
 * layer available when the count is above zero. The URL arrives as the single execute argument;
 * the layer is held weakly, so a collected layer is simply not updated.
 */
package crc.carsapp.util.tasks;

import android.os.AsyncTask;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.carsapp.models.mapLayer.MapLayerModel;

import java.lang.ref.WeakReference;

public class CheckEventLayerAvailabilityAsyncTask extends AsyncTask<String, Void, Boolean> {
    private final static String LOG_TAG = "CheckEventLayerAvailabilityAsyncTask";
    private final WeakReference<MapLayerModel> m_mapLayerModel;

    public CheckEventLayerAvailabilityAsyncTask(final MapLayerModel mapLayerModel) {
        m_mapLayerModel = new WeakReference<>(mapLayerModel);
    }

    @Override
    protected Boolean doInBackground(String... urlObjects) {
        Boolean eventLayerContainsEvents = false;

        // Any argument count other than one is logged and treated as no events rather than thrown.
        if (urlObjects.length != 1) {
            // The first object must be the url string!
            CrcLogger.LOG_ERROR(LOG_TAG, "One url string must be passed to execute CheckEventLayerAvailabilityAsyncTask");
            return eventLayerContainsEvents;
        }

        // The body is parsed as a bare Integer; a failed request leaves the answer false.
        final ApiResponseWrapper response = NetworkingHelper.jsonGETRequest(urlObjects[0], Integer.class);
        if (!response.wasRequestSuccessful()) {
            return eventLayerContainsEvents;
        }

        final Object eventsCountObj = response.getFirstInstance();
        if (eventsCountObj != null && eventsCountObj instanceof Integer) {
            // A count of 0 gives false and 5 gives true; a body that is not an Integer keeps
            // false.
            eventLayerContainsEvents = ((Integer) eventsCountObj > 0 ? true : false);
        }

        return eventLayerContainsEvents;
    }

    @Override
    protected void onPostExecute(Boolean eventLayerContainsEvents) {
        if (m_mapLayerModel != null) {
            final MapLayerModel mapLayerModel = m_mapLayerModel.get();

            // The layer may have been collected while the request ran, in which case setAvailable
            // is skipped.
            if (mapLayerModel != null) {
                mapLayerModel.setAvailable(eventLayerContainsEvents);
            }
        }
    }
}
