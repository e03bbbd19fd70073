package crc.carsapp.modules.delay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import crc.apikit.Fetchable;
import crc.carsapp.testing.BackendRule;
import crc.carsapp.util.AppModuleConfigurator;
import crc.carsapp.util.EventMapFeatureViewHelper;
import crc.eventreportskit.models.EventMapFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * The delay feed, polled from the backend stand-in as the map does, switches the icons of the
 * events with a current delay to their delay icons.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDelayFeedTest
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    private final Context m_context = RuntimeEnvironment.getApplication();

    /** Fetches and waits, on the main looper, for the listener to hear of it. */
    private static void fetchAndWait(Fetchable fetchable, Runnable fetch) throws InterruptedException
    {
        final List<Object> outcome = new ArrayList<>();
        Fetchable.FetchableListener listener = new Fetchable.FetchableListener()
        {
            @Override
            public void onFetchableUpdate(Fetchable f, Object data)
            {
                outcome.add("update");
            }

            @Override
            public void onFetchableFailure(Fetchable f, int errorCode)
            {
                outcome.add(errorCode);
            }
        };
        fetchable.addListener(listener);
        fetch.run();
        long deadline = System.currentTimeMillis() + 10000;
        while (outcome.isEmpty() && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        fetchable.removeListener(listener);
        assertEquals("update", outcome.isEmpty() ? "no answer" : outcome.get(0));
    }

    private EventMapFeature fetchFeature(String id) throws InterruptedException
    {
        final EventMapFeature feature = new EventMapFeature(id);
        fetchAndWait(feature, () -> feature.fetch(m_context));
        return feature;
    }

    @Test
    public void eventsDelayedNowTakeTheirDelayIcon() throws Exception
    {
        // The feed's URL comes from tgdelay_api_base, as the app configures it at start.
        AppModuleConfigurator.getSharedInstance().configure(m_context);
        assertTrue(AppModuleConfigurator.isDelayEnabled(m_context));

        EventMapFeature queued = fetchFeature("evt-102");
        EventMapFeature flowing = fetchFeature("evt-104");
        EventMapFeature notBegun = fetchFeature("evt-106");

        final EventDelayCollection delays = EventDelayCollection.getSharedInstance();
        fetchAndWait(delays, () -> delays.fetch(m_context));

        // evt-102: traffic crawls along its 4.4 miles at 30 mph instead of 65, 5 minutes lost.
        assertEquals(5, delays.getEventDelay("evt-102").getCurrentDelayInMinutes());
        assertEquals("/eventIcons/delay.png", EventMapFeatureViewHelper.getIconNameForEventMapFeature(queued));
        // evt-104 flows at full speed; evt-106 has not begun, so the feed leaves it out.
        assertEquals(0, delays.getEventDelay("evt-104").getCurrentDelayInMinutes());
        assertEquals("/eventIcons/winter.png", EventMapFeatureViewHelper.getIconNameForEventMapFeature(flowing));
        assertEquals(null, delays.getEventDelay("evt-106"));
        assertEquals("/eventIcons/roadwork.png", EventMapFeatureViewHelper.getIconNameForEventMapFeature(notBegun));
    }
}
