/*
 * Lets the user pick a trip waypoint, either by choosing a Google Places autocomplete suggestion
 * or by using the device's last known location. Choosing a suggestion starts an asynchronous
 * place-details fetch. Its success callback fills the waypoint, and sendResult hands the waypoint
 * and place details to the host BaseActivity under the request code given to newInstance. A
 * GoogleApiClient started in onCreate supplies the last location once it connects. Connection
 * failures go through a resolution flow guarded by a flag, so no new resolution or error dialog
 * starts while one is pending, and cancel also reports through sendResult.
 */
package crc.carsapp.modules.userTrips;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;
import crc.carsapp.collections.GooglePlacesSearchResultsCollection;
import crc.carsapp.listeners.ZoomToPlaceTextChangeListener;
import crc.carsapp.models.googlePlaces.GooglePlaceDetails;
import crc.carsapp.models.googlePlaces.GooglePlacePredictionResult;
import crc.carsapp.modules.search.adapters.ZoomToPlaceSearchResultsAdapter;
import crc.carsapp.util.SessionTokenManager;
import crc.uikit.DialogMessageData;
import crc.uikit.SaveableFragment;
import crc.uikit.UserMessageDialogFragment;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.models.Waypoint;

import java.util.Locale;

/**
 * Acts as its own listener for the place-details fetch and for both GoogleApiClient callback
 * interfaces, so every asynchronous result comes back into the instance fields below.
 */
