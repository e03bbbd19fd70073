package crc.apikit.geometries;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point on a path with the path's heading there: compass degrees in [0, 360), 0 pointing up the
 * screen and 90 to its right.
 */
public class InterpolatedPoint
{
    private final LatLng m_coordinate;
    private final double m_heading;

    /**
     * Package-private: built in getDirectionPoints, heading already folded into [0, 360).
     */
    InterpolatedPoint(LatLng coordinate, double heading)
    {
        m_coordinate = coordinate;
        m_heading = heading;
    }

    public LatLng getCoordinate()
    {
        return m_coordinate;
    }

    public double getHeading()
    {
        return m_heading;
    }
}
