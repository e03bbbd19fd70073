package crc.carsapp.util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Owns one marker added to a map and remembers whether it has been removed, so that overlay
 * managers can keep it in their maps and background tasks can skip removed markers.
 */
public class GoogleMapsMarkerWrapper
{
    /**
     * Set once in the constructor; remove() does not clear it, so getPosition() and the setters
     * still reach the marker after removal.
     */
    private final Marker m_marker;
    private final boolean m_keepOnTop;
    /**
     * Volatile so that a thread other than the one calling remove() sees the flag without taking a
     * lock.
     */
    private volatile boolean m_removed;

    public GoogleMapsMarkerWrapper(MarkerOptions options, GoogleMap map)
    {
        this(options, false, map);
    }

    /**
     * @param keepOnTop true for a marker whose info window stays open over the others
     */
    public GoogleMapsMarkerWrapper(MarkerOptions options, boolean keepOnTop, GoogleMap map)
    {
        m_marker = map.addMarker(options);
        m_keepOnTop = keepOnTop;
    }

    /**
     * @return the marker, or null once it has been removed
     */
    public Marker getMarker()
    {
        return m_removed ? null : m_marker;
    }

    public LatLng getPosition()
    {
        return m_marker.getPosition();
    }

    public boolean isRemoved()
    {
        return m_removed;
    }

    public boolean keepOnTop()
    {
        return m_keepOnTop;
    }

    public void remove()
    {
        // The flag is set before the map marker goes, so getMarker() stops handing the marker out
        // even while remove() is still running.
        m_removed = true;
        m_marker.remove();
    }

    public void setAnchor(float anchorU, float anchorV)
    {
        m_marker.setAnchor(anchorU, anchorV);
    }

    public void setIcon(BitmapDescriptor icon)
    {
        m_marker.setIcon(icon);
    }

    public void setVisible(boolean visible)
    {
        m_marker.setVisible(visible);
    }

    public void setPosition(LatLng position)
    {
        m_marker.setPosition(position);
    }
}
