// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (Google Play services cannot run
// here): wraps a bitmap or a drawable resource for a marker's icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Unlike the SDK, works before MapsInitializer.initialize.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image, 0);
    }
}
