/*
 * Hosts the saved-trips screens of the logged-in account in one container, swapping the list,
 * details and alert-schedule fragments with replace. Hosted fragments call
 * onUserTripActivityAction with a request code and a trip id. That method looks the trip up in the
 * shared trips controller, then swaps fragments, starts the edit activity, or starts a delete or
 * alert update whose outcome arrives in onUserTripActionComplete. Log-in and editing run as
 * activities for result, and onActivityResult resumes with the list or finishes. Each progress
 * dialog opened before an asynchronous call is closed by that call's callback.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.modules.publicAccounts.PublicAccountsLoginActivity;
import crc.carsapp.util.AppModuleConfigurator;
import crc.publicaccountskit.PublicAccountsController;
import crc.publicaccountskit.models.PublicAccount;
import crc.uikit.DialogMessageData;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripsController;
import crc.usertripskit.UserTripsController.UserTripActivityRequestCode;
import crc.usertripskit.models.UserTrip;

import java.net.HttpURLConnection;

/**
 * The saved trips of the logged-in account: the list, a trip's details and its alert schedule, one
 * at a time in a single container. A user who is not logged in is asked to log in first. Editing
 * a trip goes to EditUserTripActivity.
 */
public class UserTripsActivity extends BaseActivity implements UserTripsController.OnUserTripActionListener
{
    private static final String LOG_TAG = "UserTripsActivity";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before any fragment transaction, since every one of them targets a container
        // in this layout.
        setContentView(R.layout.your511_user_trips_activity);

