/*
 * Shared base for trip-editing screens that shows travel mode buttons for driving, transit,
 * bicycling and walking, plus a departure time button. setupTravelModes hides any mode the
 * controller reports as disabled, wires each shown button to the subclass's switchTravelMode, and
 * highlights the initial mode; updateTravelModeUI redraws the buttons after a switch.
 * setupDepartureTime must run before updateDepartureTimeButton or updateTravelModeUI, because both
 * use the button that setupDepartureTime finds. The departure picker reports to the target
 * fragment passed in, and m_updateInProgress, which subclasses can set, blocks new picks while it
 * is true.
 */
package crc.carsapp.modules.userTrips;

import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.uikit.CustomBackButtonFragment;
import crc.uikit.DateEntryDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.UserTripTravelMode;

import java.util.Date;

public abstract class UserTripTravelModesFragment extends CustomBackButtonFragment {

    private static final String LOG_TAG = "UserTripTravelModesFragment";

    private Button m_departureTimeButton;
    /**
     * Starts as the moment of construction. Only its time of day, taken through
     * secondsSinceMidnight, feeds the picker and the button label.
     */
    protected Date m_departureTime = new Date();

    private Button m_drivingModeButton;
    private Button m_transitModeButton;
    private Button m_bicyclingModeButton;
    private Button m_walkingModeButton;

    protected boolean m_updateInProgress;

    /**
     * Called with a mode when that mode's shown button is clicked; the subclass decides how to
     * apply it.
     */
    abstract protected void switchTravelMode(UserTripTravelMode travelMode);

    protected void setupTravelModes(View rootView, UserTripTravelMode initialTravelMode) {

        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());

        m_drivingModeButton = (Button) rootView.findViewById(R.id.your511_edit_trip_driving_mode_button);
        // Modes are looked up by these four names. setTravelModeButton calls getGoogleName on each
        // result, so findTravelMode has to return a mode for every one of them.
        setTravelModeButton(m_drivingModeButton, userTripsController.findTravelMode("DRIVING"));
        m_transitModeButton = (Button) rootView.findViewById(R.id.your511_edit_trip_transit_mode_button);
        setTravelModeButton(m_transitModeButton, userTripsController.findTravelMode("TRANSIT"));
        m_bicyclingModeButton = (Button) rootView.findViewById(R.id.your511_edit_trip_bicycling_mode_button);
        setTravelModeButton(m_bicyclingModeButton, userTripsController.findTravelMode("BICYCLING"));
        m_walkingModeButton = (Button) rootView.findViewById(R.id.your511_edit_trip_walking_mode_button);
        setTravelModeButton(m_walkingModeButton, userTripsController.findTravelMode("WALKING"));

        updateTravelModeButtons(initialTravelMode);
    }

    /**
     * A disabled mode's button is hidden and gets no listener. An enabled mode's button shows the
     * controller's display name and passes its own mode to switchTravelMode on click.
     */
    private void setTravelModeButton(Button travelModeButton, UserTripTravelMode travelMode) {
        final UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());

        String googleName = travelMode.getGoogleName();
        if (userTripsController.isGoogleTravelModeEnabled(googleName)) {
            // Only show the button if the travel mode is enabled.
            travelModeButton.setText(userTripsController.displayNameForGoogleTravelMode(googleName));
            travelModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTravelMode(travelMode);
                }
            });
        }
        else {
            travelModeButton.setVisibility(View.GONE);
        }
    }

    protected void updateTravelModeUI(UserTripTravelMode travelMode) {
        updateTravelModeButtons(travelMode);
        updateDepartureTimeButton(travelMode);
    }

    /**
     * Exactly one button is highlighted when the mode's name matches one of the four; any other
     * name leaves all four unselected. Hidden buttons are restyled too, which has no visible
     * effect.
     */
    private void updateTravelModeButtons(UserTripTravelMode travelMode) {
        boolean drivingModeSelected = false;
        boolean transitModeSelected = false;
        boolean bicyclingModeSelected = false;
        boolean walkingModeSelected = false;

        String googleName = travelMode.getGoogleName();
        if (googleName.equals("DRIVING")) {
            drivingModeSelected = true;
        }
        else if (googleName.equals("TRANSIT")) {
            transitModeSelected = true;
        }
        else if (googleName.equals("BICYCLING")) {
            bicyclingModeSelected = true;
        }
        else if (googleName.equals("WALKING")) {
            walkingModeSelected = true;
        }

        setButtonSelected(m_drivingModeButton, drivingModeSelected);
        setButtonSelected(m_transitModeButton, transitModeSelected);
        setButtonSelected(m_bicyclingModeButton, bicyclingModeSelected);
        setButtonSelected(m_walkingModeButton, walkingModeSelected);
    }


    /**
     * A selected button uses the button color as its background with white text; an unselected
     * button swaps the two.
     */
    private void setButtonSelected(Button button, boolean selected) {
        if (selected) {
            button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        }
        else {
            button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.your511_button_color));
        }
    }

    /**
     * A click opens a time picker seeded with the seconds since midnight of m_departureTime, so
     * 8:30 gives 30,600, and tagged SET_DEPARTURE_TIME. The result goes to targetFragment, which
     * need not be this fragment.
     */
    protected void setupDepartureTime(View rootView, UserTripTravelMode travelMode, final Fragment targetFragment) {

        m_departureTimeButton = (Button) rootView.findViewById(R.id.your511_edit_trip_departure_time_button);
        m_departureTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!m_updateInProgress) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Requesting departure time for trip from user");

                    long timeSeconds = UserTripViewHelper.secondsSinceMidnight(m_departureTime);

                    DateEntryDialogFragment enterDepartureTimeDialogFragment =
                            DateEntryDialogFragment.newInstance(getString(R.string.your511_departure_time_date_picker_title),
                                    timeSeconds, UserTripsController.UserTripActivityRequestCode.SET_DEPARTURE_TIME.getValue());

                    enterDepartureTimeDialogFragment.setTargetFragment(targetFragment, 0);
                    enterDepartureTimeDialogFragment.show(getFragmentManager(), "DateEntryDialogFragment");
                }
                else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Update in progress. Ignoring request to set departure time");
                }
            }
        });

        updateDepartureTimeButton(travelMode);
    }

    /**
     * Shows the button only for modes the controller says need a departure time. The label turns
     * seconds since midnight back into milliseconds for convertTimeToString, so 30,600 becomes
     * 30,600,000, and puts that text into the format string resource.
     */
    protected void updateDepartureTimeButton(UserTripTravelMode travelMode) {
        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        boolean requiresTimeSelection = userTripsController.doesGoogleTravelModeRequireDepartureTime(travelMode.getGoogleName());
        if (requiresTimeSelection) {
            m_departureTimeButton.setVisibility(View.VISIBLE);
            String timeString = UserTripViewHelper.convertTimeToString(UserTripViewHelper.secondsSinceMidnight(m_departureTime) * 1000);
            String buttonText = String.format(getResources().getString(R.string.your511_edit_trip_set_departure_time_button), timeString);
            m_departureTimeButton.setText(buttonText);
        }
        else {
            m_departureTimeButton.setVisibility(View.GONE);
        }
    }

}
