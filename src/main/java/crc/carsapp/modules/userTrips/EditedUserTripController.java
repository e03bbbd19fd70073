/*
 * Holds, for the whole process, the single trip currently being edited, so edit screens share one
 * trip, waypoint list and departure time. startEditedUserTrip builds that state and replaces any
 * earlier one; getUserTripBeingEdited returns null until it has been called once.
 */
package crc.carsapp.modules.userTrips;

import android.content.Context;

import crc.carsapp.util.AppModuleConfigurator;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.Waypoint;

import java.util.Date;

public class EditedUserTripController {

    private static EditedUserTripController SHARED_INSTANCE;

    private EditedUserTrip m_tripBeingEdited;

    /**
     * Synchronized so that two first calls at the same time cannot create two instances.
     */
    public static synchronized EditedUserTripController getSharedInstance() {
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new EditedUserTripController();
        }

        return SHARED_INSTANCE;
    }

    private EditedUserTripController() {
    }

    public EditedUserTrip getUserTripBeingEdited() {
        return m_tripBeingEdited;
    }

    /**
     * Edits a copy of an existing trip, so the source is untouched until the result is saved, or
     * else a new trip from UserTripsController; it takes the trip's waypoints and uses the current
     * time of day as the departure.
     */
    public EditedUserTrip startEditedUserTrip(UserTrip sourceTrip, Context context) {

        EditedUserTrip tripToEdit = new EditedUserTrip();
        UserTrip localUserTrip = null;

        if (sourceTrip == null) {
            localUserTrip = AppModuleConfigurator.getSharedInstance().getUserTripsController(context).newUserTrip();
            tripToEdit.setIsNewTrip(true);
        } else {
            localUserTrip = sourceTrip.copy();
            tripToEdit.setIsNewTrip(false);
        }

        tripToEdit.setUserTrip(localUserTrip);
        tripToEdit.setWaypoints(localUserTrip.waypointsForUserTrip());
        tripToEdit.setDepartureTimeInSecondsSinceMidnight(UserTripViewHelper.secondsSinceMidnight((new Date())));
        tripToEdit.setSelectedWaypoint(new Waypoint());
        tripToEdit.setWaypointPosition(-1);

        m_tripBeingEdited = tripToEdit;

        return tripToEdit;

    }

}
