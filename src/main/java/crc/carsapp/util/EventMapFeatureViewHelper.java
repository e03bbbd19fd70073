/*
 * Picks the icon name for an event map feature, preferring its delay icon when the shared delay
 * collection reports a current delay for the feature's id.
 */
package crc.carsapp.util;

import crc.apikit.CrcLogger;
import crc.carsapp.modules.delay.EventDelay;
import crc.carsapp.modules.delay.EventDelayCollection;
import crc.eventreportskit.models.EventMapFeature;

public class EventMapFeatureViewHelper {
    private static final String LOG_TAG = "EventMapFeatureViewHelper";

    public static String getIconNameForEventMapFeature(EventMapFeature feature) {
        EventDelayCollection delayCollection = EventDelayCollection.getSharedInstance();

        String iconName;
        EventDelay eventDelay = delayCollection.getEventDelay(feature.getId());

        if (eventDelay != null && eventDelay.hasCurrentDelay()) {
            iconName = feature.getDelayIconName();

            // A missing or empty delay icon falls back to the regular icon and is logged at info
            // level.
            if (iconName == null || iconName.isEmpty()) {
                CrcLogger.LOG_INFO(LOG_TAG, "There is a delay for " + feature.getId() + " but no delay icon. Using regular icon.");
                iconName = feature.getIconName();
            }
        }
        else {
            iconName = feature.getIconName();
        }

        return iconName;
    }
}
