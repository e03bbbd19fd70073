/*
 * Edits a saved or new user trip on a Google map. onCreate loads the trip, its waypoints and its
 * departure time from the EditedUserTripController singleton, and onResume attaches a child
 * SupportMapFragment and draws either the routed trip or the bare waypoints. A long press opens a
 * dialog whose result comes back through onActivityResult, which adds or replaces a waypoint and
 * asks UserTripsController to reroute; changing the travel mode or departure time also reroutes.
 * Rerouting sets m_updateInProgress and the needs-updating flag, and the controller callback
 * clears both, records whether a route exists and redraws the map. goBack hands the result to
 * EditUserTripActivity only while no update is pending.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.EditedUserTrip;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.UserTripTravelMode;
import crc.usertripskit.models.Waypoint;

import java.util.ArrayList;
import java.util.Date;

public class EditUserTripViaMapFragment extends UserTripTravelModesFragment implements UserTripsController.OnUserTripActionListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener {

    private static final String LOG_TAG = "EditUserTripViaMapFragment";
    /**
     * Padding in density-independent units, scaled by scaledDensity when the camera is fitted;
     * with a scaledDensity of 2.0 it becomes 48 pixels.
     */
    private static final int MAP_TOP_BOTTOM_PADDING = 24;
    private static final String MAP_FRAGMENT_TAG = "USER_TRIP_MAP_FRAGMENT_TAG";

    /**
     * Ordered with the origin at index 0 and the destination last; addWaypoint relies on that
     * order when it replaces the ends.
     */
    private ArrayList<Waypoint> m_waypoints = new ArrayList<>();
    private UserTrip m_localUserTrip = new UserTrip();
    /**
     * True when the trip has routed legs; addUserTripToMap uses it to choose between drawing the
     * route and drawing only the waypoint markers, and the update callback resets it from the
     * update result.
     */
    private boolean m_waypointsValid;
    private SupportMapFragment m_mapFragment;

    /**
     * Retaining the instance keeps the trip state and the map fragment across configuration
     * changes, so onResume does not rebuild the map.
     */
    public static EditUserTripViaMapFragment newInstance() {
        EditUserTripViaMapFragment f = new EditUserTripViaMapFragment();
        f.setRetainInstance(true);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // EditedUserTripController.startEditedUserTrip must have run before this fragment is
        // created, because getUserTripBeingEdited returns null until then and the next lines
        // dereference the result.
        EditedUserTrip editedUserTrip = EditedUserTripController.getSharedInstance().getUserTripBeingEdited();

        m_localUserTrip = editedUserTrip.getUserTrip();
        m_waypoints = editedUserTrip.getWaypoints();
        // The departure time is stored as seconds since midnight and turned into a Date for today
        // at that time of day.
        m_departureTime = UserTripViewHelper.todayAtTimeOfDay(editedUserTrip.getDepartureTimeInSecondsSinceMidnight());

        // A trip counts as routed only when its leg list is non-null and non-empty.
        m_waypointsValid = ((m_localUserTrip.getTripLegs() != null) && (m_localUserTrip.getTripLegs().size() > 0));

        m_updateInProgress = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_view = inflater.inflate(R.layout.your511_edit_user_trip_via_map_fragment, container, false);

        setupFragment(UserTripViewHelper.determineTripName(m_localUserTrip, m_waypoints, true, getActivity()));

        //Hide the user trip map until it is configured with the user trip
        m_view.findViewById(R.id.your511_user_trip_mapview_container).setVisibility(View.INVISIBLE);

        // The trip stores its travel mode by its Google name, so the matching mode object is
        // looked up before the mode buttons and the departure time control are set up.
        UserTripTravelMode travelMode = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity()).findTravelMode(m_localUserTrip.getTravelMode());
        setupTravelModes(m_view, travelMode);
        setupDepartureTime(m_view, travelMode, this);

        // Update the user trip from google if it is flagged as needing an update
        if (EditedUserTripController.getSharedInstance().getUserTripBeingEdited().getTripNeedsUpdating()) {
            // The flag may still be set from an earlier edit that was left before its update
            // completed; no request is sent unless there are at least two waypoints.
            updateUserTrip();
        }

        return m_view;

    }

    @Override
    public void onResume() {
        super.onResume();

        //Create and attach the map fragment if there is none yet.
        if (m_mapFragment == null) {
            // getMapFragment creates the fragment lazily, and setMapFragment attaches it to the
            // container synchronously so that configureMap sees it as added.
            setMapFragment(getMapFragment());
        }

        // Runs on every resume, so the map is cleared and redrawn each time the screen returns.
        configureMap();

    }

    /**
     * Does nothing until a map fragment exists and this fragment is attached. Otherwise it waits
     * for the map, then clears it, places the camera, draws the trip and registers this fragment
     * for marker clicks and long presses.
     */
    private void configureMap() {

        if ((m_mapFragment != null) && isAdded()) {

            final EditUserTripViaMapFragment localThis = this;

            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    //Ensure the map's parent container is visible before adding this user trip.
                    m_view.findViewById(R.id.your511_user_trip_mapview_container).setVisibility(View.VISIBLE);

                    try {
                        // clear the map before redrawing the trip
                        googleMap.clear();

                        // Null bounds send the camera to one of two fallbacks, chosen by how many
                        // waypoints exist.
                        LatLngBounds tripBounds = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity()).boundsForUserTripOrWaypoints(m_localUserTrip, m_waypoints);

                        if (tripBounds != null) {
                            int padding = (int) (getResources().getDisplayMetrics().scaledDensity * MAP_TOP_BOTTOM_PADDING);
                            // if the user trip or waypoints are not null the bounding box is set based on those
                            CrcLogger.LOG_INFO(LOG_TAG, "Padding is set to " + padding);
                            CrcLogger.LOG_INFO(LOG_TAG, "Bounds are set to " + tripBounds.toString());
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(tripBounds, padding));
                        } else if (m_waypoints.size() == 1) {
                            // there is a waypoint to zoom to, center the screen around that waypoint
                            float zoomLevel = googleMap.getCameraPosition().zoom;
                            // Keeps the camera from staying too far out: a current zoom of 5
                            // becomes 8, while 12 stays 12.
                            if (zoomLevel < 8) {
                                zoomLevel = 8;
                            }
                            CrcLogger.LOG_INFO(LOG_TAG, "Zoom is set to " + zoomLevel);
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(m_waypoints.get(0).getCoordinate(), zoomLevel));
                        } else {
                            //default to the default bounds
                            LatLngBounds bounds = AppModuleConfigurator.getSharedInstance().defaultMapBounds(getActivity());
                            int padding = (int) (getResources().getDisplayMetrics().scaledDensity * MAP_TOP_BOTTOM_PADDING);
                            CrcLogger.LOG_INFO(LOG_TAG, "Padding is set to " + padding);
                            CrcLogger.LOG_INFO(LOG_TAG, "Bounds are set to " + bounds.toString());
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                        }

                        // Drawing happens after the camera move, so the camera is placed even if
                        // drawing fails.
                        addUserTripToMap(googleMap);

                        googleMap.setOnMarkerClickListener(localThis);
                        googleMap.setOnMapLongClickListener(localThis);

                    } catch (IllegalStateException e) {
                        CrcLogger.LOG_ERROR(LOG_TAG, "Illegal state exception configuring user trip view details fragment\n" + e);
                        configureAfterDelay();
                    }

                }
            });

        }

    }

    /**
     * Posts a retry of configureMap to the looper of the calling thread. Here that is the main
     * thread, because the call comes from onMapReady.
     */
    private void configureAfterDelay() {

        final Runnable configureMap = new Runnable() {

            @Override
            public void run() {
                configureMap();
            }

        };

        Handler handler = new Handler();
        handler.postDelayed(configureMap, 100);

    }

    /**
     * Creates the map only once: compass, rotation, tilt and zoom buttons are off, while panning
     * and pinch zoom stay on. The map fragment is also retained across configuration changes.
     */
    public SupportMapFragment getMapFragment() {
        if (m_mapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.compassEnabled(false);
            options.rotateGesturesEnabled(false);
            options.scrollGesturesEnabled(true);
            options.tiltGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.zoomGesturesEnabled(true);
            m_mapFragment = SupportMapFragment.newInstance(options);
            m_mapFragment.setRetainInstance(true);
        }

        return m_mapFragment;
    }

    /**
     * A NullPointerException while drawing is logged rather than thrown, which leaves the map
     * empty instead of crashing the screen.
     */
    private void addUserTripToMap(GoogleMap googleMap) {
        try {
            if (m_waypointsValid) {

                UserTripUIHelper.addUserTripToMap(googleMap, m_localUserTrip, getActivity());

            } else {
                UserTripUIHelper.displayWaypointsOnMap(googleMap, m_waypoints, true, getActivity());
            }
        } catch (NullPointerException ex) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Error displaying user trip on map. Reason\n" + ex);
        }
    }

    /**
     * Removes the current map fragment if it is attached, adds the given one under
     * MAP_FRAGMENT_TAG and runs the transactions at once; passing null only detaches. Running the
     * pending transactions immediately is what lets configureMap, called right after in onResume,
     * pass its isAdded check.
     */
    public void setMapFragment(SupportMapFragment fragment) {

        FragmentManager fragmentManager = getChildFragmentManager();

        // Remove existing map fragment if it exists
        if (m_mapFragment != null && m_mapFragment.isAdded()) {
            fragmentManager.beginTransaction().remove(m_mapFragment).commit();
        }

        if (fragment != null) {
            fragmentManager.beginTransaction()
                    .add(R.id.your511_user_trip_mapview_container, fragment, MAP_FRAGMENT_TAG)
                    .commit();
        }

        fragmentManager.executePendingTransactions();

        //Assign class variable to hold this fragment
        m_mapFragment = fragment;

    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        CrcLogger.LOG_INFO(LOG_TAG, "User did tap on marker. Not responding to these clicks in the edit screen");
        // Returning false lets the map apply its default marker behaviour, so taps get no extra
        // handling here.
        return false;
    }

    /**
     * The controller returns null when the waypoints allow the new mode, or an error message shown
     * in a dialog when they don't. Choosing the current mode again does nothing; a different mode
     * is stored, the trip is rerouted and the mode buttons are refreshed.
     */
    @Override
    protected void switchTravelMode(UserTripTravelMode travelMode) {

        // determine if it is valid to change the trip mode
        UserTripsController controller = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        String googleMode = travelMode.getGoogleName();
        String validationError = controller.canSwitchToTravelMode(googleMode, m_waypoints, getActivity());
        if (validationError == null) {
            // switch to the new mode if it is different from the current mode
            if (!m_localUserTrip.getTravelMode().equals(googleMode)) {
                CrcLogger.LOG_INFO(LOG_TAG, "Switching to " + googleMode + " mode");
                // set trip mode

                m_localUserTrip.setTravelMode(travelMode.getGoogleName());

                // force update the trip
                updateUserTrip();

                // update the travel mode UI
                updateTravelModeUI(travelMode);
            }
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Unable to switch to " + googleMode + " mode. Reason is " + validationError);
            // user trip cannot be modified, display the reason as a message to the user
            DialogMessageData messageData = new DialogMessageData();
            messageData.setDetailMessage(validationError);
            UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(messageData);
            dialog.show(getFragmentManager(), "UserMessageDialogFragment");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only accepted results are handled. The departure time arrives as seconds since midnight
        // under "date", and a missing extra reads as 0, which is midnight.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == UserTripsController.UserTripActivityRequestCode.SET_DEPARTURE_TIME.getValue()) {
                long departureInSecondsSinceMidnight = data.getLongExtra("date", 0);
                CrcLogger.LOG_INFO(LOG_TAG, "Update departure time callback -- departure time in seconds " + departureInSecondsSinceMidnight);

                // The new time is stored both in the shared edited trip and in m_departureTime, so
                // it survives leaving and reentering the screen.
                EditedUserTripController.getSharedInstance().getUserTripBeingEdited().setDepartureTimeInSecondsSinceMidnight(departureInSecondsSinceMidnight);
                m_departureTime = UserTripViewHelper.todayAtTimeOfDay(departureInSecondsSinceMidnight);

                UserTripsController controller = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
                UserTripTravelMode travelMode = controller.findTravelMode(m_localUserTrip.getTravelMode());
                updateDepartureTimeButton(travelMode);

                updateUserTrip();
            } else if (requestCode == UserTripsController.UserTripActivityRequestCode.EDIT_WAYPOINT.getValue()) {
                int waypointType = data.getIntExtra("type", -1);
                LatLng waypointPosition = data.getParcelableExtra("coordinates");
                addWaypoint(waypointType, waypointPosition);
            }
        }
    }

    /**
     * Turns the pressed coordinate into a Waypoint and puts it in the list by type, then draws its
     * marker and reroutes once the map is ready. It stops early, after a dialog has been shown, if
     * no place is found for the coordinate.
     */
    private void addWaypoint(int waypointType, final LatLng waypointPosition) {

        int position = 0;
        boolean isDestinationWaypoint = true;

        CrcLogger.LOG_INFO(LOG_TAG, "A waypoint is being added to the trip. Type is  " + waypointType + " with coordinates (" + waypointPosition.latitude + "," + waypointPosition.longitude + ")");

        final Waypoint finalWaypoint = waypointFromCoordinate(waypointPosition);

        if (finalWaypoint == null) {
            return;
        }

        switch (waypointType) {
            case 1: // origin

                // Origin: with two or more waypoints the first is replaced, so [A,B] becomes
                // [new,B]; otherwise the new point is inserted at the front, so [A] becomes
                // [new,A] and the lone point becomes the destination.
                if (m_waypoints.size() > 1) {
                    m_waypoints.set(0, finalWaypoint);
                } else {
                    m_waypoints.add(0, finalWaypoint);
                }
                isDestinationWaypoint = false;
                position = 0;
                break;
            case 3: // destination
                // Destination: with one or no waypoints the new point is appended, so [A] becomes
                // [A,new] at position 1; otherwise the last one is replaced, so [A,B,C] becomes
                // [A,B,new] at position 2.
                if (m_waypoints.size() <= 1) {
                    m_waypoints.add(finalWaypoint);
                    position = m_waypoints.size() - 1;
                } else {
                    m_waypoints.set(m_waypoints.size() - 1, finalWaypoint);
                    position = m_waypoints.size() - 1;
                }

                break;

            case 2: // appended waypoint
                // An appended waypoint goes after the current destination and becomes the new last
                // point, so [A,B] becomes [A,B,new] at position 2 and is drawn as the end marker.
                m_waypoints.add(finalWaypoint);
                position = m_waypoints.size() - 1;
                break;

            default:
                // An unknown type leaves the waypoint list unchanged.
                CrcLogger.LOG_ERROR(LOG_TAG, "Unrecognized type for adding waypoint (" + waypointType + ")");
                isDestinationWaypoint = false;

        }

        if (m_mapFragment != null) {
            final int finalPosition = position;
            final boolean finalIsEndWaypoint = isDestinationWaypoint;
            // Only the new marker is drawn here; the full trip is redrawn by configureMap when the
            // reroute callback arrives.
            m_mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    UserTripUIHelper.displayWaypointOnMap(googleMap, finalWaypoint, finalPosition, finalIsEndWaypoint, getActivity());
                    updateUserTrip();
                }
            });

        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Null Map Fragment. Cannot display the user trip");
        }

    }

    /**
     * Looks up a place for the coordinate through UserTripViewHelper and uses its address as the
     * display name. When nothing is found it shows the coordinate in a dialog and returns null,
     * which makes addWaypoint stop.
     */
    private Waypoint waypointFromCoordinate(LatLng coordinate) {
        Waypoint waypoint = UserTripViewHelper.waypointFromCoordinate(coordinate, getActivity());
        if (waypoint != null) {
            waypoint.setDisplayName(waypoint.getAddress());
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "No results found for lat/lng " + coordinate.latitude + "/" + coordinate.longitude);
            DialogMessageData messageData = new DialogMessageData();
            messageData.setDetailMessage("No results found for lat/lng " + coordinate.latitude + "/" + coordinate.longitude);
            UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(messageData);
            dialog.show(getFragmentManager(), "UserMessageDialogFragment");
        }

        return waypoint;
    }

    /**
     * The old route is cleared and the trip is flagged as needing an update before anything is
     * validated, so the stored trip never keeps a route that no longer matches its waypoints.
     */
    private void updateUserTrip() {
        UserTripsController controller = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());

        // clear the route on this trip
        controller.clearRouteOnUserTrip(m_localUserTrip);

        /*
            At this point the user trip is invalid. If the user backs out now the user trip data will be stored, but
            flagged that it needs to update the trip. Set that flag now.
         */
        EditedUserTripController.getSharedInstance().getUserTripBeingEdited().setTripNeedsUpdating(true);

        // The title is recomputed from the trip and waypoints, so it reflects a waypoint that was
        // just added.
        updateTitle();

        //Only request an update when there are at least two waypoints
        if (m_waypoints.size() > 1) {
            // determine if the waypoints form a valid trip
            String validationError = controller.areWaypointsValid(m_waypoints, getActivity());
            // areWaypointsValid returns null for a routable set, or a message that is shown to the
            // user without any request being sent.
            if (validationError == null) {

                CrcLogger.LOG_INFO(LOG_TAG, "Trip (" + m_localUserTrip.getName() + ") is being updated");

                // The departure time is sent only for travel modes that require it; for other
                // modes it is null.
                Date departureTime = controller.doesGoogleTravelModeRequireDepartureTime(m_localUserTrip.getTravelMode()) ? m_departureTime : null;
                // trip with new waypoint is valid, ask google to update it
                m_updateInProgress = true;
                showProgressDialog(getString(R.string.your511_updating_message));

                Context context = getActivity();
                String apiKey = context.getString(R.string.google_maps_places_api_key);
                String clientID = context.getString(R.string.google_channel_id);

                // This fragment is passed as the listener, so the result arrives in
                // onUserTripActionComplete, possibly off the UI thread.
                controller.updateUserTripUsingWaypoints(m_localUserTrip, m_waypoints, departureTime, this, context, apiKey, clientID);

            } else {

                CrcLogger.LOG_WARNING(LOG_TAG, "Trip (" + m_localUserTrip.getName() + ") is invalid. Reason(s): " + validationError);
                // user trip cannot be modified, display the reason as a message to the user
                DialogMessageData messageData = new DialogMessageData();
                messageData.setTitle(getString(R.string.your511_invalid_trip_title));
                messageData.setDetailMessage(validationError);
                UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(messageData);
                dialog.show(getFragmentManager(), "UserMessageDialogFragment");
            }
        }
    }

    private void updateTitle() {
        String tripName = UserTripViewHelper.determineTripName(m_localUserTrip, m_waypoints, true, getActivity());
        setScreenTitle(tripName);
    }

    @Override
    protected void goBack() {
        // The base class runs its goBack every time. Only when no update is pending are the trip,
        // waypoints and departure time in milliseconds passed to the host, which must be an
        // EditUserTripActivity, through a direct onActivityResult call with the EDIT_TRIP_VIA_MAP
        // code.
        super.goBack();

        if (!m_updateInProgress) {
            Intent result = new Intent();
            result.putExtra("userTrip", m_localUserTrip);
            result.putParcelableArrayListExtra("waypoints", m_waypoints);
            result.putExtra("departureTime", m_departureTime.getTime());
            ((EditUserTripActivity) getActivity()).onActivityResult(UserTripsController.UserTripActivityRequestCode.EDIT_TRIP_VIA_MAP.getValue(), EditUserTripActivity.RESULT_OK, result);
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Update in progress -- ignoring request to go back");
        }
    }


    /*
     * Controller action callback
     */
    @Override
    public void onUserTripActionComplete(final UserTripsController.UserTripsControllerAction action, final boolean successful, int responseCode, final String errorMessage, final int requestCode) {

        // A callback that arrives after the fragment has been detached is dropped. Otherwise the
        // handling is moved onto the UI thread, because it touches views and dialogs.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case UPDATE_TRIP_GOOGLE: {
                        // Success or failure both end the update: the progress dialog closes and
                        // the needs-updating flag is cleared, so the trip is not requested again
                        // on reentry.
                        m_updateInProgress = false;
                        closeProgressDialog();

                        /*
                            The update is complete (success or failure), so this trip
                            no longer needs to update.
                         */
                        EditedUserTripController.getSharedInstance().getUserTripBeingEdited().setTripNeedsUpdating(false);

                        // On success the map draws the route; on failure it falls back to the
                        // waypoint markers and shows the error, or a generic message when the
                        // error is null.
                        if (successful) {
                            CrcLogger.LOG_INFO(LOG_TAG, "User trip successfully updated");
                            m_waypointsValid = true;
                        } else {
                            CrcLogger.LOG_INFO(LOG_TAG, "User trip did not update. Reason is " + ((errorMessage == null) ? getString(R.string.your511_unknown_error_message) : errorMessage));
                            m_waypointsValid = false;
                            // display the reason for the failure as a message to the user
                            DialogMessageData messageData = new DialogMessageData();
                            messageData.setDetailMessage((errorMessage == null) ? getString(R.string.your511_unknown_error_message) : errorMessage);
                            UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(messageData);
                            dialog.show(getFragmentManager(), "UserMessageDialogFragment");
                        }
                        // Redraws the map and refits the camera for the new route or for the
                        // waypoints.
                        configureMap();
                        break;
                    }

                    default:
                        break;
                }
            }
        });

    }

    @Override
    public void onMapLongClick(LatLng latLng) {

        CrcLogger.LOG_INFO(LOG_TAG, "Long click detected at lat/lng " + latLng.latitude + "/" + latLng.longitude);

        // The first flag is true only when the controller allows another waypoint for the current
        // mode and at least one waypoint exists; the second is true when at least one waypoint
        // exists. Setting this fragment as the dialog's target returns its result to
        // onActivityResult under the EDIT_WAYPOINT code.
        AddWaypointUsingMapDialogFragment dialogFragment = AddWaypointUsingMapDialogFragment.newInstance(latLng, AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity()).canAddWaypointToUserTrip(m_waypoints, m_localUserTrip.getTravelMode()) && m_waypoints.size() > 0, m_waypoints.size() >= 1);
        dialogFragment.setTargetFragment(EditUserTripViaMapFragment.this, UserTripsController.UserTripActivityRequestCode.EDIT_WAYPOINT.getValue());
        dialogFragment.show(getFragmentManager(), "AddWaypointUsingMapDialogFragment");

    }

}
