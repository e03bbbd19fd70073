package crc.carsapp.modules.userTrips;

import static crc.carsapp.testing.ScreenRun.click;
import static crc.carsapp.testing.ScreenRun.dialog;
import static crc.carsapp.testing.ScreenRun.idle;
import static crc.carsapp.testing.ScreenRun.press;
import static crc.carsapp.testing.ScreenRun.text;
import static crc.carsapp.testing.ScreenRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import crc.carsapp.R;
import crc.carsapp.modules.eventReports.EventReportAlbumActivity;
import crc.carsapp.testing.BackendRule;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.models.EventReport;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccountsAuthToken;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.Waypoint;

/**
 * The saved-trip jobs, trip alerts included, through the userTrips screens as the app
 * starts them (the map's trips button starts UserTripsActivity; "pick a route" starts
 * EditUserTripActivity on a new edited trip), logged in, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTripsJobsTest
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    private Application m_app;

    /** Each test is a fresh start of the app, logged in as the sample data's demo account. */
    @Before
    public void freshLogin() throws Exception
    {
        for (String name : new String[]{"SHARED_PUBLIC_ACCOUNTS_CONTROLLER", "SHARED_USER_TRIPS_CONTROLLER"}) {
            Field field = AppModuleConfigurator.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        m_app = RuntimeEnvironment.getApplication();
        final boolean[] done = {false};
        // What RootActivity does at start, before its trips button is there
        AppModuleConfigurator.getSharedInstance().configure(m_app);
        accounts().login("demo@example.com", "demo1234", (action, ok, message) -> done[0] = ok, m_app);
        waitFor("the log-in", () -> done[0]);
    }

    //region Helpers
    private PublicAccountsController accounts()
    {
        return AppModuleConfigurator.getSharedInstance().getPublicAccountsController(m_app);
    }

    private UserTripsController trips()
    {
        return AppModuleConfigurator.getSharedInstance().getUserTripsController(m_app);
    }

    private static ArrayList<String> rows(ListView list)
    {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.your_511_user_trip_name);
            rows.add(String.valueOf((name != null) ? name.getText() : list.getAdapter().getItem(i)));
        }
        return rows;
    }

    private static Fragment shown(FragmentActivity activity, int containerId)
    {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** The map's trips button: RootActivity.your511ButtonClick starts UserTripsActivity this way. */
    private UserTripsActivity startTrips()
    {
        return tripsScreen().get();
    }

    /** The same start, with its controller, for a test that recreates the screen. */
    private ActivityController<UserTripsActivity> tripsScreen()
    {
        return Robolectric.buildActivity(UserTripsActivity.class, new Intent(m_app, UserTripsActivity.class)).setup();
    }

    /** Picks a place in the waypoint editor: types, waits for the stand-in's predictions, takes the first. */
    private static void pickPlace(EditUserTripActivity edit, String typed) throws InterruptedException
    {
        final AutoCompleteTextView field = edit.findViewById(R.id.your511_edit_waypoint_edittext);
        field.setText(typed);
        waitFor("place predictions for " + typed, () -> field.getAdapter().getCount() > 0);
        ListView dropDown = new ListView(edit);
        dropDown.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        waitFor("the waypoint list", () -> edit.findViewById(R.id.your511_edit_trip_destinations_list_view) != null);
    }

    /** Taps the "add" row of the waypoint list (the last row). */
    private static void tapAddRow(EditUserTripActivity edit)
    {
        ListView list = edit.findViewById(R.id.your511_edit_trip_destinations_list_view);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        idle();
    }

    private UserTrip savedTrip(String name)
    {
        for (UserTrip trip : trips().getUserTrips()) {
            if (trip.getName().equals(name)) {
                return trip;
            }
        }
        return null;
    }

    /** A trip saved through the kit, as test data. */
    private UserTrip tripOnServer(String name) throws InterruptedException
    {
        UserTrip trip = trips().newUserTrip();
        trip.setName(name);
        ArrayList<Waypoint> waypoints = new ArrayList<>();
        for (LatLng point : new LatLng[]{new LatLng(41.5868, -93.625), new LatLng(41.596, -93.548)}) {
            Waypoint waypoint = new Waypoint();
            waypoint.setDisplayName(point.toString());
            waypoint.setCoordinate(point);
            waypoints.add(waypoint);
        }
        trip.setWaypoints(waypoints);
        final boolean[] saved = {false};
        trips().saveUserTrip(trip, accounts().getPublicAccount(), (action, ok, id, message, code) -> saved[0] = ok);
        waitFor("the trip on the server", () -> saved[0]);
        return trip;
    }

    /** Taps the list row of the trip of that name. */
    private static void tapTrip(UserTripsActivity activity, String name) throws InterruptedException
    {
        waitFor("the trip " + name + " in the list", () -> activity.findViewById(R.id.your511_user_trips_list_view) != null
                && rows(activity.findViewById(R.id.your511_user_trips_list_view)).contains(name));
        ListView list = activity.findViewById(R.id.your511_user_trips_list_view);
        list.performItemClick(null, rows(list).indexOf(name), 0);
        idle();
    }

    /** Waits until the details screen has routed the trip and listed what is along it. */
    private static void waitForDetails(UserTripsActivity activity) throws InterruptedException
    {
        waitFor("the items along the route", () -> {
            ListView items = activity.findViewById(R.id.your511_auxiliary_items_listview);
            if (items == null || items.getAdapter().getCount() == 0) {
                return false;
            }
            String first = String.valueOf(((TextView)items.getAdapter().getView(0, null, items)
                    .findViewById(R.id.your_511_event_along_route_name)).getText());
            return !first.equals(activity.getString(R.string.your511_loading_items_along_route_message));
        });
        // the list is filled first; its markers go on the map just after
        idle();
    }

    private static Button saveButton(Activity activity)
    {
        return activity.getActionBar().getCustomView().findViewById(R.id.uikit_save_button);
    }

    /** Sets the time in the time picker the schedule screen opened, and confirms it. */
    private static void pickTime(UserTripsActivity activity, int viewId, int hour, int minute)
    {
        click(activity, viewId);
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog)ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
    //endregion Helpers

    /** The trip list: my trips with my name in the header; a trip opened and deleted from its details. */
    @Test
    public void listMyTripsAndDeleteOne() throws Exception
    {
        tripOnServer("Trip to delete");
        UserTripsActivity activity = startTrips();
        waitFor("the trips", () -> activity.findViewById(R.id.your511_user_trips_list_view) != null
                && rows(activity.findViewById(R.id.your511_user_trips_list_view)).contains("Capitol to 42nd Street"));
        assertEquals("Dana's saved trips", text(activity, R.id.your511_user_trip_list_header));
        assertTrue(rows(activity.findViewById(R.id.your511_user_trips_list_view)).contains("Trip to delete"));

        tapTrip(activity, "Trip to delete");
        waitForDetails(activity);
        shadowOf(activity).clickMenuItem(R.id.your511_menu_item_delete_route);
        waitFor("the list without the trip", () -> activity.findViewById(R.id.your511_user_trips_list_view) != null
                && !rows(activity.findViewById(R.id.your511_user_trips_list_view)).contains("Trip to delete"));
        assertTrue(rows(activity.findViewById(R.id.your511_user_trips_list_view)).contains("Capitol to 42nd Street"));
        assertNull(savedTrip("Trip to delete"));
    }

    /** A token the server no longer takes gives the session-expired dialog, a log-out and back to the map. */
    @Test
    public void anExpiredSessionLogsOutAndClosesTheTrips() throws Exception
    {
        new PublicAccountsAuthToken("1", "expired-token").save(m_app);
        assertTrue(accounts().isLoggedIn(accounts().getPublicAccount()));
        UserTripsActivity activity = startTrips();
        AlertDialog expired = dialog("Your session has expired. Please log in again.");
        assertEquals("Session expired", String.valueOf(shadowOf(expired).getTitle()));
        press(expired, DialogInterface.BUTTON_POSITIVE);
        assertFalse(accounts().isLoggedIn(accounts().getPublicAccount()));
        assertTrue(activity.isFinishing());
    }

    /**
     * A trip's details: its route from the Directions stand-in, the event and camera on it
     * from the stand-in's geometry filters, the map, the event's album page, the directions tab.
     */
    @Test
    public void tripDetailsShowTheRouteWhatIsOnItAndDirections() throws Exception
    {
        UserTripsActivity activity = startTrips();
        tapTrip(activity, "Capitol to 42nd Street");
        final ListView items = activity.findViewById(R.id.your511_auxiliary_items_listview);
        waitFor("the items along the route", () -> items.getAdapter().getCount() == 2
                && items.getAdapter().getItem(0) != null && items.getAdapter().getItem(1) != null);
        ArrayList<String> found = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            found.add(((TextView)items.getAdapter().getView(i, null, items).findViewById(R.id.your_511_event_along_route_name)).getText().toString());
        }
        assertTrue(found.toString(), found.toString().contains("I-235 at 42nd St"));
        assertTrue(found.toString(), found.toString().contains("I-235"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.your511_user_trip_mapview_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.your511_save_this_trip_button).getVisibility());

        // the event's row opens its album page: its title and its small map
        int eventRow = items.getAdapter().getItem(0) instanceof EventReport ? 0 : 1;
        EventReport event = (EventReport)items.getAdapter().getItem(eventRow);
        items.performItemClick(null, eventRow, 0);
        idle();
        ActivityController<EventReportAlbumActivity> album = Robolectric.buildActivity(EventReportAlbumActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        View eventPage = album.get().getCurrentItemFragment().getView();
        waitFor("the event's map", () -> eventPage.findViewById(R.id.mapview_container).getVisibility() == View.VISIBLE);
        assertEquals(event.getDescriptionHeader(), ((TextView)eventPage.findViewById(R.id.album_view_title)).getText().toString());
        album.pause().stop().destroy();

        click(activity, R.id.your511_show_directions_button);
        android.webkit.WebView directions = activity.findViewById(R.id.your511_directions_webview);
        assertEquals(View.VISIBLE, directions.getVisibility());
        String page = new String(android.util.Base64.decode(shadowOf(directions).getLastLoadData().data, android.util.Base64.DEFAULT));
        // one section a leg: Capitol to I-235, I-235 to 42nd Street, each with its step
        assertEquals(page, 2, page.split("<h3>").length - 1);
        assertTrue(page, page.contains("<li>Head <b>west</b>"));
    }

    /**
     * A trip's alert schedule (Save disabled while start is not before end; the edits kept through
     * a rotation), then alerts turned off.
     */
    @Test
    public void scheduleATripsAlertsThenTurnThemOff() throws Exception
    {
        tripOnServer("Morning alerts");
        ActivityController<UserTripsActivity> screen = tripsScreen();
        UserTripsActivity activity = screen.get();
        tapTrip(activity, "Morning alerts");
        waitForDetails(activity);
        shadowOf(activity).clickMenuItem(R.id.your511_menu_item_schedule_alerts);
        waitFor("the schedule", () -> shown(activity, R.id.your511_user_trips_fragment_container) instanceof UserTripScheduleAlertsFragment);
        assertEquals("demo@example.com", text(activity, R.id.your511_schedule_alerts_email));
        assertEquals(View.GONE, activity.findViewById(R.id.your511_schedule_alerts_phone).getVisibility());

        pickTime(activity, R.id.your511_schedule_alerts_start, 9, 30);
        assertFalse("start after end", saveButton(activity).isEnabled());
        pickTime(activity, R.id.your511_schedule_alerts_end, 10, 15);
        assertTrue(saveButton(activity).isEnabled());
        click(activity, R.id.your511_schedule_alerts_saturday);
        String start = text(activity, R.id.your511_schedule_alerts_start);
        screen.recreate();
        UserTripsActivity rotated = screen.get();
        idle();
        assertEquals(start, text(rotated, R.id.your511_schedule_alerts_start));
        assertTrue(((android.widget.Switch)rotated.findViewById(R.id.your511_schedule_alerts_saturday)).isChecked());
        saveButton(rotated).performClick();
        idle();
        waitForDetails(rotated);
        UserTrip trip = savedTrip("Morning alerts");
        assertTrue(trip.hasAlerts());
        assertEquals((9 * 60 + 30) * 60000L, trip.getTripAlertSchedule().getStartTimeInMilliseconds());
        assertTrue(trip.getTripAlertSchedule().isAlertActiveForDay(java.util.Calendar.SATURDAY));

        shadowOf(rotated).clickMenuItem(R.id.your511_menu_item_turn_off_alerts);
        waitFor("alerts off", () -> !savedTrip("Morning alerts").hasAlerts());
        final boolean[] fetched = {false};
        trips().fetchUserTrips(accounts().getPublicAccount(), (action, ok, id, message, code) -> fetched[0] = ok, m_app);
        waitFor("the trips", () -> fetched[0]);
        assertNull(savedTrip("Morning alerts").getTripAlertSchedule());
    }

    /**
     * Creating a trip: a new trip from two places found through Places (Go stays disabled below two),
     * a change of travel mode, a third destination by a long press on the map, the preview, and
     * the save under a name (a blank name is refused).
     */
    @Test
    public void createATripFromPlacesAndTheMapAndSaveIt() throws Exception
    {
        EditedUserTripController.getSharedInstance().startEditedUserTrip(null, m_app);
        EditUserTripActivity edit = Robolectric.buildActivity(EditUserTripActivity.class,
                new Intent(m_app, EditUserTripActivity.class)).setup().get();
        Button go = edit.findViewById(R.id.your511_edit_trip_view_go_button);
        assertFalse(go.isEnabled());

        tapAddRow(edit);
        pickPlace(edit, "Capitol");
        go = edit.findViewById(R.id.your511_edit_trip_view_go_button);
        assertFalse("one waypoint is no trip", go.isEnabled());

        tapAddRow(edit);
        pickPlace(edit, "Airport");
        final Button goButton = edit.findViewById(R.id.your511_edit_trip_view_go_button);
        waitFor("the route", goButton::isEnabled);
        ListView list = edit.findViewById(R.id.your511_edit_trip_destinations_list_view);
        assertEquals("State Capitol, E Grand Ave, Des Moines, IA, USA",
                ((TextView)list.getAdapter().getView(0, null, list).findViewById(R.id.your511_edit_waypoint_name)).getText().toString());
        assertEquals("Delete", ((TextView)list.getAdapter().getView(0, null, list).findViewById(R.id.your511_edit_waypoint_left_icon_text)).getText().toString());
        assertEquals("Add", ((TextView)list.getAdapter().getView(2, null, list).findViewById(R.id.your511_edit_waypoint_left_icon_text)).getText().toString());

        // Walking instead of driving: routed again
        click(edit, R.id.your511_edit_trip_walking_mode_button);
        waitFor("the walking route", goButton::isEnabled);
        UserTrip trip = EditedUserTripController.getSharedInstance().getUserTripBeingEdited().getUserTrip();
        assertEquals("WALKING", trip.getTravelMode());

        // On the map: a long press in its middle, "Add" makes the nearest place a third destination
        click(edit, R.id.your511_edit_trip_on_map_button);
        EditUserTripViaMapFragment onMap = (EditUserTripViaMapFragment)shown(edit, R.id.your511_edit_user_trip_fragment_container);
        View map = onMap.getMapFragment().getView();
        long now = android.os.SystemClock.uptimeMillis();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 100));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
        AddWaypointUsingMapDialogFragment choice = (AddWaypointUsingMapDialogFragment)
                edit.getSupportFragmentManager().findFragmentByTag("AddWaypointUsingMapDialogFragment");
        choice.getDialog().findViewById(R.id.add_waypoint_map_add_destination_button).performClick();
        idle();
        waitFor("the route through three places", () -> trip.getTripLegs() != null && trip.getTripLegs().size() == 2);
        assertFalse(trip.waypointsForUserTrip().get(2).getAddress().isEmpty());
        // A point far from every place has no address: the dialog says so and nothing is added (the saved trip has three)
        onMap.onMapLongClick(new LatLng(44.98, -93.27));
        idle();
        ((AddWaypointUsingMapDialogFragment)edit.getSupportFragmentManager().findFragmentByTag("AddWaypointUsingMapDialogFragment"))
                .getDialog().findViewById(R.id.add_waypoint_map_add_destination_button).performClick();
        press(dialog("No results found for lat/lng 44.98/-93.27"), DialogInterface.BUTTON_POSITIVE);
        onMap.goBack();
        idle();

        // Preview, then save: a blank name is refused, a name saves it
        final Button previewButton = edit.findViewById(R.id.your511_edit_trip_view_go_button);
        waitFor("Go", previewButton::isEnabled);
        previewButton.performClick();
        idle();
        waitFor("the preview", () -> shown(edit, R.id.your511_edit_user_trip_fragment_container) instanceof UserTripDetailsFragment);
        click(edit, R.id.your511_save_this_trip_button);
        AlertDialog name = dialog("Enter a name for this trip");
        EditText nameField = name.findViewById(R.id.uikit_data_entry_field);
        assertTrue(nameField.getText().toString(), nameField.getText().toString().startsWith("State Capitol, E Grand Ave, Des Moines, IA, USA to "));
        nameField.setText("  ");
        press(name, DialogInterface.BUTTON_POSITIVE);
        press(dialog("A trip name is required."), DialogInterface.BUTTON_POSITIVE);

        click(edit, R.id.your511_save_this_trip_button);
        name = dialog("Enter a name for this trip");
        ((EditText)name.findViewById(R.id.uikit_data_entry_field)).setText("Walk to Ankeny");
        press(name, DialogInterface.BUTTON_POSITIVE);
        waitFor("the save", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The server has it, with its three waypoints and the walking mode
        final boolean[] fetched = {false};
        trips().fetchUserTrips(accounts().getPublicAccount(), (action, ok, id, message, code) -> fetched[0] = ok, m_app);
        waitFor("the trips", () -> fetched[0]);
        UserTrip saved = savedTrip("Walk to Ankeny");
        assertNotNull(saved);
        assertEquals("WALKING", saved.getTravelMode());
        assertEquals(3, saved.waypointsForUserTrip().size());
    }
}
