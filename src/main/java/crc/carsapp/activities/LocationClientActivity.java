/*
 * A GoogleApiClient for the fused location API is built in onCreate, connected in onStart and
 * disconnected in onStop, so it is only connected while the screen is visible. Subclasses read the
 * last known location through getCurrentLocation, which gives null whenever the client is not
 * connected or location permission is missing. Connection problems are handled here: a suspended
 * connection reconnects at once, and a failed one either starts Play services' own resolution or
 * shows its error dialog, both under the same request code.
 */
package crc.carsapp.activities;

import android.app.Dialog;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.usertripskit.models.Waypoint;

/**
 * A screen that keeps a location services client: built on create, connected while started.
 */
public abstract class LocationClientActivity extends BaseActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final String LOG_TAG = "LocationClientActivity";
    /**
     * This one value is the request code for the resolution intent and for both error dialogs.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    protected GoogleApiClient m_locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The activity registers itself as both connection callback and failure listener, so
        // onConnected, onConnectionSuspended and onConnectionFailed below run for this client.
        m_locationClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (m_locationClient != null)
        {
            m_locationClient.connect();
        }
    }

    @Override
    protected void onStop()
    {
        // This disconnect pairs with the connect in onStart, and runs before super.onStop.
        if (m_locationClient != null)
        {
            m_locationClient.disconnect();
        }
        super.onStop();
    }

    public GoogleApiClient getLocationClient()
    {
        return m_locationClient;
    }

    /**
     * @return true when Google Play services can be used; otherwise shows the services' own
     * error dialog and returns false.
     */
    protected boolean checkGooglePlayServicesStatus()
    {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS)
        {
            return true;
        }

        CrcLogger.LOG_ERROR(LOG_TAG, "Google Play services are not available: " + status);
        // getErrorDialog can return null for a status it cannot build a dialog for, hence the
        // check below.
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, status, CONNECTION_FAILURE_RESOLUTION_REQUEST);
        if (dialog != null)
        {
            dialog.show();
        }
        return false;
    }

    /**
     * @return a waypoint at the last known location, or null when none is known
     */
    protected Waypoint getCurrentLocation()
    {
        Location location = null;
        try
        {
            // getLastLocation is only asked while the client is connected; while it is still
            // connecting, for example just after onStart, this falls through to a null result.
            if ((m_locationClient != null) && m_locationClient.isConnected())
            {
                location = LocationServices.FusedLocationApi.getLastLocation(m_locationClient);
            }
        }
        catch (SecurityException e)
        {
            // Missing location permission is logged and treated like an unknown location, so
            // callers get null rather than an exception.
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to determine location as user has not granted permission");
        }

        if (location == null)
        {
            return null;
        }

        Waypoint waypoint = new Waypoint();
        // Only latitude and longitude reach the waypoint; accuracy, altitude and time are dropped.
        waypoint.setCoordinate(new LatLng(location.getLatitude(), location.getLongitude()));
        return waypoint;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        CrcLogger.LOG_INFO(LOG_TAG, "Location service client has connected successfully");
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        CrcLogger.LOG_WARNING(LOG_TAG, "Connection to Google Play Services lost. Attempting to connect again.");
        if (m_locationClient != null)
        {
            // This reconnects right away, and every later suspension repeats it.
            m_locationClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        if (result.hasResolution())
        {
            try
            {
                // The outcome of the resolution comes back to onActivityResult under
                // CONNECTION_FAILURE_RESOLUTION_REQUEST.
                result.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            }
            catch (IntentSender.SendIntentException e)
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Error connecting to Google Play Services. Reason \n" + e);
            }
        }
        else
        {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            if (dialog != null)
            {
                dialog.show();
            }
        }
    }
}
