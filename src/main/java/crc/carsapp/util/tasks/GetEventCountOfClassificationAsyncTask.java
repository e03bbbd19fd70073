/*
 * Asks a count endpoint, on a background thread, whether any events exist for a given
 * classification, and reports the answer to the map manager fragment. The URL is the single
 * execute argument, while the classification list is fixed at construction and handed back
 * unchanged with the result, so the fragment can tell which query answered. The fragment is held
 * weakly.
 */
package crc.carsapp.util.tasks;

import android.os.AsyncTask;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.carsapp.fragments.MapManagerFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class GetEventCountOfClassificationAsyncTask extends AsyncTask<String, Void, Boolean> {
    private final static String LOG_TAG = "GetEventCountOfClassificationAsyncTask";
    private final WeakReference<MapManagerFragment> m_mapManagerFragment;
    /**
     * Kept only to identify the query in the callback; it is not read during the request.
     */
    private final List<String> m_eventClassification;

    public GetEventCountOfClassificationAsyncTask(final MapManagerFragment mapManagerFragment,
                                                  final List<String> eventClassification) {
        m_mapManagerFragment = new WeakReference<>(mapManagerFragment);
        m_eventClassification = eventClassification;
    }

    @Override
    protected Boolean doInBackground(String... urlObjects) {
        Boolean classificationContainsEvents = false;

        // A wrong argument count is logged and answered with false instead of throwing.
        if (urlObjects.length != 1) {
            // The first object must be the url string!
            CrcLogger.LOG_ERROR(LOG_TAG, "One url string must be passed to execute GetEventCountOfClassificationAsyncTask");
            return classificationContainsEvents;
        }

        final ApiResponseWrapper response = NetworkingHelper.jsonGETRequest(urlObjects[0], Integer.class);
        if (!response.wasRequestSuccessful()) {
            return classificationContainsEvents;
        }

        final Object eventsCountObj = response.getFirstInstance();
        if (eventsCountObj != null && eventsCountObj instanceof Integer) {
            // A count of 3 gives true and 0 gives false; failed requests and bodies that are not
            // an Integer also report false, so the fragment sees no events rather than an error.
            classificationContainsEvents = ((Integer) eventsCountObj > 0);
        }

        return classificationContainsEvents;
    }

    @Override
    protected void onPostExecute(Boolean classificationContainsEvents) {
        if (m_mapManagerFragment != null) {
            final MapManagerFragment mapManagerFragment = m_mapManagerFragment.get();

            // Skipped if the fragment was collected during the request.
            if (mapManagerFragment != null) {
                mapManagerFragment.areEventsOfTypeAvailable(m_eventClassification, classificationContainsEvents);
            }
        }
    }
}
