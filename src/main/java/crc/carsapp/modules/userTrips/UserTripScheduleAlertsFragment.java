/*
 * Lets the user edit when and where alerts for one saved trip are sent: an email toggle, a phone
 * toggle, a start and end time of day, and one switch per weekday. All edits go into a working
 * schedule held in m_localAlertSchedule, and save() passes that schedule to
 * UserTripsController.updateTripAlertSchedule with this fragment as the listener. Time picks go
 * out to DateEntryDialogFragment and come back through onActivityResult, which stores the new time
 * and checks again that the start is before the end. The controller's reply arrives in
 * onUserTripActionComplete, which closes the progress dialog and then either tells
 * UserTripsActivity the alerts were updated or shows an error.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.AlertSettings;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DateEntryDialogFragment;
import crc.uikit.DialogMessageData;
import crc.uikit.SaveableFragment;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.models.AlertSchedule;
import crc.usertripskit.models.UserTrip;

import java.net.HttpURLConnection;

public class UserTripScheduleAlertsFragment extends SaveableFragment implements UserTripsController.OnUserTripActionListener {

    private static final String LOG_TAG = "PublicAccountEditNameFragment";
    private static final String USER_TRIP_KEY = "userTrip";

    /**
     * The trip being edited, read back from the arguments bundle in onCreate. Its id is what
     * UserTripsActivity receives after a save or a cancel.
     */
    private UserTrip m_userTrip;
    /**
     * Set in the first onCreateView, either to a copy of the trip's schedule or to the default
     * schedule, and kept with its edits when the retained instance's view is made again.
     */
    private AlertSchedule m_localAlertSchedule;

    /**
     * Stores the trip under USER_TRIP_KEY so that onCreate can read it back when the framework
     * recreates the fragment. setRetainInstance(true) keeps this same instance, and so the unsaved
     * edits in m_localAlertSchedule, when the activity is re-created, for example on rotation.
     */
    public static UserTripScheduleAlertsFragment newInstance(UserTrip userTrip) {
        UserTripScheduleAlertsFragment editScheduleAlertsFragment = new UserTripScheduleAlertsFragment();
        editScheduleAlertsFragment.setRetainInstance(true);

        Bundle args = new Bundle(1);
        args.putParcelable(USER_TRIP_KEY, userTrip);
        editScheduleAlertsFragment.setArguments(args);

        return editScheduleAlertsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the trip that newInstance placed in the arguments.
        m_userTrip = getArguments().getParcelable(USER_TRIP_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        m_view = inflater.inflate(R.layout.your511_schedule_alerts_fragment, container, false);
        setupFragment(getResources().getString(R.string.your511_schedule_alerts_title), true);

        if (m_localAlertSchedule == null) {
            AlertSchedule existingSchedule = m_userTrip.getTripAlertSchedule();
            if (existingSchedule != null) {
                // Works on the object returned by copy() rather than on the reference the trip
                // holds.
                m_localAlertSchedule = existingSchedule.copy();
            }
            else {
                // A trip with no schedule yet starts from the default schedule, and that default
                // is what gets sent if the user saves without changing anything.
                m_localAlertSchedule = AlertSchedule.defaultAlertSchedule();
            }
        }

        PublicAccount publicAccount = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity()).getPublicAccount();

        // Send an alert to the email address associated with our account
        Switch emailSwitch = (m_view.findViewById(R.id.your511_schedule_alerts_email));
        emailSwitch.setText(publicAccount.getEmail());
        // Each control is seeded from the working schedule, so after the view is rebuilt it shows
        // the pending edits rather than the stored values.
        emailSwitch.setChecked(m_localAlertSchedule.getSendEmail());
        emailSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Send alerts to email toggled");
                // The listener flips the stored flag instead of reading the switch's checked
                // state. The schedule and the switch stay in step because both start equal and
                // each click toggles both once.
                boolean currentValue = m_localAlertSchedule.getSendEmail();
                m_localAlertSchedule.setSendEmail(!currentValue);
            }
        });

        // If we have a verified phone number, then allow the user to send alerts to their phone
        Switch smsSwitch = (m_view.findViewById(R.id.your511_schedule_alerts_phone));
        // Phone alerts are offered only when the account's phone is verified. Otherwise the switch
        // is hidden, the schedule's SMS flag keeps the value it started with, and that value is
        // still sent on save.
        if (publicAccount.getAlertSettings().getVerificationStatus() == AlertSettings.PhoneVerificationStatus.VERIFIED) {
            smsSwitch.setText(publicAccount.getAlertSettings().formattedPhoneNumber());
            smsSwitch.setChecked(m_localAlertSchedule.getSendSms());
            smsSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrcLogger.LOG_INFO(LOG_TAG, "Send alerts to phone toggled");
                    boolean currentValue = m_localAlertSchedule.getSendSms();
                    m_localAlertSchedule.setSendSms(!currentValue);
                }
            });
        }
        else {
            smsSwitch.setVisibility(View.GONE);
        }

        TextView alertStartTime = (TextView) m_view.findViewById(R.id.your511_schedule_alerts_start);
        // Times are held in milliseconds and shown through convertTimeToString. onActivityResult
        // redraws this text after a pick.
        alertStartTime.setText(UserTripViewHelper.convertTimeToString(m_localAlertSchedule.getStartTimeInMilliseconds()));
        alertStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlertStartTime(v);
            }
        });

        TextView alertEndTime = (TextView) m_view.findViewById(R.id.your511_schedule_alerts_end);
        alertEndTime.setText(UserTripViewHelper.convertTimeToString(m_localAlertSchedule.getEndTimeInMilliseconds()));
        alertEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlertEndTime(v);
            }
        });

        // All seven weekday switches follow one pattern. Each is seeded from isAlertActiveForDay
        // with that day's AlertDaysOfWeek value, and each click inverts that day's status through
        // setAlertStatusForDay.
        Switch mondayAlerts = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_monday);
        mondayAlerts.setChecked(m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.MONDAY.getDay()));
        mondayAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Monday alerts setting toggled");
                boolean currentValue = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.MONDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!currentValue, AlertSchedule.AlertDaysOfWeek.MONDAY.getDay());
            }
        });

        Switch tuesdayAlerts = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_tuesday);
        tuesdayAlerts.setChecked(m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.TUESDAY.getDay()));
        tuesdayAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Tuesday alerts setting toggled");
                boolean currentValue = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.TUESDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!currentValue, AlertSchedule.AlertDaysOfWeek.TUESDAY.getDay());
            }
        });

        Switch wednesdayAlerts = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_wednesday);
        wednesdayAlerts.setChecked(m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.WEDNESDAY.getDay()));
        wednesdayAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Wednesday alerts setting toggled");
                boolean currentValue = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.WEDNESDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!currentValue, AlertSchedule.AlertDaysOfWeek.WEDNESDAY.getDay());
            }
        });

        Switch thursdayAlerts = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_thursday);
        thursdayAlerts.setChecked(m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.THURSDAY.getDay()));
        thursdayAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Thursday alerts setting toggled");
                boolean currentValue = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.THURSDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!currentValue, AlertSchedule.AlertDaysOfWeek.THURSDAY.getDay());
            }
        });

        Switch fridayAlerts = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_friday);
        fridayAlerts.setChecked(m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.FRIDAY.getDay()));
        fridayAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Friday alerts setting toggled");
                boolean currentValue = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.FRIDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!currentValue, AlertSchedule.AlertDaysOfWeek.FRIDAY.getDay());
            }
        });

        Switch saturdayAlerts = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_saturday);
        saturdayAlerts.setChecked(m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.SATURDAY.getDay()));
        saturdayAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Saturday alerts setting toggled");
                boolean currentValue = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.SATURDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!currentValue, AlertSchedule.AlertDaysOfWeek.SATURDAY.getDay());
            }
        });

        Switch sundayAlerts = (Switch) m_view.findViewById(R.id.your511_schedule_alerts_sunday);
        sundayAlerts.setChecked(m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.SUNDAY.getDay()));
        sundayAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrcLogger.LOG_INFO(LOG_TAG, "Sunday alerts setting toggled");
                boolean currentValue = m_localAlertSchedule.isAlertActiveForDay(AlertSchedule.AlertDaysOfWeek.SUNDAY.getDay());
                m_localAlertSchedule.setAlertStatusForDay(!currentValue, AlertSchedule.AlertDaysOfWeek.SUNDAY.getDay());
            }
        });

        return m_view;
    }

    /**
     * Opens a time picker seeded with the current start time in seconds, found by dividing the
     * milliseconds by 1000; for example, 28,800,000 ms becomes 28,800 s. The ALERT_START_TIME
     * request code and this fragment as the target send the result back to onActivityResult.
     */
    public void setAlertStartTime(View v) {
        CrcLogger.LOG_INFO(LOG_TAG, "Setting alert start time");

        long startTimeSeconds = m_localAlertSchedule.getStartTimeInMilliseconds() / 1000;

        DateEntryDialogFragment enterStartTimeDialogFragment =
                DateEntryDialogFragment.newInstance(getString(R.string.your511_schedule_alerts_start_time),
                        startTimeSeconds, UserTripsController.UserTripActivityRequestCode.ALERT_START_TIME.getValue());

        enterStartTimeDialogFragment.setTargetFragment(this, 0);
        enterStartTimeDialogFragment.show(getFragmentManager(), "DateEntryDialogFragment");
    }

    /**
     * Works the same way as setAlertStartTime but for the end time. The ALERT_END_TIME code is
     * what lets onActivityResult tell the two picks apart, since both dialogs use the same
     * fragment tag.
     */
    public void setAlertEndTime(View v) {
        CrcLogger.LOG_INFO(LOG_TAG, "Setting alert end time");

        long endTimeSeconds = m_localAlertSchedule.getEndTimeInMilliseconds() / 1000;

        DateEntryDialogFragment enterEndTimeDialogFragment =
                DateEntryDialogFragment.newInstance(getString(R.string.your511_schedule_alerts_end_time),
                        endTimeSeconds, UserTripsController.UserTripActivityRequestCode.ALERT_END_TIME.getValue());

        enterEndTimeDialogFragment.setTargetFragment(this, 0);
        enterEndTimeDialogFragment.show(getFragmentManager(), "DateEntryDialogFragment");
    }

    /**
     * Acts only on RESULT_OK results carrying one of the two time request codes; any other result
     * or code leaves the schedule unchanged. The seconds returned under the "date" extra are
     * scaled back to milliseconds, so 61,200 becomes 61,200,000, and a missing extra gives 0.
     * After storing the time, the label is redrawn and validateForm decides whether Save is
     * allowed.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == UserTripsController.UserTripActivityRequestCode.ALERT_START_TIME.getValue()) {
                CrcLogger.LOG_INFO(LOG_TAG, "Alert start time updated");
                long milliSecondsSinceMidnight = data.getLongExtra("date", 0) * 1000;
                m_localAlertSchedule.setStartTimeInMilliseconds(milliSecondsSinceMidnight);
                TextView alertStartTime = (TextView) m_view.findViewById(R.id.your511_schedule_alerts_start);
                alertStartTime.setText(UserTripViewHelper.convertTimeToString(m_localAlertSchedule.getStartTimeInMilliseconds()));
                validateForm();
            }
            else if (requestCode == UserTripsController.UserTripActivityRequestCode.ALERT_END_TIME.getValue()) {
                CrcLogger.LOG_INFO(LOG_TAG, "Alert end time updated");
                long milliSecondsSinceMidnight = data.getLongExtra("date", 0) * 1000;
                m_localAlertSchedule.setEndTimeInMilliseconds(milliSecondsSinceMidnight);
                TextView alertEndTime = (TextView) m_view.findViewById(R.id.your511_schedule_alerts_end);
                alertEndTime.setText(UserTripViewHelper.convertTimeToString(m_localAlertSchedule.getEndTimeInMilliseconds()));
                validateForm();
            }
        }
    }

    /**
     * Sends the working schedule for this trip to UserTripsController with this fragment as the
     * listener, so the result comes back in onUserTripActionComplete. An inactive account only
     * brings up an informational dialog; the update is still requested afterwards.
     */
    protected void save() {
        super.save();
        CrcLogger.LOG_INFO(LOG_TAG, "Saving our updated trip alert schedule!");

        PublicAccountsController publicAccountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getActivity());
        PublicAccount publicAccount = publicAccountsController.getPublicAccount();
        if (!publicAccountsController.isAccountActive(publicAccount)) {
            CrcLogger.LOG_INFO(LOG_TAG, "User is updating their trip alert schedule, but they have not activated their account yet");
            DialogMessageData messageData = new DialogMessageData();
            messageData.setDetailMessage(getString(R.string.your511_alerts_not_sent_account_not_active_message));
            UserMessageDialogFragment.newInstance(messageData).show(getFragmentManager(), "UserMessageDialogFragment");
        }

        UserTripsController userTripsController = AppModuleConfigurator.getSharedInstance().getUserTripsController(getActivity());
        userTripsController.updateTripAlertSchedule(m_localAlertSchedule, m_userTrip, publicAccount, this);
    }

    /**
     * Reacts only to SCHEDULE_ALERTS results and ignores all other actions. On success,
     * UserTripsActivity is told ALERTS_UPDATED with the trip id. On failure, the controller's
     * error message is shown, except for HTTP 401, where the account's auth token is invalidated
     * and a session-expired message is shown instead.
     */
    @Override
    public void onUserTripActionComplete(UserTripsController.UserTripsControllerAction action, boolean succeeded, int uniqueId, String errorMessage, int errorCode) {
        if (action == UserTripsController.UserTripsControllerAction.SCHEDULE_ALERTS) {
            // The callback may arrive off the main thread, so all UI work is posted to the UI
            // thread, unless the fragment has left its activity.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The progress dialog is closed on both outcomes, before either branch runs.
                    closeProgressDialog();

                    if (succeeded) {
                        CrcLogger.LOG_INFO(LOG_TAG, "Alert schedule updated for user trip");
                        ((UserTripsActivity) getActivity()).onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.ALERTS_UPDATED, m_userTrip.getTripId());
                    }
                    else {
                        CrcLogger.LOG_INFO(LOG_TAG, "Error saving alert schedule for user trip. Reason is " + errorMessage);

                        String detailMessage = errorMessage;
                        if (errorCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            AppModuleConfigurator.getSharedInstance().getPublicAccountsController(getContext()).getPublicAccount().getAuthToken().invalidate(getContext());
                            detailMessage = getString(R.string.your511_session_expired_details);
                        }

                        DialogMessageData messageData = new DialogMessageData();
                        messageData.setDetailMessage(detailMessage);
                        UserMessageDialogFragment.newInstance(messageData).show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            });
        }
    }

    /**
     * Cancel sends UserTripsActivity the same ALERTS_UPDATED call with the trip id that a
     * successful save sends, but it never passes the working schedule to the controller.
     */
    protected void cancel() {
        super.cancel();
        CrcLogger.LOG_INFO(LOG_TAG, "User cancelled editing of the alert schedule for user trip");
        ((UserTripsActivity) getActivity()).onUserTripActivityAction(UserTripsController.UserTripActivityRequestCode.ALERTS_UPDATED, m_userTrip.getTripId());
    }

    /**
     * Save is enabled only when the start is strictly before the end; equal times, or an end
     * before the start, disable it. For example, start 28,800,000 with end 61,200,000 enables
     * Save, while start 61,200,000 with end 28,800,000 disables it. This check runs only after a
     * time pick, not when the view is first built.
     */
    protected void validateForm() {
        long startTime = m_localAlertSchedule.getStartTimeInMilliseconds();
        long endTime = m_localAlertSchedule.getEndTimeInMilliseconds();
        if (startTime >= endTime) {
            disableSaveButton();
        }
        else {
            enableSaveButton();
        }
    }
}
