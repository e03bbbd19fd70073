// Stand-in for the Google Maps SDK's BitmapDescriptor (Google Play services cannot run here): a
// marker image, held as a bitmap or as a drawable resource id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap m_bitmap;
    private final int m_resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        m_bitmap = bitmap;
        m_resourceId = resourceId;
    }

    /** The bitmap this descriptor wraps, or null when it names a resource. */
    public Bitmap getBitmap() {
        return m_bitmap;
    }

    /** The drawable resource id this descriptor names, or 0 when it wraps a bitmap. */
    public int getResourceId() {
        return m_resourceId;
    }
}
