/*
 * The event delays from the last successful fetch are kept both as the base list and as a map by
 * event id, which getEventDelay reads. processJSONResponse builds the new map first and only then
 * swaps the list and map in together, so a failed or unparseable response keeps the previous set.
 * The feed URL is read from EventDelayController on every fetch, so a changed base URL applies
 * from the next fetch.
 */
package crc.carsapp.modules.delay;

import android.content.Context;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The current delays of events, fetched from the delay feed at EventDelayController's URL. Each
 * fetch replaces the whole set.
 */
public class EventDelayCollection extends ModelCollection<EventDelay> {
    private static final String LOG_TAG = "EventDelayCollection";
    /**
     * This instance is made lazily under the class lock by getSharedInstance, so every caller
     * shares one set of delays.
     */
    private static EventDelayCollection SHARED_INSTANCE = null;

    /**
     * Replaced, never changed, so readers on the UI thread see a whole set.
     */
    private volatile Map<String, EventDelay> m_delaysByEventId = Collections.emptyMap();

    public static synchronized EventDelayCollection getSharedInstance() {
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new EventDelayCollection();
        }

        return SHARED_INSTANCE;
    }

    /**
     * @return the delay of the event with this id, or null when the feed reports none
     */
    public EventDelay getEventDelay(String eventId) {
        // The guard matters because a HashMap accepts a null key and would return a delay stored
        // under a null event id.
        if (eventId == null) {
            return null;
        }
        return m_delaysByEventId.get(eventId);
    }

    @Override
    public String getURL(Context context) {
        return EventDelayController.getSharedInstance().getURL() + "/eventDelays";
    }

    @Override
    public void fetch(Context context) {
        fetch(context, EventDelay.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> requestParams) {
        fetch(context, EventDelay.class, requestParams, null);
    }

    @Override
    public CollectionUpdateData<EventDelay> processJSONResponse(ApiResponseWrapper response) {
        CollectionUpdateData<EventDelay> updateData = null;

        if (response.wasRequestSuccessful()) {
            ArrayList<EventDelay> newObjects = null;
            try {
                newObjects = (ArrayList<EventDelay>) response.getObjectArray();
            } catch (ClassCastException exception) {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of EventDelays");
            }

            if (newObjects != null) {
                // The map is sized to the response. When two delays share an event id, the later
                // one in the feed wins, e.g. a feed holding "E1" twice keeps only the second.
                HashMap<String, EventDelay> delaysByEventId = new HashMap<>(newObjects.size());
                for (EventDelay delay : newObjects) {
                    delaysByEventId.put(delay.getEventId(), delay);
                }

                // The old list is kept so the update data can report what was replaced.
                ArrayList<EventDelay> oldModelsList = m_models;
                m_models = newObjects;
                m_delaysByEventId = delaysByEventId;
                updateData = new CollectionUpdateData<>(m_models, null, oldModelsList);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "EventDelay array list is NULL. Cannot process");
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Request for EventDelays was not successful. Reason is " + response.getErrorMessage());
        }

        // The result is null on any failure, leaving both m_models and the map as they were.
        return updateData;
    }
}
