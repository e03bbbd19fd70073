// Stand-in for Google Play services' FusedLocationProviderApi (Google Play services cannot run
// here): reads and follows android.location.LocationManager's GPS provider, so a run sets the
// device's position through the platform. Like the real one, it needs a connected client and a
// location permission.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        // Reads the GPS provider alone, unlike the fused provider, which also draws on network and
        // other sources.
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** Updates arrive on the calling thread's looper until the client disconnects. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager = locationManager(client);
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
        }
        final android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // Only the fastest interval is used, as the GPS minimum time; the priority is ignored,
        // unlike Play services.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0f,
                platformListener, looper);
        client.runOnDisconnect(new Runnable() {
            @Override
            public void run() {
                manager.removeUpdates(platformListener);
            }
        });
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (client == null) {
            throw new IllegalArgumentException("GoogleApiClient parameter is required.");
        }
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Context context = client.getContext();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        }
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