        // Only on a fresh start; after recreation the fragment manager restores the shown screen.
        if (savedInstanceState == null)
        {
            PublicAccountsController accountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
            if (accountsController.isLoggedIn(accountsController.getPublicAccount()))
            {
                showTripListOfAccount();
            }
            else
            {
                CrcLogger.LOG_INFO(LOG_TAG, "Not logged in -- asking the user to log in to see their trips");
                // The outcome is handled by the LOGIN_TO_YOUR511_ACTIVITY branch of
                // onActivityResult.
                startActivityForResult(new Intent(this, PublicAccountsLoginActivity.class),
                        UserTripActivityRequestCode.LOGIN_TO_YOUR511_ACTIVITY.getValue());
            }
        }
    }

    /**
     * Requests of the hosted fragments about one trip.
     */
    public void onUserTripActivityAction(UserTripActivityRequestCode requestCode, int tripId)
    {
        // A trip id missing from the controller's current trips, for example one already deleted,
        // sends the user back to the list.
        UserTrip trip = findTrip(tripId);
        if (trip == null)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "No trip " + tripId + " for " + requestCode + " -- back to the list");
            showTripList(false);
            return;
        }

        // Only the DELETE_TRIP and TURN_OFF_ALERTS cases use the account and controller; both pass
        // this activity as the listener for onUserTripActionComplete.
        PublicAccount account = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this).getPublicAccount();
        UserTripsController controller = AppModuleConfigurator.getSharedInstance().getUserTripsController(this);
        switch (requestCode)
        {
            case VIEW_TRIP_DETAILS:
            // ALERTS_UPDATED shares the details branch, so the details fragment is rebuilt from
            // the trip as the controller now holds it.
            case ALERTS_UPDATED:
                showFragment(UserTripDetailsFragment.newInstance(trip));
                break;

            case SCHEDULE_ALERTS:
                showFragment(UserTripScheduleAlertsFragment.newInstance(trip));
                break;

            case EDIT_TRIP:
                // The trip is handed to the shared EditedUserTripController before
                // EditUserTripActivity starts. The result comes back under the EDIT_TRIP request
                // code.
                EditedUserTripController.getSharedInstance().startEditedUserTrip(trip, this);
                startActivityForResult(new Intent(this, EditUserTripActivity.class), UserTripActivityRequestCode.EDIT_TRIP.getValue());
                break;

            case DELETE_TRIP:
                // The dialog stays up until onUserTripActionComplete closes it.
                showProgressDialog();
                controller.deleteUserTrip(trip, account, this);
                break;

            case TURN_OFF_ALERTS:
                // A trip without a schedule sends no alerts
                showProgressDialog();
                controller.updateTripAlertSchedule(null, trip, account, this);
                break;

            default:
                CrcLogger.LOG_ERROR(LOG_TAG, "Unknown action requested " + requestCode);
                break;
        }
    }

    @Override
    public void onUserTripActionComplete(UserTripsController.UserTripsControllerAction action, boolean successful, int tripId,
                                         String message, int httpCode)
    {
        // Closed before the finishing check, so the dialog is dismissed even when the activity is
        // going away.
        closeProgressDialog();
        // A callback arriving after the activity is finishing or destroyed returns here, without
        // committing any fragment transaction or showing a dialog.
        if (isFinishing() || isDestroyed())
        {
            return;
        }

        if (successful)
        {
            // Only a successful delete or alert-schedule action changes the screen; any other
            // success leaves the current fragment in place.
            if (action == UserTripsController.UserTripsControllerAction.DELETE_TRIP)
            {
                showTripList(false);
            }
            else if (action == UserTripsController.UserTripsControllerAction.SCHEDULE_ALERTS)
            {
                // Goes back through the trip lookup, so a trip no longer in the controller's list
                // sends the user to the list instead of the details.
                onUserTripActivityAction(UserTripActivityRequestCode.VIEW_TRIP_DETAILS, tripId);
            }
            return;
        }

        CrcLogger.LOG_ERROR(LOG_TAG, action + " failed for trip " + tripId + ": " + message);
        // A null message falls back to the generic unknown-error text.
        String detailMessage = (message != null) ? message : getString(R.string.your511_unknown_error_message);
        // On HTTP 401 the account's auth token is invalidated and the session-expired text
        // replaces the server's message; the dialog is still shown.
        if (httpCode == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this).getPublicAccount().getAuthToken().invalidate(this);
            detailMessage = getString(R.string.your511_session_expired_details);
        }
        DialogMessageData messageData = new DialogMessageData();
        messageData.setDetailMessage(detailMessage);
        UserMessageDialogFragment.newInstance(messageData).show(getSupportFragmentManager(), "UserMessageDialogFragment");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The close request finishes this activity whatever the result code.
        if (requestCode == UserTripActivityRequestCode.YOUR511_CLOSE_ACTIVITY.getValue())
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Closing the trips and going back to the map");
            finish();
        }
        else if (requestCode == UserTripActivityRequestCode.VIEW_TRIP_DETAILS.getValue())
        {
            // From the details request, only a cancelled result returns to the list; any other
            // result leaves the current screen.
            if (resultCode == Activity.RESULT_CANCELED)
            {
                showTripList(false);
            }
        }
        else if (requestCode == UserTripActivityRequestCode.LOGIN_TO_YOUR511_ACTIVITY.getValue())
        {
            // The log-in state is read from the accounts controller again instead of from
            // resultCode.
            PublicAccountsController accountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
            if (accountsController.isLoggedIn(accountsController.getPublicAccount()))
            {
                showTripListOfAccount();
            }
            else
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User did not log in -- closing the trips");
                finish();
            }
        }
        else if (requestCode == UserTripActivityRequestCode.EDIT_TRIP.getValue())
        {
            // A "close511" extra set to true closes the trips as well. A missing intent or extra
            // falls through to the list.
            if ((data != null) && data.getBooleanExtra("close511", false))
            {
                finish();
            }
            else
            {
                // Saved or not, the list shows the trips as the server has them
                showTripList(resultCode == Activity.RESULT_OK);
            }
        }
    }

    private UserTrip findTrip(int tripId)
    {
        // Linear search of the controller's cached trips. The first trip with the id wins, and
        // null is returned when none match, including when the list is empty.
        for (UserTrip trip : AppModuleConfigurator.getSharedInstance().getUserTripsController(this).getUserTrips())
        {
            if (trip.getTripId() == tripId)
            {
                return trip;
            }
        }
        return null;
    }

    /**
     * The list greets the user by first name, so the account's information is read first when a
     * log-in has not brought it; the list then shows (and reports any failure to read the trips).
     */
    private void showTripListOfAccount()
    {
        PublicAccountsController accountsController = AppModuleConfigurator.getSharedInstance().getPublicAccountsController(this);
        PublicAccount account = accountsController.getPublicAccount();
        // When the account's information is already there, the list shows at once and no progress
        // dialog is opened.
        if (accountsController.informationRetrieved(account))
        {
            showTripList(true);
            return;
        }
        showProgressDialog();
        // The accounts controller reports from its worker thread
        accountsController.retrievePublicAccount(account, new PublicAccountsController.OnPublicAccountActionListener() {
            public void onPublicAccountActionComplete(PublicAccountsController.PublicAccountsAction action, boolean successful, String errorMessage)
            {
                // Fragment work must run on the main thread. The list is shown whether retrieval
                // succeeded or not, since successful is not checked.
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        closeProgressDialog();
                        if (!isFinishing() && !isDestroyed())
                        {
                            showTripList(true);
                        }
                    }
                });
            }
        }, this);
    }

    private void showTripList(boolean loadUserTrips)
    {
        // A new list fragment is built on each call; the flag is passed through to
        // UserTripsListFragment.newInstance.
        showFragment(UserTripsListFragment.newInstance(loadUserTrips));
    }

    private void showFragment(Fragment fragment)
    {
        // replace removes whatever fragment the container held. No back stack entry is added, so
        // Back leaves the activity instead of returning to the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.your511_user_trips_fragment_container, fragment).commit();
    }
}
