// Stand-in for the Google Maps SDK's OnMapReadyCallback (Google Play services cannot run here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
