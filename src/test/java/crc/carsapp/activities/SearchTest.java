/*
 * Drives search from the map screen under Robolectric: each test launches the root activity, taps
 * the footer search button, and builds SearchActivity from the intent the map started. It then
 * works the search's screens, and returnToMap hands the result back to the map before the test
 * checks the camera or the drawn polylines. m_searchIntent and m_opened are shared between
 * helpers: openSearch must run before returnToMap, and every controller recorded is wound down
 * after the test. Failure paths run inside NetworkDown and read dialogs by fragment tag or as the
 * latest alert. One test swaps in a Resources shadow that turns accounts off.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

import crc.carsapp.R;
import crc.carsapp.modules.search.SearchActivity;
import crc.carsapp.modules.userTrips.EditUserTripActivity;
import crc.carsapp.modules.userTrips.EditedUserTripController;
import crc.carsapp.start.MapContents;
import crc.carsapp.testing.BackendRule;
import crc.usertripskit.models.Waypoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Search from the map's search button against the stand-in: zoom to a place (Places) or to the
 * device, choose a roadway (route statistics, route shapes), pick a route (the trip editor).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    /**
     * One backend for the whole class, set up once around all its tests.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /**
     * Tolerance in degrees for coordinates expected exactly, far tighter than the 1e-3 used where
     * the camera is only near the target.
     */
    private static final double EPSILON = 1e-6;

    /**
     * Controllers of activities this class builds itself; stopScreens winds each one down.
     */
    private final List<ActivityController<?>> m_opened = new ArrayList<>();

    /** The intent the map started the search with. */
    private Intent m_searchIntent;

    @After
    public void stopScreens()
    {
        for (ActivityController<?> controller : m_opened)
        {
            // Pause, stop, destroy follows the lifecycle order; without it these activities would
            // stay alive into the next test.
            controller.pause().stop().destroy();
        }
        RootActivityRun.stopAll();
    }

    @Test
    public void zoomsToAPickedPlaceAndToTheDevice()
    {
        RootActivityRun.startedBefore();
        // Granted before launch, so the permission already holds when the map screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity root = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(root);

        // typing lists the stand-in's places that match; picking one zooms the map to its viewport
        SearchActivity search = openZoomToPlace(root);
        AutoCompleteTextView place = search.findViewById(R.id.your511_edit_waypoint_edittext);
        // typePlace returns rows in adapter order, so the expected list's order matters too.
        List<String> rows = typePlace(place, "Des Moines");
        assertEquals(List.of("Downtown Des Moines, Des Moines, IA, USA", "Des Moines Airport, Fleur Dr, Des Moines, IA, USA",
                "West Des Moines, West Des Moines, IA, USA"), rows);
        // Index 1 is the airport, so this checks a row other than the first.
        pickPlace(place, 1);
        // The search finishes once the place's details are in; only then is its result set for the
        // map.
        RootActivityRun.waitFor("the place's details", search::isFinishing);
        returnToMap(root, search);
        // Only latitude is waited on; the visible region check below covers the longitude.
        RootActivityRun.waitFor("zooming to the airport", () -> Math.abs(map.getCameraPosition().target.latitude - 41.534) < 1e-3);
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        assertTrue(visible.contains(new LatLng(41.534, -93.6631)));
        // A zoom above 13 separates the place's viewport from the fixed zoom 11 used for the
        // device below.
        assertTrue("the place's viewport fills the map", map.getCameraPosition().zoom > 13);

        // "use current location" names the device's position after the nearest place and centres on it
        RootActivityRun.setDevicePosition(41.7300, -93.6010);
        // The position is set before the search opens, so the button finds it already known.
        search = openZoomToPlace(root);
        search.findViewById(R.id.your511_use_current_location_button).performClick();
        RootActivityRun.waitFor("the reverse geocoding", search::isFinishing);
        returnToMap(root, search);
        // Adding 93.601 gives the difference from longitude -93.601.
        RootActivityRun.waitFor("centring on the device", () -> Math.abs(map.getCameraPosition().target.latitude - 41.73) < EPSILON
                && Math.abs(map.getCameraPosition().target.longitude + 93.601) < EPSILON);
        assertEquals(11f, map.getCameraPosition().zoom, 1e-3);
    }

    /**
     * Without a position, with a text no place matches, with the network down for the place's
     * details, or for naming the device's position.
     */
    @Test
    public void placeFailuresShowTheirDialogs() throws Exception
    {
        RootActivityRun.startedBefore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity root = RootActivityRun.launch().get();
        RootActivityRun.loadedMap(root);

        // the device's position is not known yet
        SearchActivity search = openZoomToPlace(root);
        // No position has been set in this test, so the button takes the unknown-location path.
        search.findViewById(R.id.your511_use_current_location_button).performClick();
        // Message dialogs are found by this tag in the search's support fragment manager.
        AlertDialog dialog = waitForAlert(search, "UserMessageDialogFragment");
        assertEquals("Location Unavailable", title(dialog));
        assertEquals("Your current location cannot be found. Check that location is on and that "
                + root.getString(R.string.app_name) + " may use it.", message(dialog));
        // Dismissed so the next waitForAlert on the same tag does not return this dialog while it
        // still shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the place is listed, then the connection drops before its details come
        AutoCompleteTextView place = search.findViewById(R.id.your511_edit_waypoint_edittext);
        assertEquals(List.of("Ankeny, Ankeny, IA, USA"), typePlace(place, "Ankeny"));
        // a text no place matches (the stand-in answers ZERO_RESULTS) empties the list
        place.setText("Ankeny Zoo");
        // The list must empty first; otherwise the next typePlace could return the stale Ankeny
        // row before the new query answers.
        RootActivityRun.waitFor("the old place to leave the list", () -> place.getAdapter().getCount() == 0);
        assertEquals(List.of("Ankeny, Ankeny, IA, USA"), typePlace(place, "Ankeny"));
        // The network is down only around the pick, so only the details request fails and later
        // steps have a connection again.
        try (NetworkDown down = new NetworkDown())
        {
            pickPlace(place, 0);
            dialog = waitForAlert(search, "UserMessageDialogFragment");
        }
        assertEquals("The details of this place could not be retrieved.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse("the search stays open", search.isFinishing());

        // with a position but no connection to name it; cancelling the editor goes back to the search's choices
        RootActivityRun.setDevicePosition(41.60, -93.60);
        // Cancel sits in the action bar's custom view, not in the content, so it is looked up
        // there.
        Button cancel = search.getActionBar().getCustomView().findViewById(R.id.uikit_cancel_button);
        cancel.performClick();
        RootActivityRun.waitFor("the search's choices", () -> search.findViewById(R.id.search_zoom_to_place_button) != null);
        search.findViewById(R.id.search_zoom_to_place_button).performClick();
        RootActivityRun.waitFor("the place editor", () -> search.findViewById(R.id.your511_use_current_location_button) != null);
        // The position is known this time, so only the naming request fails.
        try (NetworkDown down = new NetworkDown())
        {
            search.findViewById(R.id.your511_use_current_location_button).performClick();
            dialog = waitForAlert(search, "UserMessageDialogFragment");
        }
        assertEquals("Your current location is not known.", message(dialog));
        assertFalse(search.isFinishing());
    }

    /** With accounts on, "Plan a Route" opens the trip editor starting at the device's position. */
    @Test
    public void pickARouteOpensTheTripEditorAtTheDevice()
    {
        RootActivityRun.startedBefore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Set before launch, so the trip's first waypoint can take the device's position.
        RootActivityRun.setDevicePosition(41.5868, -93.625);
        RootActivity root = RootActivityRun.launch().get();
        RootActivityRun.loadedMap(root);

        SearchActivity search = openSearch(root);
        // Accounts are on here, so Choose a Road is hidden; openChooseRoadway checks the opposite
        // for Plan a Route.
        assertEquals(View.GONE, search.findViewById(R.id.search_choose_roadway_button).getVisibility());
        search.findViewById(R.id.search_pick_route_button).performClick();
        // Robolectric only records the start, returning null if nothing was started for a result.
        ShadowActivity.IntentForResult started = shadowOf(search).getNextStartedActivityForResult();
        assertNotNull("the trip editor opened", started);
        assertEquals(EditUserTripActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built by hand from the recorded intent and added to m_opened, so stopScreens tears it
        // down.
        ActivityController<EditUserTripActivity> controller = Robolectric.buildActivity(EditUserTripActivity.class, started.intent).setup();
        m_opened.add(controller);
        EditUserTripActivity editor = controller.get();
        RootActivityRun.waitFor("the waypoint list", () -> editor.findViewById(R.id.your511_edit_trip_destinations_list_view) != null);

        ListView waypoints = editor.findViewById(R.id.your511_edit_trip_destinations_list_view);
        // texts joins a row's labels with a space, so several TextViews in the first row read as
        // one string.
        assertEquals("Delete A Your location", texts(waypoints).get(0));
        // The row shows only a label, so the coordinate is read from the shared controller's trip.
        Waypoint start = EditedUserTripController.getSharedInstance().getUserTripBeingEdited().getWaypoints().get(0);
        assertEquals(41.5868, start.getCoordinate().latitude, EPSILON);
        assertEquals(-93.625, start.getCoordinate().longitude, EPSILON);
    }

    /**
     * With accounts off (another deployment's setting), "Choose a Road": a predefined road, then
     * searches with none, several and one match, and one with the network down; the chosen road's
     * shape is drawn and fitted.
     */
    @Test
    @Config(shadows = ShadowResourcesWithoutAccounts.class)
    public void chooseARoadwayHighlightsItsShape() throws Exception
    {
        // No location permission is granted; this test does not use the device's position.
        RootActivityRun.startedBefore();
        RootActivity root = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(root);

        // a predefined road of R.xml.predefined_roads
        SearchActivity search = openChooseRoadway(root);
        GridView grid = search.findViewById(R.id.predefined_areas_grid);
        assertEquals(List.of("I-35", "I-80", "I-235", "US 65"), texts(grid));
        // The grid's cells are matched by their joined text, as the user would pick them.
        clickRow(grid, "I-235");
        RootActivityRun.waitFor("the road's choice", search::isFinishing);
        returnToMap(root, search);
        RootActivityRun.waitFor("the I-235 highlight", () -> highlights(root, map).size() == 1);
        assertEquals(List.of(new LatLng(41.58, -93.74), new LatLng(41.59, -93.68), new LatLng(41.595, -93.62), new LatLng(41.6, -93.56),
                new LatLng(41.64, -93.52)), highlights(root, map).get(0).getPoints());
        // The bounds are the corners of the five points above.
        assertFitted(map, new LatLngBounds(new LatLng(41.58, -93.74), new LatLng(41.64, -93.52)));

        // a search with no match says so and stays; one with several lists them with their counts
        search = openChooseRoadway(root);
        EditText box = search.findViewById(R.id.search_roadway_edittext);
        box.setText("Hwy 99");
        // IME_ACTION_SEARCH acts as the keyboard's search key.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // waitForLatestAlert skips the progress dialog the search shows first.
        AlertDialog none = waitForLatestAlert();
        assertEquals("No Roads Found", title(none));
        assertEquals("No road matches \"Hwy 99\".", message(none));
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView toggle = search.findViewById(R.id.toggle_results_btn);
        assertEquals("Show all roads", toggle.getText().toString());

        // with the network down the search's progress dialog closes and the search stays
        box.setText("i-");
        try (NetworkDown down = new NetworkDown())
        {
            box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Read right after the action, while the request is still running without a network; a
            // ProgressDialog is an AlertDialog, so the latest alert is it.
            ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("the search's progress dialog", progress.isShowing());
            // The wait stays inside the try, so the dialog must close because of the failure, not
            // after the network returns.
            RootActivityRun.waitFor("the progress dialog to close", () -> !progress.isShowing());
        }
        assertFalse(search.isFinishing());

        box.setText("i-");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.findViewById(R.id.search_list_view);
        // getCount includes header views, so rows exist only once it exceeds the header count.
        RootActivityRun.waitFor("the roads found", () -> results.getCount() > results.getHeaderViewsCount());
        assertEquals(List.of("I-35 1 report", "I-80 2 reports", "I-235 1 report"), texts(results));
        assertEquals("Clear results", toggle.getText().toString());
        clickRow(results, "I-80 2 reports");
        RootActivityRun.waitFor("the road's choice", search::isFinishing);
        returnToMap(root, search);
        // The first point tells I-80 apart from the earlier I-235 highlight, as both leave exactly
        // one highlight.
        RootActivityRun.waitFor("the I-80 highlight", () -> highlights(root, map).size() == 1
                && highlights(root, map).get(0).getPoints().get(0).equals(new LatLng(41.62, -93.85)));
        assertFitted(map, new LatLngBounds(new LatLng(41.62, -93.85), new LatLng(41.68, -93.45)));

        // a search with one match picks it at once
        search = openChooseRoadway(root);
        box = search.findViewById(R.id.search_roadway_edittext);
        box.setText("65");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A single match finishes the search without showing a list.
        RootActivityRun.waitFor("the only road", search::isFinishing);
        returnToMap(root, search);
        RootActivityRun.waitFor("the US 65 highlight", () -> highlights(root, map).size() == 1
                && highlights(root, map).get(0).getPoints().get(0).equals(new LatLng(41.45, -93.5)));
    }

    /** Taps the map's search button. */
    private SearchActivity openSearch(RootActivity root)
    {
        footerButton(root, R.string.footer_search).performClick();
        ShadowActivity.IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
        assertNotNull("search opened", started);
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());
        // Kept so returnToMap can hand the result back for this same request.
        m_searchIntent = started.intent;
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, started.intent).setup();
        m_opened.add(controller);
        SearchActivity search = controller.get();
        // setup has run, but the search's first screen may still be coming, so the wait covers it.
        RootActivityRun.waitFor("the search screen", () -> search.findViewById(R.id.search_zoom_to_place_button) != null);
        return search;
    }

    /** Taps the map's search button, then "Choose a Road". */
    private SearchActivity openChooseRoadway(RootActivity root)
    {
        SearchActivity search = openSearch(root);
        // Confirms accounts are off; this helper only suits the test that shadows them away.
        assertEquals(View.GONE, search.findViewById(R.id.search_pick_route_button).getVisibility());
        search.findViewById(R.id.search_choose_roadway_button).performClick();
        RootActivityRun.waitFor("the roadway search", () -> search.findViewById(R.id.predefined_areas_grid) != null);
        return search;
    }

    /** The texts of the rows an adapter view shows (a row's texts joined by a space), headers left out. */
    private static List<String> texts(AdapterView<?> view)
    {
        // Only laid-out children are read, so rows scrolled out of view are missing from the list.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++)
        {
            int position = view.getPositionForView(view.getChildAt(i));
            // Rows whose item is null, such as headers added without data, are left out.
            if (view.getItemAtPosition(position) != null)
            {
                rows.add(joinedText(view.getChildAt(i)));
            }
        }
        return rows;
    }

    /**
     * Depth first: a TextView gives its text, a group joins its children's non-empty texts with
     * one space, and any other view gives an empty string.
     */
    private static String joinedText(View view)
    {
        if (view instanceof TextView)
        {
            return ((TextView) view).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                String part = joinedText(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty())
                {
                    parts.add(part);
                }
            }
        }
        return String.join(" ", parts);
    }

    /** Taps the shown row with the text. */
    private static void clickRow(AdapterView<?> view, String text)
    {
        // Only shown rows are searched, so a row scrolled out of view cannot be clicked.
        for (int i = 0; i < view.getChildCount(); i++)
        {
            View row = view.getChildAt(i);
            if (joinedText(row).equals(text))
            {
                int position = view.getPositionForView(row);
                // performItemClick calls the item click listener with the row's position and id,
                // as a real tap would.
                view.performItemClick(row, position, view.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(view));
    }

    /** The map's highlighted roads: the polylines as wide as the highlight (16 dp). */
    private static List<Polyline> highlights(RootActivity root, GoogleMap map)
    {
        // The width is scaledDensity times 16, truncated to a whole number and compared with ==,
        // so it must match exactly: scaledDensity 2 gives 32.
        float width = (int) (root.getResources().getDisplayMetrics().scaledDensity * 16);
        List<Polyline> lines = new ArrayList<>();
        for (Polyline line : MapContents.shapes(map, Polyline.class))
        {
            if (line.getWidth() == width)
            {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The map shows the bounds whole, and they fill it in one direction at least. */
    private static void assertFitted(GoogleMap map, LatLngBounds bounds)
    {
        // Both corners inside the visible region means the whole bounds show.
        RootActivityRun.waitFor("the fitted map", () -> map.getProjection().getVisibleRegion().latLngBounds.contains(bounds.southwest)
                && map.getProjection().getVisibleRegion().latLngBounds.contains(bounds.northeast));
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        // The share of the visible span the bounds take in each direction: I-235's 0.06 degrees of
        // latitude in a region 0.1 tall gives 0.6; above 0.5 in one direction rules out a map
        // zoomed far out.
        double latitudeShare = (bounds.northeast.latitude - bounds.southwest.latitude) / (visible.northeast.latitude - visible.southwest.latitude);
        double longitudeShare = (bounds.northeast.longitude - bounds.southwest.longitude) / (visible.northeast.longitude - visible.southwest.longitude);
        assertTrue("the road fills the map: " + latitudeShare + ", " + longitudeShare, Math.max(latitudeShare, longitudeShare) > 0.5);
    }

    /** The latest message dialog, once it shows (the search's progress dialog is not one). */
    private static AlertDialog waitForLatestAlert()
    {
        // The progress dialog is also an AlertDialog, so it is excluded explicitly.
        RootActivityRun.waitFor("a dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the map's search button, then "Go to a Place". */
    private SearchActivity openZoomToPlace(RootActivity root)
    {
        SearchActivity search = openSearch(root);
        search.findViewById(R.id.search_zoom_to_place_button).performClick();
        // Waits until the place field exists before callers look it up.
        RootActivityRun.waitFor("the place editor", () -> search.findViewById(R.id.your511_edit_waypoint_edittext) != null);
        return search;
    }

    private static View footerButton(RootActivity root, int textId)
    {
        // Each footer child is cast to a ViewGroup; a button matches when one of its direct
        // children is a TextView with the label.
        ViewGroup footer = root.findViewById(R.id.footer_buttons);
        String text = root.getString(textId);
        for (int i = 0; i < footer.getChildCount(); i++)
        {
            ViewGroup button = (ViewGroup) footer.getChildAt(i);
            for (int j = 0; j < button.getChildCount(); j++)
            {
                View child = button.getChildAt(j);
                // contentEquals compares the CharSequence, so styled label text still matches.
                if (child instanceof TextView && text.contentEquals(((TextView) child).getText()))
                {
                    return button;
                }
            }
        }
        throw new AssertionError("no footer button " + text);
    }

    /** Types into the place field and returns the rows of its drop-down once they come. */
    private static List<String> typePlace(AutoCompleteTextView place, String text)
    {
        place.requestFocus();
        place.setText(text);
        // Waits for at least one row, so this helper only suits texts that match something.
        RootActivityRun.waitFor("the place list", () -> place.getAdapter() != null && place.getAdapter().getCount() > 0);
        place.showDropDown();
        RootActivityRun.waitFor("the drop-down", place::isPopupShowing);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = place.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // Rows are built from the adapter without a recycled view, so every row is read even
            // if the popup shows only some; each row must be a TextView.
            TextView row = (TextView) adapter.getView(i, null, (ViewGroup) place.getParent());
            rows.add(row.getText().toString());
        }
        return rows;
    }

    /** Picks a row of the drop-down, as the keyboard's enter does. */
    private static void pickPlace(AutoCompleteTextView place, int row)
    {
        // Selecting first makes performCompletion take this row rather than the first.
        place.setListSelection(row);
        place.performCompletion();
    }

    /** Hands the finished search's result to the map, as the system does. */
    private void returnToMap(RootActivity root, SearchActivity search)
    {
        ShadowActivity shadowSearch = shadowOf(search);
        // Robolectric records the finished search's result without delivering it; receiveResult
        // gives it to the root for the request started with m_searchIntent.
        shadowOf(root).receiveResult(m_searchIntent, shadowSearch.getResultCode(), shadowSearch.getResultIntent());
        RootActivityRun.waitFor("the map", () -> true);
    }

    /** The message dialog the activity shows under the tag, once it shows. */
    private static AlertDialog waitForAlert(FragmentActivity activity, String tag)
    {
        // The dialog fragment may exist before its dialog does, so the wait checks both and that
        // the dialog shows.
        RootActivityRun.waitFor(tag, () -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return fragment != null && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing();
        });
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String title(AlertDialog dialog)
    {
        // The title view has no public id, so its id is looked up by name in the android package.
        return ((TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android"))).getText().toString();
    }

    private static String message(AlertDialog dialog)
    {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A deployment without accounts: R.bool.publicaccounts_enabled reads false, every other value as the app has it. */
    @Implements(Resources.class)
    public static class ShadowResourcesWithoutAccounts extends ShadowResources
    {
        /**
         * Robolectric sets this to the Resources instance the shadow stands behind.
         */
        @RealObject
        private Resources m_realResources;

        @Implementation
        protected boolean getBoolean(int id)
        {
            // Only the accounts flag changes; every other id goes to the real implementation.
            if (id == R.bool.publicaccounts_enabled)
            {
                return false;
            }
            // The reflector calls the real getBoolean directly; calling m_realResources.getBoolean
            // would come back into this shadow and recurse.
            return reflector(ResourcesReflector.class, m_realResources).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector
    {
        @Direct
        boolean getBoolean(int id);
    }
}
