/*
 * Hosts the trip-editing flow in one fragment container, swapping between the waypoint list, the
 * map editor, the single-waypoint editor and the trip preview. Hosted fragments ask for a screen
 * through onUserTripActivityAction. Their outcomes come back through onActivityResult, keyed by
 * UserTripActivityRequestCode values, and either show another screen or finish the activity with a
 * result for its caller. The trip under edit is not held here but read from the shared
 * EditedUserTripController instance, so every screen and updateEditedUserTripWaypoints work on the
 * same EditedUserTrip.
 */
package crc.carsapp.modules.userTrips;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.usertripskit.UserTripsController.UserTripActivityRequestCode;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.Waypoint;

import java.util.ArrayList;

public class EditUserTripActivity extends BaseActivity
{
    private static final String LOG_TAG = "EditUserTripsActivity";

    public static final String kUserTripIntentKey = "userTrip";

    public static final String kDepartureTimeIntentKey = "departureTime";

    public static final String kSelectedWaypointIntentKey = "selectedWaypoint";

    public static final String kWaypointsListIntentKey = "waypoints";

    public static final String kSelectedWaypointPositionIntentKey = "waypointPosition";

    /**
     * Must differ from both standard codes: with RESULT_CANCELED = 0 and RESULT_OK = -1 this gives
     * 0 + 1 + 1 = 2.
     */
    public static final int RESULT_DONE = Math.abs(RESULT_CANCELED) + Math.abs(RESULT_OK) + 1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.your511_edit_user_trip_activity);

        // On recreation the fragment manager restores the fragment already shown, so the replace
        // is skipped; running it again would send the user back to the waypoint list.
        if (savedInstanceState == null)
            editTripViaWaypoints();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Entry point for hosted fragments to switch screens; any value without a case below is only
     * logged.
     */
    public void onUserTripActivityAction(UserTripActivityRequestCode requestCodeForAction)
    {
        switch (requestCodeForAction)
        {
            case EDIT_TRIP_VIA_WAYPOINTS:
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit trip via waypoints");
                editTripViaWaypoints();
                break;

            case EDIT_TRIP_VIA_MAP:
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit trip via the map");
                editTripViaMap();
                break;

            case EDIT_WAYPOINT:
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to add/edit a waypoint");
                editWaypoint();
                break;

            case PREVIEW_TRIP:
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to preview and possibly save the trip");
                previewTrip();
                break;

            default:
                CrcLogger.LOG_ERROR(LOG_TAG, "Unknown action requested " + requestCodeForAction);
                break;
        }
    }

    private void previewTrip()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to preview the user user trip");

        EditedUserTrip editedUserTrip = EditedUserTripController.getSharedInstance().getUserTripBeingEdited();
        UserTripDetailsFragment userTripDetailsFragment = UserTripDetailsFragment.newInstance(editedUserTrip);
        // Each replace swaps out whatever fragment fills the single container and adds no back
        // stack entry.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.your511_edit_user_trip_fragment_container, userTripDetailsFragment);
        transaction.commit();
    }

    private void editTripViaWaypoints()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit the user trip via waypoints");

        EditUserTripViaWaypointsFragment editTripFragment = EditUserTripViaWaypointsFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.your511_edit_user_trip_fragment_container, editTripFragment);
        transaction.commit();
    }
    private void editTripViaMap()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit the user trip via the map");

        EditUserTripViaMapFragment editTripFragment = EditUserTripViaMapFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.your511_edit_user_trip_fragment_container, editTripFragment);
        transaction.commit();
    }

    private void editWaypoint()
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Starting fragment to edit/add a waypoint");

        EditedUserTrip editedUserTrip = EditedUserTripController.getSharedInstance().getUserTripBeingEdited();
        Waypoint selectedWaypoint = editedUserTrip.getSelectedWaypoint();

        // The EDIT_WAYPOINT code handed to the editor is the one matched in onActivityResult,
        // where the edited waypoint is stored and merged into the trip.
        WaypointEditorFragment editWaypointFragment =
                WaypointEditorFragment.newInstance(selectedWaypoint, UserTripActivityRequestCode.EDIT_WAYPOINT.getValue());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.your511_edit_user_trip_fragment_container, editWaypointFragment);
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Matched on request code alone; the result code and data are not consulted for this
        // branch.
        if (requestCode == UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue())
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Received a YOUR511_CLOSE_ACTIVITY -- finishing our edit activity as a result");
            Intent i = new Intent();
            // Unlike the EDIT_TRIP_VIA_WAYPOINTS branch, which returns RESULT_CANCELED with no
            // data, this cancel carries a close511 flag.
            i.putExtra("close511", true);
            setResult(RESULT_CANCELED, i);
            finish();
        }
        else if (requestCode == UserTripActivityRequestCode.EDIT_TRIP_VIA_MAP.getValue())
        {
            //user is done editing the user trip using the map
            editTripViaWaypoints();
        }
        else if (requestCode == UserTripActivityRequestCode.EDIT_WAYPOINT.getValue())
        {
            if (resultCode == RESULT_OK)
            {
                // Without data the selected waypoint stays as it was before, and the merge below
                // still runs with it.
                if (data != null)
                {
                    //get the waypoint that was added in the waypoint editor and mark the waypoint for adding
                    Waypoint waypoint = data.getParcelableExtra("waypoint");
                    EditedUserTrip editedUserTrip = EditedUserTripController.getSharedInstance().getUserTripBeingEdited();
                    editedUserTrip.setSelectedWaypoint(waypoint);
                }
                else
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Intent data does not contain our waypoint!");
                }

                updateEditedUserTripWaypoints();
                editTripViaWaypoints();
            }
            else
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User cancelled their editing of a waypoint.");
                editTripViaWaypoints();
            }
        }
        else if (requestCode == UserTripActivityRequestCode.PREVIEW_TRIP.getValue())
        {
            // RESULT_OK and RESULT_DONE both end the activity with RESULT_OK; any other result
            // code leaves the current screen as it is.
            if (resultCode == RESULT_OK)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Received a PREVIEW_TRIP RESULT_OK -- finishing our edit activity as a result");
                setResult(RESULT_OK);
                finish();
            }
            else if (resultCode == RESULT_CANCELED)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User cancelled their preview of the trip.");
                editTripViaWaypoints();
            }
            else if (resultCode == RESULT_DONE)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Received a PREVIEW_TRIP RESULT_DONE -- finishing our edit activity as a result");
                setResult(RESULT_OK);
                finish();
            }
        }
        else if (requestCode == UserTripActivityRequestCode.EDIT_TRIP_VIA_WAYPOINTS.getValue())
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Received a EDIT_TRIP_VIA_WAYPOINTS result -- finishing our edit activity as a result");
            setResult(RESULT_CANCELED);
            finish();
        }
        else if (requestCode == UserTripActivityRequestCode.USER_TRIP_SAVED.getValue())
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Received a USER_TRIP_SAVED result -- finishing our edit activity as a result");
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Writes the trip's selected waypoint into its list at the stored position. With waypoints [A,
     * B, C] and selected waypoint X, position 1 gives [A, X, C] and position -1 gives [A, B, C,
     * X]. Any position outside 0 to size - 1, other than -1, makes set throw
     * IndexOutOfBoundsException.
     */
    private void updateEditedUserTripWaypoints()
    {
        EditedUserTrip userTrip = EditedUserTripController.getSharedInstance().getUserTripBeingEdited();
            Waypoint selectedWaypoint = userTrip.getSelectedWaypoint();
            int waypointPosition = userTrip.getWaypointPosition();
            ArrayList<Waypoint> waypoints = userTrip.getWaypoints();
            // a position of -1 means a new waypoint is being added
            if (waypointPosition == -1)
            {
                waypoints.add(selectedWaypoint);
            }
            else
            {
                waypoints.set(waypointPosition, selectedWaypoint);
            }
            userTrip.setWaypoints(waypoints);
            userTrip.setTripNeedsUpdating(true);
    }
}
