/*
 * Drives the start screen under Robolectric against a shared test backend. It checks that the
 * layer menu lists the expected layers, that tapping layers adds or removes map markers and legend
 * entries, and that the choice survives a second launch of the activity. Helpers read the menu's
 * labels through its adapter, tap a row found by its label, gather the shown texts of a view tree,
 * and look for a marker at the incident's position. After each test every launched screen is
 * stopped, so the next test starts fresh.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.R;
import crc.carsapp.start.MapContents;
import crc.carsapp.testing.BackendRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The layers menu and the legend of the start screen. */
@RunWith(RobolectricTestRunner.class)
public class LayersAndLegendTest
{
    /**
     * Created once for the whole class rather than once per test.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @After
    public void stopScreens()
    {
        // Runs after each test, so no activity launched here is still running when the next test
        // launches its own.
        RootActivityRun.stopAll();
    }

    /** The crash on I-235, the sample data's one event of the incidents layer in the default area. */
    private static final LatLng INCIDENT = new LatLng(41.5925, -93.65);

    /**
     * Builds each row through the adapter rather than reading rows on screen, so all entries are
     * returned in adapter order, including any scrolled out of view.
     */
    private static List<String> menuNames(StickyListHeadersListView menu)
    {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = menu.getWrappedList().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Passing no view to reuse makes the adapter inflate a fresh row, so no recycled row's
            // text can leak into the list.
            View row = adapter.getView(i, null, menu.getWrappedList());
            names.add(((TextView)row.findViewById(R.id.menu_item_textview)).getText().toString());
        }
        return names;
    }

    private static void tapLayer(StickyListHeadersListView menu, String name)
    {
        // The label's index in menuNames matches the adapter position because both come from the
        // same adapter; a duplicated label resolves to its first row.
        int position = menuNames(menu).indexOf(name);
        assertTrue(name + " is in the menu", position >= 0);
        // Clicks the inner list directly, using the position as both position and id, with no row
        // view.
        menu.getWrappedList().performItemClick(null, position, position);
    }

    /**
     * Collects texts depth-first. isShown also requires every ancestor to be visible, so a hidden
     * legend yields no texts even though its TextViews exist.
     */
    private static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown())
        {
            texts.add(((TextView)view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static boolean hasIncidentMarker(GoogleMap map)
    {
        for (Marker marker : MapContents.shapes(map, Marker.class))
        {
            // Coordinates are doubles, so they are matched within 1e-6 degrees on each axis rather
            // than by equality.
            if (Math.abs(marker.getPosition().latitude - INCIDENT.latitude) < 1e-6
                    && Math.abs(marker.getPosition().longitude - INCIDENT.longitude) < 1e-6)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theMenuListsTheAvailableLayersAndItsChoicesChangeTheMapAndLegendAndAreKept()
    {
        RootActivityRun.startedBefore();
        ActivityController<RootActivity> first = RootActivityRun.launch();
        RootActivity activity = first.get();
        GoogleMap map = RootActivityRun.loadedMap(activity);

        // the legend shows the selected layers once they were checked
        View legend = activity.findViewById(R.id.legend_layout);
        RootActivityRun.waitFor("the legend", () -> legend.getVisibility() == View.VISIBLE);
        assertTrue(texts(legend).contains("Incident"));
        assertFalse(texts(legend).contains("Camera"));

        activity.findViewById(R.id.layer_button).performClick();
        StickyListHeadersListView menu = activity.findViewById(R.id.layer_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // every layer but the event layer of which the service counts no events
        assertEquals(java.util.Arrays.asList("Incidents", "Road Work", "Closures", "Road Conditions", "Special Events", "Flooding",
                "Traffic Speeds", "Cameras", "Message Signs", "Weather Stations", "Snowplow Locations", "Snowplow Cameras",
                "Rest Areas", "Weigh Stations"), menuNames(menu));

        // Waiting for the marker first means its later disappearance shows the tap removed it, and
        // not merely that events had not loaded yet.
        RootActivityRun.waitFor("the incident", () -> hasIncidentMarker(map));
        // the start's event fetches answer in any order: let them all land before choosing
        RootActivityRun.settle();
        // Incidents starts selected (the legend showed Incident), so this tap turns it off;
        // Cameras starts unselected, so the next tap turns it on.
        tapLayer(menu, "Incidents");
        RootActivityRun.waitFor("the incident to go", () -> !hasIncidentMarker(map));
        tapLayer(menu, "Cameras");
        // Opens the legend so the newly added Camera entry is shown and texts can see it.
        activity.findViewById(R.id.legend_button).performClick();
        RootActivityRun.waitFor("the cameras' legend", () -> texts(legend).contains("Camera"));

        // the choice outlives the screen
        RootActivityRun.stop(first);
        RootActivity second = RootActivityRun.launch().get();
        GoogleMap secondMap = RootActivityRun.loadedMap(second);
        // Any marker showing means events have loaded on the new screen, so the missing incident
        // marker below reflects the kept choice rather than slow loading.
        RootActivityRun.waitFor("the road work", () -> MapContents.shapes(secondMap, Marker.class).size() > 0);
        assertFalse(hasIncidentMarker(secondMap));
        second.findViewById(R.id.layer_button).performClick();
        StickyListHeadersListView secondMenu = second.findViewById(R.id.layer_menu);
        int incidents = menuNames(secondMenu).indexOf("Incidents");
        // The adapter item at the Incidents position is its layer model; its unselected state
        // shows the saved choice also reaches the menu.
        assertFalse(((crc.carsapp.models.mapLayer.MapLayerModel)secondMenu.getWrappedList().getAdapter().getItem(incidents)).isSelected());
    }
}
