package crc.carsapp.util;

import android.content.Context;
import android.location.LocationManager;

import androidx.fragment.app.FragmentActivity;

/**
 * Tells whether the device can give a location now.
 */
public class LocationAvailableHelper
{
    /**
     * @return true when the GPS or the network location provider is on
     */
    public static boolean areLocationServicesAvailable(FragmentActivity activity)
    {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as no location.
        if (locationManager == null)
        {
            return false;
        }
        // Either provider is enough. This says nothing about whether the app holds location
        // permission.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
