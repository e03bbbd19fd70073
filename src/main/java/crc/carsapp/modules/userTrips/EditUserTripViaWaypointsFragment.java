package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

/**
 * Class for maintaining an ordered list of waypoints (origin, zero or more intermediate points, and destination).
 * The waypoint list can be constructed using a map or manually using list items
 */
public class EditUserTripViaWaypointsFragment extends UserTripTravelModesFragment
    implements UserTripsController.OnUserTripActionListener, UserMessageDialogFragment.UserMessageDialogFragmentListener
{
    private static final String LOG_TAG = "EditUserTripViaWaypointsFragment";
    ArrayList<Waypoint> m_waypoints = new ArrayList<>();
    private UserTrip m_localUserTrip = new UserTrip();
    private Button m_goButton;
    private ListView m_waypointsListView;
    private WaypointsListAdapter m_waypointsListAdapter;
    private int m_selectedWaypointPosition;


    private class WaypointsListAdapter extends ArrayAdapter<Waypoint>
    {
        private ArrayList<Waypoint> m_dataFields;

        /**
         * This returns the adapter's own backing list rather than a copy. Removing from it or
         * reordering it changes what the adapter shows.
         */
        ArrayList<Waypoint> allItems() { return m_dataFields; }

        /* constructor */
        WaypointsListAdapter(ArrayList<Waypoint> dataFields) {
            super(getActivity(), 0, dataFields);
            m_dataFields = dataFields;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.your511_edit_waypoints_list_item, parent, false);
            }
            // The row id is set to its current position each time the view is bound. Recycled
            // views would otherwise keep the id of the row they last showed.
            convertView.setId(position);

            // Lookup view for data population
            TextView waypointName = (TextView) convertView.findViewById(R.id.your511_edit_waypoint_name);
            // Lookup the button shown on the left of the row
            ImageButton waypointButton = (ImageButton) convertView.findViewById(R.id.your511_edit_waypoint_left_icon);

            // Populate the data into the template view using the data object
            final Waypoint waypoint = getItem(position);

            // Every row except the last shows a real waypoint with a letter and a delete button.
            // The last row is the add row, which gets an add button instead.
            if (position < this.getCount() - 1) {      // skip adding +Destination row
                String letter = UserTripViewHelper.letterForWaypoint(position);
                TextView waypointLetter = (TextView) convertView.findViewById(R.id.your511_edit_waypoint_letter);
                waypointLetter.setText(letter);

                // Inside this branch, position is below the waypoint count, so this is true only
                // for the last real waypoint. With 3 waypoints, position 2 is the destination.
                boolean isDestination = (position == m_dataFields.size() - 1);
                // A lone waypoint is not coloured as a destination. It gets the destination colour
                // only once there are at least two waypoints.
                waypointLetter.setTextColor(UserTripUIHelper.colorForWaypoint(isDestination && m_dataFields.size() > 1, getActivity()));
                waypointLetter.setVisibility(View.VISIBLE);

                String waypointText = waypoint != null ? waypoint.getDisplayName() : "";
                waypointName.setText(waypointText);
                waypointName.setTextColor(Color.BLACK);

                waypointButton.setImageResource(R.drawable.delete_icon);
                ((TextView) convertView.findViewById(R.id.your511_edit_waypoint_left_icon_text)).setText(R.string.your511_delete_trip_confirmation_yes);

                // The listener captures this row's position, so a new listener is set on every
                // bind. A recycled view must not delete the row it used to show.
                waypointButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        CrcLogger.LOG_INFO(LOG_TAG, "User wants to delete waypoint " + (waypoint != null ? waypoint.getAddress() : "NULL"));
                        deleteWaypoint(position);
                    }
                });
            } else {
                String waypointName_str;
                // The add row's label depends on how many waypoints exist. With 0 it asks for a
                // start, with 1 it asks for an end, and with 2 or more it asks for another
                // destination.
                if (m_dataFields.size() == 0) {
                    waypointName_str = getActivity().getResources().getString(R.string.your511_edit_waypoint_add_start_destination);
                } else if (m_dataFields.size() == 1) {
                    waypointName_str = getActivity().getResources().getString(R.string.your511_edit_waypoint_add_end_destination);
                } else {
                    waypointName_str = getActivity().getResources().getString(R.string.your511_edit_waypoint_add_destination);
                }
                waypointName.setText(waypointName_str);
                waypointName.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
                TextView waypointLetter = (TextView) convertView.findViewById(R.id.your511_edit_waypoint_letter);
                waypointLetter.setVisibility(View.GONE);

                waypointButton.setImageResource(R.drawable.add_icon);
                ((TextView) convertView.findViewById(R.id.your511_edit_waypoint_left_icon_text)).setText(R.string.your511_add_waypoint_add);

                waypointButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        CrcLogger.LOG_INFO(LOG_TAG, "User wants to add a new waypoint ");
                        addWaypoint();
                    }
                });
            }

            return convertView;
        }

        /*------------------------------------------------------------------------------------------------------
        --  Method:     setDataFields
        --
        --  Purpose:    Replaces the list of waypoints backing the adapter
        --
        --  Settings:   dataFields
        --
        --  Returns:    void
        --------------------------------------------------------------------------------------------------------*/
        void setDataFields(ArrayList<Waypoint> dataFields) { m_dataFields = dataFields; }
        @Override
        public int getCount() { return m_dataFields.size() + 1; }
        @Override
        public Waypoint getItem(int position) {
            // The add row has no waypoint behind it, so its position returns null. Click handlers
            // rely on that null to tell "add" apart from "edit".
            return position < m_dataFields.size() ? m_dataFields.get(position) : null;
        }
    }

    /* factory: creates a retained instance */
    public static EditUserTripViaWaypointsFragment newInstance() {
        EditUserTripViaWaypointsFragment fragment = new EditUserTripViaWaypointsFragment();
        // The instance is retained across configuration changes. The waypoint list and trip fields
        // therefore survive rotation without being reloaded from a bundle.
        fragment.setRetainInstance(true);
        return fragment;
    }

    /*--------------------------------------------------------------------------------------------------------------
    --  Method:     onCreate
    --
    --  Purpose:    Loads the trip, its waypoints and departure time from the trip being edited
    --
    --  Params:     Bundle savedInstanceState
    --
    --  Returns:    void
    --------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EditedUserTripController controller = EditedUserTripController.getSharedInstance();
        EditedUserTrip userTripBeingEdited = controller.getUserTripBeingEdited();
        // The trip and waypoint list come from the shared edited-trip object. Changes made here
        // through these references show up there as well.
        m_localUserTrip = userTripBeingEdited.getUserTrip();
        m_waypoints = userTripBeingEdited.getWaypoints();
        // The stored departure time is seconds since midnight. It is turned into today's date at
        // that time, so 3600 becomes today at 01:00.
        m_departureTime = UserTripViewHelper.todayAtTimeOfDay(userTripBeingEdited.getDepartureTimeInSecondsSinceMidnight());
    }

    /*------------------------------------------------------------------------------------------------------
    --  Method:     onCreateView
    --
    --  Purpose:    Inflates the view and sets up the buttons, travel modes and waypoint list
    --
    --  Params:     LayoutInflater inflater
    --              ViewGroup container
    --              Bundle savedInstanceState
    --
    --  Returns:    VIew
    --------------------------------------------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_view = inflater.inflate(R.layout.your511_edit_user_trip_via_waypoints_fragment, container, false);

        // set up common variables and elements that exist for all trips plan fragments
        String tripName = UserTripViewHelper.determineTripName(m_localUserTrip, m_waypoints, true, getActivity());
        setupFragment(tripName);

        m_goButton = (Button)m_view.findViewById(R.id.your511_edit_trip_view_go_button);
        m_goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // A preview is refused while an update is running, because the route is cleared
                // until the update returns.
                if (!m_updateInProgress) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User wants to preview the current trip");
                    ((EditUserTripActivity) getActivity()).onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.PREVIEW_TRIP);
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring preview request");
                }
            }
        });
        // Re-entering this screen while the trip is still flagged as needing an update starts the
        // update again. That way an earlier interrupted change is not lost.
        EditedUserTripController controller = EditedUserTripController.getSharedInstance();
        EditedUserTrip userTripBeingEdited = controller.getUserTripBeingEdited();
        if (userTripBeingEdited.getTripNeedsUpdating()) {
            updateUserTrip();
        }
        // This must run after m_goButton is found above, because it enables or disables that
        // button.
        checkCanPreviewTrip();

        // set up section in screen for travel modes
        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        UserTripTravelMode modeOfTravel = userTripsController.findTravelMode(m_localUserTrip.getTravelMode());
        setupTravelModes(m_view, modeOfTravel);

        // Get departure time from trip, which is expressed as seconds since midnight
        // Converts that to a time specified as date/time pair corresponding to today at the departure time
        setupDepartureTime(m_view, modeOfTravel, this);

        m_waypointsListView = (ListView) m_view.findViewById(R.id.your511_edit_trip_destinations_list_view);
        // Create the adapter attached to the list view
        m_waypointsListAdapter = new WaypointsListAdapter(m_waypoints);
        // Attach the adapter to the list view.
        m_waypointsListView.setAdapter(m_waypointsListAdapter);
        m_waypointsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // All list interactions are ignored while an update is running, so the waypoint
                // list cannot change under the request in flight.
                if (!m_updateInProgress) {
                    Waypoint tripWaypoint = m_waypointsListAdapter.getItem(position);
                    // A null item means the user tapped the add row (see getItem).
                    if (tripWaypoint != null) {
                        CrcLogger.LOG_INFO(LOG_TAG, "User selected existing waypoint: " + tripWaypoint.getAddress());
                        editWaypoint(tripWaypoint, position);
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "User is adding a waypoint to the trip");
                        addWaypoint();
                    }
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring request to add/edit waypoint");
                }
            }
        });
        m_waypointsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!m_updateInProgress) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Long press detected on item in position " + position);
                    View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
                    // This may be null when the long press is on the add row. The drop logic
                    // rejects moves from or to that row.
                    Waypoint tripWaypoint = (Waypoint) m_waypointsListView.getItemAtPosition(position);

                    Intent intent = new Intent();
                    // The start position travels as drag local state. The drag listener reads it
                    // back from "waypointPosition" when the drag starts.
                    intent.putExtra("waypointPosition", position);
                    intent.putExtra("selectedWaypoint", tripWaypoint);
                    // No ClipData is given. The drag is local to this list, and only the local
                    // state carries data.
                    view.startDrag(  null /* dragShadow as ClipData */,  shadow  ,intent,  0);
                    return true;
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring long press");
                    return false;
                }
            }
        });
        m_waypointsListView.setOnDragListener(new WaypointListViewDragListener());

        Button mapDestinationsButton = (Button)m_view.findViewById(R.id.your511_edit_trip_on_map_button);
        mapDestinationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (!m_updateInProgress) {
                    CrcLogger.LOG_INFO(LOG_TAG, "User wants to edit the trip using the map");
                    ((EditUserTripActivity)getActivity()).onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.EDIT_TRIP_VIA_MAP);
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring tap on edit via map");
                }
            }
        });

        return m_view;
    }

    /*------------------------------------------------------------------------------------------------------
    --  Method:     addWaypoint
    --
    --  Purpose:    Adds an empty waypoint when a user taps on Add Waypoint in the list view
    --              but only if it's valid according to USerTripsController
    --
    --  Settings:   void
    --
    --  Returns:    void
    --------------------------------------------------------------------------------------------------------*/
    private void addWaypoint() {
        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        // Whether another waypoint is allowed depends on the current travel mode's limits.
        if (userTripsController.canAddWaypointToUserTrip(m_waypoints, m_localUserTrip.getTravelMode())) {
            // Position -1 tells the edit waypoint screen that a new waypoint is being added rather
            // than an existing one replaced.
            editWaypoint(new Waypoint(), -1);       // empty waypoint & -1 to signify adding a new waypoint
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Maximum waypoints reached for the user trip. Unable to add additional waypoint");
            UserTripTravelMode modeOfTravel = userTripsController.findTravelMode(m_localUserTrip.getTravelMode());
            DialogMessageData dialogMessageData = new DialogMessageData();
            // The message takes the travel mode name and that mode's maximum number of
            // destinations as its two format arguments.
            String msg = String.format(getActivity().getResources().getString(R.string.your511_cannot_add_destination_error),
                                    m_localUserTrip.getTravelMode(), modeOfTravel.getMaxDestinations());
            dialogMessageData.setDetailMessage(msg);
            UserMessageDialogFragment frag = UserMessageDialogFragment.newInstance(dialogMessageData);
            frag.show(getFragmentManager(), "UserMessageDialogFragment");
        }
    }

    /*------------------------------------------------------------------------------------------------------
    --  Method:     editWaypoint
    --
    --  Purpose:    Edits the selected wapoint by setting data items in the EditedUserTrip object
    --              that this fragment is a part of, and commanding the containing activity to display the
    --              edit waypoint fragment.
    --
    --  Settings:   selectedWaypoint: the waypoint to be edited
    --              waypointPosition: can be -1 if we are adding a new waypoint
    --
    --  Returns:    void
    --------------------------------------------------------------------------------------------------------*/
    private void editWaypoint(Waypoint selectedWaypoint, int waypointPosition)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Editing waypoint for user trip");

        // set selected Waypoint and its position in object being edited
        EditedUserTripController controller = EditedUserTripController.getSharedInstance();
        EditedUserTrip userTripBeingEdited = controller.getUserTripBeingEdited();
        // Both the position and the waypoint are stored on the shared edited trip before the
        // activity switches screens. The edit waypoint screen reads them from there.
        userTripBeingEdited.setWaypointPosition(waypointPosition);
        userTripBeingEdited.setSelectedWaypoint(selectedWaypoint);

        // tell containing activity to show edit waypoint screen
        ((EditUserTripActivity)getActivity()).onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.EDIT_WAYPOINT);

    }

    /*-------------------------------------------------------------------------------------------------
    --  Method:     switchTravelMode
    --
    --  Purpose:    Changes the mode of travel.
    --
    --  Params:     UserTripTravelMode modeOfTravel
    --
    --  Returns:    void
    --------------------------------------------------------------------------------------------------*/
    @Override
    protected void switchTravelMode(UserTripTravelMode modeOfTravel) {
        if (!m_updateInProgress) {
            UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
            String updatedTravelMode = modeOfTravel.getGoogleName();
            // A null result means the switch is allowed. Anything else is a message that is shown
            // to the user.
            String errorMessage = userTripsController.canSwitchToTravelMode(updatedTravelMode, m_waypoints, getActivity());
            if (errorMessage == null) {                         // OK to switch
                // Choosing the mode already in use does nothing, so no needless route update is
                // made.
                if (!m_localUserTrip.getTravelMode().equals(updatedTravelMode)) {                // check if we're switching to a different mode
                    CrcLogger.LOG_INFO(LOG_TAG, "Switching to " + updatedTravelMode + " mode");
                    m_localUserTrip.setTravelMode(modeOfTravel.getGoogleName());
                    updateUserTrip();
                    updateTravelModeUI(modeOfTravel);
                }
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "Unable to switch to " + updatedTravelMode + " mode. Reason is " + errorMessage);
                DialogMessageData dialogMessageData = new DialogMessageData();
                dialogMessageData.setDetailMessage(errorMessage);
                UserMessageDialogFragment frag = UserMessageDialogFragment.newInstance(dialogMessageData);
                frag.show(getFragmentManager(), "UserMessageDialogFragment");
            }
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring request to switch travel mode");
        }
    }

    /*-------------------------------------------------------------------------------------------------
    --  Method:     onActivityResult
    --
    --  Purpose:    Handles the result of the departure time screen: stores the new departure time
    --              on the trip being edited and updates the trip.
    --
    --  Params:     int requestCode
    --              int resultCode
    --              Intent data
    --
    --  Returns:    void
    --------------------------------------------------------------------------------------------------*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results leave the departure time unchanged.
        if (resultCode != Activity.RESULT_OK) {             // not handling Canceled case
            return;
        }

        if (requestCode == UserTripsController.UserTripActivityRequestCode.SET_DEPARTURE_TIME.getValue()) {
            CrcLogger.LOG_INFO(LOG_TAG, "Update departure time callback");
            // The extra holds seconds since midnight despite its key. If it is missing, the value
            // defaults to 0, which is midnight.
            long updatedTimeSinceMidnight = data.getLongExtra("date", 0);
            // update model with new time
            EditedUserTripController controller = EditedUserTripController.getSharedInstance();
            EditedUserTrip userTripBeingEdited = controller.getUserTripBeingEdited();
            // The shared edited trip is updated first, so the new time survives if this view is
            // rebuilt. The local date is updated next, and only then is the trip re-routed.
            userTripBeingEdited.setDepartureTimeInSecondsSinceMidnight(updatedTimeSinceMidnight);
            m_departureTime = UserTripViewHelper.todayAtTimeOfDay(updatedTimeSinceMidnight);
            UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
            UserTripTravelMode modeOfTravel = userTripsController.findTravelMode(m_localUserTrip.getTravelMode());
            updateDepartureTimeButton(modeOfTravel);

            updateUserTrip();
        }
    }

    /*-------------------------------------------------------------------------------------------------
    --  Method:     updateUserTrip
    --
    --  Purpose:    Updates our trip via UserTripsController
    --
    --  Params:     void
    --
    --  Returns:    void
    --------------------------------------------------------------------------------------------------*/
    private void updateUserTrip() {
        // clear out any existing path, regardless of whether the trip is later determined to be valid (so we are disabling Preview)
        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        // The old route is cleared before validation. Preview stays disabled even if the new
        // waypoints turn out to be invalid.
        userTripsController.clearRouteOnUserTrip(m_localUserTrip);    // eliminate last known travel time.
        EditedUserTripController controller = EditedUserTripController.getSharedInstance();
        EditedUserTrip userTripBeingEdited = controller.getUserTripBeingEdited();
        // The trip is flagged before the request is sent. If the view is recreated before the
        // callback arrives, onCreateView starts the update again.
        userTripBeingEdited.setTripNeedsUpdating(true);
        checkCanPreviewTrip();
        setScreenTitle(UserTripViewHelper.determineTripName(m_localUserTrip, m_waypoints, true, getActivity()));

        // Fewer than two waypoints cannot form a route, so nothing is sent and no error is shown.
        if (m_waypoints.size() > 1) {
            String errorMessage = userTripsController.areWaypointsValid(m_waypoints, getActivity());
            if (errorMessage == null) {
                CrcLogger.LOG_INFO(LOG_TAG, "Updating user trip " + m_localUserTrip.getName());

                Date departureTime = null;
                // The departure time is passed only for travel modes that need it. Otherwise it is
                // null.
                if (userTripsController.doesGoogleTravelModeRequireDepartureTime(m_localUserTrip.getTravelMode())) {
                    departureTime = m_departureTime;
                }

                // This flag is set before the async call and cleared only in
                // onUserTripActionComplete for the update action. Until then, taps, drags, mode
                // switches and back are ignored.
                m_updateInProgress = true;
                showProgressDialog(getString(R.string.your511_updating_message));
                Context context = getActivity();
                String apiKey = context.getString(R.string.google_maps_places_api_key);
                String channelId = context.getString(R.string.google_channel_id);

                userTripsController.updateUserTripUsingWaypoints(m_localUserTrip, m_waypoints, departureTime, this, getActivity(), apiKey, channelId);
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "Unable to update user trip " + m_localUserTrip.getName() + ". Reason(s): " + errorMessage);

                DialogMessageData dialogMessageData = new DialogMessageData();
                dialogMessageData.setTitle(getString(R.string.your511_invalid_trip_title));
                dialogMessageData.setDetailMessage(errorMessage);
                UserMessageDialogFragment frag = UserMessageDialogFragment.newInstance(dialogMessageData);
                frag.show(getFragmentManager(), "UserMessageDialogFragment");
            }
        }
    }

    /*-------------------------------------------------------------------------------------------------
    --  Method:     goBack
    --
    --  Purpose:    Removes this fragment from the back stack and displays the previous fragment. This is
    --              invoked when the user taps on the back chevron in the title bar.
    --
    --
    --  Params:     void
    --
    --  Returns:    void
    --------------------------------------------------------------------------------------------------*/
    @Override
    protected void goBack() {
        super.goBack();
        // super.goBack runs first in every case. The cancel result is reported to the activity
        // only when no update is in flight.
        if (!m_updateInProgress) {
            ((EditUserTripActivity) getActivity()).onActivityResult(UserTripsController.UserTripActivityRequestCode.EDIT_TRIP_VIA_WAYPOINTS.getValue(), Activity.RESULT_CANCELED, null);
        } else {
            CrcLogger.LOG_INFO(LOG_TAG, "Update in progress -- ignoring request to go back");
        }
    }

    /*-------------------------------------------------------------------------------------------------
    --  Method:     onUserTripActionComplete
    --
    --  Purpose:    Processes asynchronous responses from the UserTripsController. This is critical for
    --              updating and previewing a trip in the background without tieing up the user interface.
    --
    --  Params:     action, result, code, message, extra
    --
    --  Returns:    void
    --------------------------------------------------------------------------------------------------*/
    @Override
    public void onUserTripActionComplete(final UserTripsController.UserTripsControllerAction action, final boolean result, final int code, final String message, final int extra) {
        // The callback can arrive after the fragment has been detached. getActivity would then be
        // null, and showing a dialog would fail.
        if (!isAdded() || getActivity() == null) {
            CrcLogger.LOG_INFO(LOG_TAG, "Fragment is no longer active. Ignoring onUserTripActionComplete");
            return;
        }
        // Controller callbacks may come from a background thread, so all UI work is moved to the
        // main thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the update action is handled. Any other action completing here is ignored.
                if (action == UserTripsController.UserTripsControllerAction.UPDATE_TRIP_GOOGLE) {
                    m_updateInProgress = false;
                    closeProgressDialog();

                    EditedUserTripController controller = EditedUserTripController.getSharedInstance();
                    EditedUserTrip userTripBeingEdited = controller.getUserTripBeingEdited();
                    // The flag is cleared on both success and failure. A failed update is
                    // therefore not retried automatically when the view is recreated.
                    userTripBeingEdited.setTripNeedsUpdating(false);
                    checkCanPreviewTrip();

                    if (result) {
                        CrcLogger.LOG_INFO(LOG_TAG, "User trip successfully updated");
                    } else {
                        CrcLogger.LOG_INFO(LOG_TAG, "Error updating user trip. Reason is " + (message != null ? message : getString(R.string.your511_unknown_error_message)));
                        DialogMessageData dialogMessageData = new DialogMessageData();
                        dialogMessageData.setDetailMessage(message != null ? message : getString(R.string.your511_unknown_error_message));
                        UserMessageDialogFragment frag = UserMessageDialogFragment.newInstance(dialogMessageData);
                        frag.show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            }
        });
    }

    /*-------------------------------------------------------------------------------------------------
    --  Method:     deleteWaypoint
    --
    --  Purpose:    Deletes a waypoint from the list. Invoked from the trash can icon on the left.
    --              Will display a dialog and require user to confirm before deleting.
    --
    --  Params:     waypointPosition: index position in list of waypoint to delete
    --
    --  Returns:    void
    --------------------------------------------------------------------------------------------------*/
    private void deleteWaypoint(int waypointPosition) {
        CrcLogger.LOG_INFO(LOG_TAG, "User wants to delete waypoint in position " + waypointPosition + " for user trip " + m_localUserTrip.getName());

        String message = getString(R.string.your511_delete_waypoint_confirmation);

        // The position is kept in a field because the dialog answers asynchronously through
        // onUserMessageDialogResult.
        m_selectedWaypointPosition = waypointPosition;

        DialogMessageData dialogMessageData = new DialogMessageData();
        // The callback id lets onUserMessageDialogResult pick out this confirmation from other
        // dialogs.
        dialogMessageData.setCallbackId(UserTripsController.UserTripActivityRequestCode.DELETE_WAYPOINT.getValue());
        dialogMessageData.setTitle(message);
        dialogMessageData.setOKTitle(getString(R.string.your511_delete_trip_confirmation_yes));
        dialogMessageData.setShouldHaveCancelOption(true);

        UserMessageDialogFragment frag = UserMessageDialogFragment.newInstance(dialogMessageData);
        frag.setListener(this);
        frag.show(getFragmentManager(), "UserMessageDialogFragment");
    }

    /*----------------------------------------------------------------------------------------------------------------------
    --  Function:       onUserMessageDialogResult()
    --
    --  Purpose:        Passes result from the dialog response back to the activity selected waypoint. Handles the case
    --                  when the user confirmed the deletion of a waypoint.
    --
    --  Parameters:     IN: requestCode  -- with UIActivityRequestCode
    --                  IN: cancelled    -- whether it was cancelled or not
    --
    --  Returns:        void
    ----------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onUserMessageDialogResult(int requestCode, boolean cancelled)
    {
        if (requestCode == UserTripsController.UserTripActivityRequestCode.DELETE_WAYPOINT.getValue()) {
            if (!cancelled) {
                CrcLogger.LOG_INFO(LOG_TAG, "User confirmed deletion of waypoint in position " + m_selectedWaypointPosition + " for user trip " + m_localUserTrip.getName());

                ArrayList<Waypoint> waypoints = m_waypointsListAdapter.allItems();
                // This guards against a position that no longer fits the list, for example after
                // the list changed while the dialog was open.
                if (m_selectedWaypointPosition >= 0 && m_selectedWaypointPosition < waypoints.size()) {     // just to be sure
                    waypoints.remove(m_selectedWaypointPosition);
                }

                EditedUserTripController controller = EditedUserTripController.getSharedInstance();
                EditedUserTrip localEditedTrip = controller.getUserTripBeingEdited();
                // The edited list is pushed to the shared trip, to this fragment and to the
                // adapter, so all three refer to the same list.
                localEditedTrip.setWaypoints(waypoints);
                m_waypoints = waypoints;

                m_waypointsListAdapter.setDataFields(waypoints);
                m_waypointsListAdapter.notifyDataSetChanged();

                updateUserTrip();
            }
        }
    }

    /*----------------------------------------------------------------------------------------------------------------------
    --  Function:       WaypointListViewDragListener()
    --
    --  Purpose:        Handles the allowing the user to long press and drag waypoints up and down in the listview
    --
    --  Parameters:     None
    --
    --  Returns:        None
    ----------------------------------------------------------------------------------------------------------------------*/
    private class WaypointListViewDragListener implements View.OnDragListener {

        private ArrayList<Waypoint> m_snapshot;
        private int m_fromPosition;
        private int m_toPosition;

        @Override
        public boolean onDrag(View v, DragEvent event)
        {
            int action = event.getAction();
            int eventX = (int)event.getX(), eventY = (int)event.getY();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    CrcLogger.LOG_INFO(LOG_TAG, "Taking a snapshot of our data set before we begin");
                    // This copies the adapter's current order so it can be restored by revertMove if
                    // the drop is rejected.
                    m_snapshot = new ArrayList<>(m_waypointsListAdapter.allItems());

                    Object localState = event.getLocalState();
                    if (localState != null) {
                        if (localState instanceof Intent) {
                            Intent intent = (Intent) localState;
                            // If the local state is missing or not an Intent, m_fromPosition keeps
                            // its previous value, and -1 is the fallback when the extra is absent.
                            m_fromPosition = intent.getIntExtra("waypointPosition", -1);
                            CrcLogger.LOG_INFO(LOG_TAG, "Original position is " + m_fromPosition);
                        }
                    }
                    return true;

                case DragEvent.ACTION_DRAG_ENTERED: {
                    CrcLogger.LOG_INFO(LOG_TAG, "ACTION_DRAG_ENTERED");
                    return false;
                }


                case DragEvent.ACTION_DRAG_LOCATION: {
                    // This is the adapter position of the row under the pointer.
                    // pointToPosition gives -1 when no row is under the pointer.
                    m_toPosition = m_waypointsListView.pointToPosition(eventX, eventY);
                    // The waypoint is moved live while dragging, and m_fromPosition follows it
                    // (see animateMove).
                    animateMove();
                    return false;
                }

                case DragEvent.ACTION_DRAG_EXITED: {
                    CrcLogger.LOG_INFO(LOG_TAG, "ACTION_DRAG_EXITED");
                    // Leaving the list marks the target as invalid, so a drag ended outside the
                    // list is reverted.
                    m_toPosition = -1;
                    return true;
                }

                case DragEvent.ACTION_DRAG_ENDED: {
                    // The drop is handled on drag end rather than on ACTION_DROP, so this runs for
                    // every drag that finishes.
                    return processDrop();
                }

                default: {
                    // ACTION_DROP and any other action need no handling
                    break;
                }
            }

            return true;
        }

        /*----------------------------------------------------------------------------------------------------------------------
        --  Method:     animateMove()
        --
        --  Purpose:    Shows a preview of the waypoint being moved from one position to another
        --
        --  Params:     void
        --
        --  Return:     void
        ----------------------------------------------------------------------------------------------------------------------*/
        private void animateMove() {
            CrcLogger.LOG_INFO(LOG_TAG, "Animating move from " + m_fromPosition + " to " + m_toPosition);
            if (positionsAreValid() && m_fromPosition != m_toPosition) {
                // Each step moves the item by one remove and one insert. The start position is
                // then set to the target, so the next location event moves it from where it now
                // sits.
                Waypoint tripWaypoint = m_waypointsListAdapter.getItem(m_fromPosition);
                m_waypointsListAdapter.remove(tripWaypoint);
                m_waypointsListAdapter.insert(tripWaypoint, m_toPosition);
                m_fromPosition = m_toPosition;

                m_waypointsListAdapter.notifyDataSetChanged();
            }
        }

        /*----------------------------------------------------------------------------------------------------------------------
        --  Method:     processDrop()
        --
        --  Purpose:    Attempts to move the waypoint based on the final "drop"
        --
        --  Params:     void
        --
        --  Return:     boolean: whether the drop was processed
        ----------------------------------------------------------------------------------------------------------------------*/
        private boolean processDrop() {
            boolean processed = false;
            if (positionsAreValid()) {
                finalizeMove();
                processed = true;
            } else {
                revertMove();
                CrcLogger.LOG_INFO(LOG_TAG, "Cannot move from " + m_fromPosition + " to " + m_toPosition);
            }
            CrcLogger.LOG_INFO(LOG_TAG, "drop " + (processed ? "" : "NOT") + " processed");

            return processed;
        }

        /*----------------------------------------------------------------------------------------------------------------------
        --  Method:     positionsAreValid()
        --
        --  Purpose:    Determines whether a "swap" of waypoints can be done between two positions
        --
        --  Params:     void
        --
        --  Return:     boolean
        ----------------------------------------------------------------------------------------------------------------------*/
        private boolean positionsAreValid() {
            boolean valid = true;
            // Position m_waypoints.size() is the add row. With 3 waypoints, row 3 can be neither
            // the source nor the target.
            if (m_fromPosition == m_waypoints.size() || m_toPosition == m_waypoints.size()) {
                valid = false;
                CrcLogger.LOG_INFO(LOG_TAG, "Cannot move from or to the Add row");
            } else if (m_fromPosition < 0 || m_toPosition < 0){
                valid = false;
                CrcLogger.LOG_INFO(LOG_TAG, "From and To positions cannot be negative");
            }

            return valid;
        }

        /*----------------------------------------------------------------------------------------------------------------------
        --  Method:     finalizeMove()
        --
        --  Purpose:    Once the move of the waypoint has been committed, updated the trip
        --
        --  Params:     void
        --
        --  Return:     void
        ----------------------------------------------------------------------------------------------------------------------*/
        private void finalizeMove() {
            // The adapter's list already holds the new order from animateMove. It becomes the
            // fragment's list and triggers a re-route.
            m_waypoints = m_waypointsListAdapter.allItems();
            updateUserTrip();
        }

        /*----------------------------------------------------------------------------------------------------------------------
        --  Method:     revertMove()
        --
        --  Purpose:    Reverts back to the last snapshot when an attempted move was unsuccessful
        --
        --  Params:     void
        --
        --  Return:     void
        ----------------------------------------------------------------------------------------------------------------------*/
        private void revertMove() {
            // The order saved at drag start is copied back into the adapter's list.
            ArrayList<Waypoint> items = m_waypointsListAdapter.allItems();
            items.clear();
            items.addAll(m_snapshot);
            m_waypointsListAdapter.notifyDataSetChanged();
        }
    }


    /*----------------------------------------------------------------------------------------------------------------------
    --  Method:     checkCanPreviewTrip
    --
    --  Purpose:    Enables or disables "Preview Trip" button based on whether we have at least two waypoints
    --
    --  Params:     void
    --
    --  Return:     void
    ----------------------------------------------------------------------------------------------------------------------*/
    private void checkCanPreviewTrip() {
        // trip must have at least two waypoints AND have a path (with a distance)
        boolean canPreviewTrip = true;
        if (m_waypoints.size() > 1) {
            UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
            String errorMessage = userTripsController.areWaypointsValid(m_waypoints, getActivity());
            if (errorMessage != null) {
                canPreviewTrip = false;
                CrcLogger.LOG_INFO(LOG_TAG, "Trip has errors. Cannot preview. Error are " + errorMessage);
            }
        } else {
            canPreviewTrip = false;
            CrcLogger.LOG_INFO(LOG_TAG, "Trip less than two waypoints. Cannot preview.");
        }
        // A trip whose legs list is present but empty has no route and cannot be previewed. A null
        // legs list does not block the preview here.
        if (m_localUserTrip.getTripLegs() != null && m_localUserTrip.getTripLegs().size() == 0) {
            canPreviewTrip = false;
            CrcLogger.LOG_INFO(LOG_TAG, "Trip has no valid route. Cannot preview");
        }
        // enable or disable the button, and set the background so a disabled button is visibly distinct from an enabled one
        m_goButton.setEnabled(canPreviewTrip);
        if (canPreviewTrip) {
            CrcLogger.LOG_INFO(LOG_TAG, "Setting Go button as enabled with blue background");
            m_goButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
            m_goButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        } else {
            m_goButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_disabled_button_color));
            m_goButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_background_color));
        }
    }
}