public class WaypointEditorFragment extends SaveableFragment implements Fetchable.FetchableListener,
                                                                        GoogleApiClient.ConnectionCallbacks,
                                                                        GoogleApiClient.OnConnectionFailedListener
{

    private static final String LOG_TAG = "WaypointEditorFragment";
    public static final String WAYPOINT_EDITOR_WAYPOINT_KEY =
            "waypoint";
    public static final String WAYPOINT_EDITOR_PLACE_DETAILS_KEY =
            "placeDetails";
    private static final String WAYPOINT_EDITOR_REQUEST_CODE_KEY =
            "requestCode";
    private static final String WAYPOINT_EDITOR_RESOLVING_GOOGLE_PLAY_ERROR_KEY =
            "google_play_error";
    /**
     * Starts from the arguments and may be null for a new destination. It is replaced by the place
     * details or by geocoding, and is the waypoint sent back in the result intent.
     */
    private Waypoint m_waypoint;
    /**
     * Set only in onConnected; it stays null until the client connects and reports a last
     * location, and while it is null the current-location button shows a dialog instead.
     */
    private LatLng m_lastLocation;
    /**
     * Created lazily in startLocationClient and set back to null in stopLocationClient, so a null
     * value means the client must be rebuilt.
     */
    private GoogleApiClient m_locationClient;
    /**
     * True from the moment a resolution or error dialog is launched until onDialogDismissed or the
     * resolution's onActivityResult clears it; while true, onConnectionFailed does nothing.
     */
    private boolean m_resolvingGoogleApiClientError;
    /**
     * Read from the arguments and passed unchanged to the host activity's onActivityResult.
     */
    private int m_requestCode;
    /**
     * Holds the place details from the last successful fetch; it stays null when the waypoint came
     * from the current location, and is sent back as is.
     */
    private GooglePlaceDetails m_placeDetails;

    /**
     * The bundle holds exactly three entries, hence its capacity of 3, and the resolving flag
     * always starts false. Retaining the instance keeps the client, waypoint and last location
     * across configuration changes.
     */
    public static WaypointEditorFragment newInstance(Waypoint waypoint,
                                                     int requestCode)
    {
        WaypointEditorFragment wpef = new WaypointEditorFragment();
        wpef.setRetainInstance(true);
        Bundle data = new Bundle(3);
        data.putParcelable(WAYPOINT_EDITOR_WAYPOINT_KEY,
                           waypoint);
        data.putInt(WAYPOINT_EDITOR_REQUEST_CODE_KEY,
                    requestCode);
        data.putBoolean(WAYPOINT_EDITOR_RESOLVING_GOOGLE_PLAY_ERROR_KEY,
                        false);
        wpef.setArguments(data);
        return wpef;
    } // newInstance


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must be created through
        // newInstance.
        m_waypoint = getArguments().getParcelable(WAYPOINT_EDITOR_WAYPOINT_KEY);
        m_requestCode = getArguments().getInt(WAYPOINT_EDITOR_REQUEST_CODE_KEY);
        m_resolvingGoogleApiClientError = getArguments().getBoolean(WAYPOINT_EDITOR_RESOLVING_GOOGLE_PLAY_ERROR_KEY);
        // The client builder needs getActivity(), so this runs in onCreate, once the fragment is
        // attached.
        startLocationClient();
    }

    private final GooglePlacesSearchResultsCollection m_placeResultsCollection =
            new GooglePlacesSearchResultsCollection();

    @Override public View onCreateView(LayoutInflater inflater,
                              ViewGroup container,
                              final Bundle savedInstanceState)
    {
        // m_view is not declared in this class and is inherited from SaveableFragment.
        m_view =
                inflater.inflate(R.layout.your511_waypoint_editor_fragment,
                                 container,
                                 false);
        setupFragment(getResources().getString(R.string.your511_edit_trip_destination_title),
                      false);

        final AutoCompleteTextView editText =
                (AutoCompleteTextView)
                        m_view.findViewById(R.id.your511_edit_waypoint_edittext);
        // A null waypoint means a new destination, so the field starts empty rather than showing
        // an address.
        String waypointAddress = m_waypoint == null ? "" : m_waypoint.getAddress();
        editText.setText(waypointAddress);

        showKeyboard(editText);

        // Add a text change listener
        editText.addTextChangedListener(new ZoomToPlaceTextChangeListener(getActivity(),
                m_placeResultsCollection));

        // Set the adapter so that our autocomplete shows up.
        editText.setAdapter(new ZoomToPlaceSearchResultsAdapter(
                getActivity(),
                m_placeResultsCollection));

        // Asking google for the details of the place that has been selected.
        final WaypointEditorFragment m_this = this;
        // Choosing a suggestion hides the keyboard, looks up the prediction at the tapped position
        // and starts an asynchronous details fetch; the waypoint is only filled later, in
        // onFetchableUpdate.
        editText.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                InputMethodManager imm = (InputMethodManager) getActivity().
                                                                                   getSystemService(Context.INPUT_METHOD_SERVICE);
                if ( getView() != null )
                {
                    imm.hideSoftInputFromWindow(getView().
                                                         getWindowToken(),
                                                0);
                }
                // The cast relies on the ZoomToPlaceSearchResultsAdapter set on this view just
                // above.
                ZoomToPlaceSearchResultsAdapter adapter = (ZoomToPlaceSearchResultsAdapter) parent.getAdapter();
                GooglePlacePredictionResult placePrediction = adapter.getPredictionAtIndex(position);
                String placeId = placePrediction.getPlaceId();
                String placeDescription = placePrediction.getDescription();

                // Fetch the details of the picked place and listen for the result
                GooglePlaceDetails placeDetails =
                        new GooglePlaceDetails(placeId,
                                               placeDescription);
                CrcLogger.LOG_INFO(LOG_TAG, "User has picked a result. Asking Google for details " +
                                   "about " + placeId);
                // The listener is registered before fetch() starts, so a quick response still
                // reaches onFetchableUpdate or onFetchableFailure.
                placeDetails.addListener(m_this);
                placeDetails.fetch(getActivity());

                // The shared SessionTokenManager is cleared once a suggestion is chosen; cancel
                // and the current-location button clear it the same way.
                SessionTokenManager.getSharedInstance().clear();
            }
        });

        Button currentLocationButton = ((Button)
                m_view.findViewById(R.id.your511_use_current_location_button));
        // Set onclick
        currentLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                CrcLogger.LOG_INFO(LOG_TAG, "User wants to use current location as waypoint");
                SessionTokenManager.getSharedInstance().clear();
                dismissKeyboard();
                // m_lastLocation is null if the client has not connected yet, permission was
                // refused, or no last location was reported.
                if ( m_lastLocation != null )
                {
                    waypointFromCoordinate(m_lastLocation);
                }
                else
                {
                    CrcLogger.LOG_INFO(LOG_TAG, "Error getting user's current location");
                    String bodyText = getResources().getString(R.string.cannot_find_location_body);

                    // Since Android 6 location permission is granted at runtime, so
                    // change the message a bit here.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                    {
                        // On Android 6 and later, the message is a format string filled with the
                        // app name, formatted with Locale.US.
                        bodyText = String.format(Locale.US,
                                                 getResources().getString(R.string.cannot_find_location_body_android_m),
                                                 getResources().getString(R.string.app_name));
                    }

                    DialogMessageData dmd = new DialogMessageData();
                    dmd.setTitle(getActivity().getResources().getString(R.string.cannot_find_location_title));
                    dmd.setDetailMessage(bodyText);
                    UserMessageDialogFragment cannotUseCurrentLoc =
                            UserMessageDialogFragment.newInstance(dmd);
                    cannotUseCurrentLoc.show(getFragmentManager(),
                                             "UserMessageDialogFragment");
                }
            }
        });
        return m_view;
    }

    @Override public void onDestroy()
    {
        // Because the instance is retained, this runs only when the fragment is really destroyed,
        // not on rotation, so the client survives configuration changes.
        stopLocationClient();
        super.onDestroy();
    }

    /**
     * Called when something is updated.
     *
     * @param fetchable The fetchable that was updated.
     * @param userData  Data sent in by the caller who registered with the fetchable
     */
    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object userData)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "onFetchableUpdate from our waypoint editor");
        // Only a place-details fetch is expected here; anything else is logged and ignored.
        if ( fetchable instanceof GooglePlaceDetails )
        {
            m_placeDetails = (GooglePlaceDetails) fetchable;

            // Create the waypoint if needed and fill it from the place details
            if ( m_waypoint == null )
            {
                m_waypoint = new Waypoint();
            }

            // Address and display name both take the place description, which was the suggestion
            // text the user chose.
            m_waypoint.setAddress(m_placeDetails.getDescription());
            m_waypoint.setDisplayName(m_placeDetails.getDescription());

            m_waypoint.setMajor(true); // User must have selected this place. Make it major
            // Without a location, the waypoint keeps any coordinate it already had, or none for a
            // new one, yet the result is still sent as RESULT_OK.
            if ( m_placeDetails.getLocation() != null )
            {
                m_waypoint.setCoordinate(m_placeDetails.getLocation());
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "GooglePlaceDetails returned with no lat/lng!");
            }

            sendResult(Activity.RESULT_OK);
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetchable is not an instance of GooglePlaceDetails!");
        }
    } // onFetchableUpdate

    /**
     * Called when the fetch fails
     *
     * @param fetchable The fetchable that was updated.
     * @param errorCode An error code. The error code is implementation specific.
     */
    @Override
    public void onFetchableFailure(Fetchable fetchable, int errorCode)
    {
        // Show the user a dialog.
        if ( fetchable instanceof GooglePlaceDetails )
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Fetch of google place details failed. Error code is " +
                                errorCode);

            // The failure may be reported off the UI thread and after the fragment has gone, so
            // the dialog is posted to the UI thread only while an activity is attached.
            if ( getActivity() != null && isAdded() )
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DialogMessageData userMessage = new DialogMessageData();
                        userMessage.setTitle(getActivity().getResources().
                                                                                 getString(R.string.cannot_get_place_details_body));
                        userMessage.setDetailMessage(getActivity().getResources()
                                                             .getString(R.string.cannot_get_place_details_body));
                        UserMessageDialogFragment cannotUseCurrentLoc =
                                UserMessageDialogFragment.newInstance(userMessage);
                        cannotUseCurrentLoc.show(getFragmentManager(),
                                                 "UserMessageDialogFragment");
                    }
                });
            }
        }
    }

    private void waypointFromCoordinate(LatLng coordinate)
    {
        // The helper turns the coordinate into a waypoint and returns null when it cannot, which
        // selects the error branch below.
        m_waypoint = UserTripViewHelper.waypointFromCoordinate(coordinate,
                                                               getActivity());
        if ( m_waypoint != null )
        {
            // The generic your-location label replaces any display name the helper set.
            m_waypoint.setDisplayName(getResources().getString(R.string.your511_your_location_waypoint));
            sendResult(Activity.RESULT_OK);
        }
        else
        {
            CrcLogger.LOG_INFO(LOG_TAG, "Unable to get geocoded results for lat, lng (" +
                                        coordinate.latitude + ", " + coordinate.longitude + ")");
            // Tell the user that we could not get a geocoded result
            DialogMessageData userMessage = new DialogMessageData();
            userMessage.setDetailMessage(getString(R.string.your511_no_current_location_found));
            UserMessageDialogFragment cannotUseCurrentLoc = UserMessageDialogFragment.newInstance(
                    userMessage);
            // getFragmentManager() is only usable while the fragment is added, and a finishing
            // activity should not get a new dialog, so either case just logs.
            if ( isAdded() && !getActivity().isFinishing() )
            {
                cannotUseCurrentLoc.show(getFragmentManager(),
                                         "UserMessageDialogFragment");
            }
            else
            {
                CrcLogger.LOG_INFO(LOG_TAG,
                                   "Activity was going away, so not letting user know we could not get a geocoded " +
                                   "result");
            }
        }

    } // waypointFromCoordinate

    @Override
    protected void cancel()
    {
        // Clearing the session token and sending RESULT_CANCELED still passes the current
        // m_waypoint, which may be the unchanged original or null.
        super.cancel();

        CrcLogger.LOG_INFO(LOG_TAG, "User pressed cancel");
        SessionTokenManager.getSharedInstance().clear();
        sendResult(Activity.RESULT_CANCELED);

    }

    /**
     * Both success paths and cancel end here, so the location client is disconnected before the
     * result leaves. It is not set to null, so stopLocationClient disconnects it again in
     * onDestroy.
     */
    private void sendResult(int resultCode)
    {
        // Done go back to parent activity
        // Set the waypoint as a result so search will return
        if ( m_locationClient != null )
        {
            m_locationClient.disconnect();
        }
        // The result goes straight to the host's onActivityResult instead of through setResult.
        // The cast requires a BaseActivity host, and the place-details extra is null when the
        // current location was used.
        if ( getActivity() != null )
        {
            Intent intent = new Intent();
            intent.putExtra(WAYPOINT_EDITOR_WAYPOINT_KEY,
                            m_waypoint);
            intent.putExtra(WAYPOINT_EDITOR_PLACE_DETAILS_KEY,
                            m_placeDetails);

            ((BaseActivity) getActivity()).onActivityResult(m_requestCode,
                                                            resultCode,
                                                            intent);
        }
    } // sendResult

    /**
     * Synchronized with stopLocationClient so both never touch the field together. An existing
     * client is reused and simply asked to connect again.
     */
    private synchronized void startLocationClient()
    {
        if ( m_locationClient == null )
        {
            m_locationClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        m_locationClient.connect();
    }

    /**
     * Disconnecting and dropping the reference means the next startLocationClient builds a fresh
     * client.
     */
    private synchronized void stopLocationClient()
    {
        if ( m_locationClient != null )
        {
            m_locationClient.disconnect();
            // Set it to null so that if we are resumed again or reattach, then
            // we know that we have to start up again
            m_locationClient = null;
        }
    } // stopLocationClient

    /**
     * Only records the last location; it does not request updates, so m_lastLocation reflects
     * whatever was last known at connect time.
     */
    @Override public void onConnected(Bundle bundle)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Location service client has connected successfully");
        Location curLocation = null;
        if ( m_locationClient != null )
        {
            try
            {
                // getLastLocation throws SecurityException when location permission is missing and
                // may return null, and either case leaves m_lastLocation unchanged.
                curLocation =
                        LocationServices.FusedLocationApi.getLastLocation(m_locationClient);
            }
            catch ( SecurityException e )
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine location as user has not granted permission");
            }
        }


        if ( curLocation != null )
        {
            m_lastLocation = new LatLng(curLocation.getLatitude(),
                                        curLocation.getLongitude());
        }
    } // onConnected

    @Override public void onConnectionSuspended(int i)
    {
        // After a suspension the same client is reconnected, if it still exists.
        CrcLogger.LOG_WARNING(LOG_TAG, "Connection to Google Play Services lost. Attempting to " +
                                       "connect again.");
        if ( m_locationClient != null )
        {
            m_locationClient.connect();
        }
    }

    @Override public void onConnectionFailed(ConnectionResult result)
    {
        // A set flag means a resolution or error dialog is already up, so further failures are
        // ignored until it ends.
        if ( m_resolvingGoogleApiClientError )
        {
            CrcLogger.LOG_DEBUG(LOG_TAG, "Already attempting to resolve google play services " +
                                         "error");
        }
        else
        {
            if ( result.hasResolution() )
            {
                try
                {
                    // The flag is set before launching, so a failure reported during the launch is
                    // ignored.
                    m_resolvingGoogleApiClientError = true;
                    // The resolution result comes back with CONNECTION_FAILURE_RESOLUTION_REQUEST;
                    // this fragment's onActivityResult handles it when it is passed on to it.
                    result.startResolutionForResult(getActivity(),
                                                    CONNECTION_FAILURE_RESOLUTION_REQUEST);
                }
                catch ( IntentSender.SendIntentException e )
                {
                    CrcLogger.LOG_ERROR(LOG_TAG, "Error connecting to Google Play Services. Reason " +
                                                 "\n" + e);
                    // The resolution could not be started. Just reconnect and see what happens.
                    if ( m_locationClient != null )
                    {
                        // If the resolution cannot start, the flag stays true, so later failures
                        // are ignored until onActivityResult or a dialog dismissal clears it.
                        m_locationClient.connect();
                    }
                }
            }
            else
            {
                // With no resolution, the error dialog is shown and the flag stays set until that
                // dialog reports its dismissal through onDialogDismissed.
                showErrorDialog(result.getErrorCode());
                m_resolvingGoogleApiClientError = true;
            }
        }
    } // onConnectionFailed

    /**
     * One request code serves both the resolution launch and the error dialog, so onActivityResult
     * treats both the same way.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Key for the error code inside ErrorDialogFragment's arguments.
     */
    private static final String DIALOG_ERROR = "dialog_error";

    /* Creates a dialog for an error message */
    private void showErrorDialog(int errorCode)
    {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Get notified when the dialog is dismissed
        dialogFragment.setDismissFragment(this);
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        // The dialog goes on the activity's support fragment manager rather than this fragment's
        // child manager.
        dialogFragment.show(getActivity().getSupportFragmentManager(), "ErrorDialog");
    } // showErrorDialog

    /**
     * Public so the nested dialog can call it on dismissal; clearing the flag lets a later
     * connection failure be handled again.
     */
    public void onDialogDismissed()
    {
        m_resolvingGoogleApiClientError = false;
    }

    /* A fragment to display an error dialog */
    public static class ErrorDialogFragment extends DialogFragment
    {
        // Fragment to notify when the dialog is dismissed
        private WaypointEditorFragment m_fragment;

        /**
         * The fragment reference is held only in this field, not in the arguments, so onDismiss
         * checks it for null before calling back.
         */
        public void setDismissFragment(WaypointEditorFragment aFragment
        )
        {
            m_fragment = aFragment;
        }

        // Called from the DialogFragment.show(...) method
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // The error code comes from the arguments set in showErrorDialog.
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
                                                                      errorCode,
                                                                      CONNECTION_FAILURE_RESOLUTION_REQUEST);
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Dismissal is the only point where this dialog clears the outer fragment's resolving
            // flag.
            if ( m_fragment != null )
            {
                m_fragment.onDialogDismissed();
            }
        }
    } // ErrorDialogFragment

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The flag is cleared whatever the outcome, so a failed or canceled resolution can be
        // retried on the next connection failure.
        if ( requestCode == CONNECTION_FAILURE_RESOLUTION_REQUEST )
        {
            m_resolvingGoogleApiClientError = false;
            if ( resultCode == Activity.RESULT_OK )
            {
                // The client reconnects only after a successful resolution and only if it is
                // neither connecting nor connected, which avoids a second connect on a live
                // client.
                if ( m_locationClient != null
                     &&
                     !m_locationClient.isConnecting()
                     &&
                     !m_locationClient.isConnected() )
                {
                    m_locationClient.connect();
                }
            }
        }
    } // onActivityResult

} // class WaypointEditorFragment
