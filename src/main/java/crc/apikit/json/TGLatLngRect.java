package crc.apikit.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Parcelable bounding box. JSON: {"minLat", "minLon", "maxLat", "maxLon"} in degrees, the same
 * shape the app sends as the bounds of a map update. Any side left out means there are no bounds.
 */
public class TGLatLngRect implements Parcelable
{
    public static final Parcelable.Creator<TGLatLngRect> CREATOR = new Parcelable.Creator<TGLatLngRect>()
    {
        public TGLatLngRect createFromParcel(Parcel in)
        {
            return new TGLatLngRect(in);
        }

        public TGLatLngRect[] newArray(int size)
        {
            return new TGLatLngRect[size];
        }
    };

    private static final String MIN_LAT_KEY = "minLat";
    private static final String MIN_LON_KEY = "minLon";
    private static final String MAX_LAT_KEY = "maxLat";
    private static final String MAX_LON_KEY = "maxLon";

    /**
     * Boxed so an unset side stays null rather than reading as 0.
     */
    private Double m_minLat;
    private Double m_minLon;
    private Double m_maxLat;
    private Double m_maxLon;

    public TGLatLngRect() { }

    private TGLatLngRect(Parcel in)
    {
        Bundle b = in.readBundle(TGLatLngRect.class.getClassLoader());
        // sides are only written when set, so a missing key means null
        m_minLat = b.containsKey(MIN_LAT_KEY) ? b.getDouble(MIN_LAT_KEY) : null;
        m_minLon = b.containsKey(MIN_LON_KEY) ? b.getDouble(MIN_LON_KEY) : null;
        m_maxLat = b.containsKey(MAX_LAT_KEY) ? b.getDouble(MAX_LAT_KEY) : null;
        m_maxLon = b.containsKey(MAX_LON_KEY) ? b.getDouble(MAX_LON_KEY) : null;
    }

    public int describeContents()
    {
        return 0;
    }

    public Double getMinLat()
    {
        return m_minLat;
    }

    public void setMinLat(Double minLat)
    {
        m_minLat = minLat;
    }

    public Double getMinLon()
    {
        return m_minLon;
    }

    public void setMinLon(Double minLon)
    {
        m_minLon = minLon;
    }

    public Double getMaxLat()
    {
        return m_maxLat;
    }

    public void setMaxLat(Double maxLat)
    {
        m_maxLat = maxLat;
    }

    public Double getMaxLon()
    {
        return m_maxLon;
    }

    public void setMaxLon(Double maxLon)
    {
        m_maxLon = maxLon;
    }

    /**
     * Null when a side is missing or the box is upside down (minLat above maxLat).
     */
    public LatLngBounds asLatLngBounds()
    {
        // LatLngBounds throws IllegalArgumentException when the south-west latitude is above the
        // north-east one, hence the check; longitudes are not compared, so minLon above maxLon is
        // a box across the 180th meridian.
        if (m_minLat == null || m_minLon == null || m_maxLat == null || m_maxLon == null || m_minLat > m_maxLat)
        {
            return null;
        }
        return new LatLngBounds(new LatLng(m_minLat, m_minLon), new LatLng(m_maxLat, m_maxLon));
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // Holds up to four entries; unset sides are left out entirely.
        Bundle b = new Bundle(4);
        putIfSet(b, MIN_LAT_KEY, m_minLat);
        putIfSet(b, MIN_LON_KEY, m_minLon);
        putIfSet(b, MAX_LAT_KEY, m_maxLat);
        putIfSet(b, MAX_LON_KEY, m_maxLon);
        out.writeBundle(b);
    }

    /**
     * Bundle.getDouble returns 0.0 for a missing key, so a null side is left out here and detected
     * with containsKey on read, instead of coming back as 0.
     */
    private static void putIfSet(Bundle b, String key, Double value)
    {
        if (value != null)
        {
            b.putDouble(key, value);
        }
    }
}
