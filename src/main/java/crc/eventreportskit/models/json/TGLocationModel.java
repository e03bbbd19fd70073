/*
 * Holds location data for an event as a mutable Parcelable bean: a name, an int code, ownership
 * and route strings, two TGPointModel points, a direction string and a bearing string.
 * writeToParcel stores all eight fields in one Bundle. The private Parcel constructor, called
 * through CREATOR, reads the same keys back, so the key list must match on both sides. No String
 * field is given a default, so a null string is written and read back as null.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TGLocationModel implements Parcelable
{
    /**
     * Android locates this by its exact name when unmarshalling; createFromParcel defers to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<TGLocationModel> CREATOR = new Parcelable.Creator<TGLocationModel>()
            {

                public TGLocationModel createFromParcel(Parcel in)
                {
                    return new TGLocationModel(in);
                }

                public TGLocationModel[] newArray(int size)
                {
                    return new TGLocationModel[size];
                }
            };

    /**
     * Keys shared by writeToParcel and the Parcel constructor; a key changed on one side reads
     * back as null or 0.
     */
    private static final String LOCATION_NAME_KEY = "locationName";
    private static final String FIPS_CODE_KEY = "fipsCode";
    private static final String LINK_OWNERSHIP_KEY = "linkOwnership";
    private static final String ROUTE_DESIGNATOR_KEY = "routeDesignator";
    private static final String PRIMARY_POINT_KEY = "primaryPoint";
    private static final String SECONDARY_POINT_KEY = "secondaryPoint";
    private static final String LINK_DIRECTION_KEY = "linkDirection";
    private static final String ROUTE_POSITIVE_BEARING_KEY = "routePositiveBearing";

    /**
     * The no-argument constructor leaves every reference field null and m_fipsCode at 0.
     */
    private String m_locationName;
    private int m_fipsCode;
    private String m_linkOwnership;
    private String m_routeDesignator;
    private TGPointModel m_primaryPoint;
    private TGPointModel m_secondaryPoint;
    /**
     * Kept as a plain String rather than TGLinkDirectionEnum, so text outside the enum's names
     * passes through parceling unchanged.
     */
    private String m_linkDirection;
    private String m_routePositiveBearing;



    public TGLocationModel() { }

    public String getLocationName()
    {
        return m_locationName;
    }

    public void setLocationName(String locationName)
    {
        m_locationName = locationName;
    }

    public int getFipsCode()
    {
        return m_fipsCode;
    }

    public void setFipsCode(int fipsCode)
    {
        m_fipsCode = fipsCode;
    }

    public String getLinkOwnership()
    {
        return m_linkOwnership;
    }

    public void setLinkOwnership(String linkOwnership)
    {
        m_linkOwnership = linkOwnership;
    }

    public String getRouteDesignator()
    {
        return m_routeDesignator;
    }

    public void setRouteDesignator(String routeDesignator)
    {
        m_routeDesignator = routeDesignator;
    }

    public TGPointModel getPrimaryPoint()
    {
        return m_primaryPoint;
    }

    public void setPrimaryPoint(TGPointModel primaryPoint)
    {
        m_primaryPoint = primaryPoint;
    }

    public TGPointModel getSecondaryPoint()
    {
        return m_secondaryPoint;
    }

    public void setSecondaryPoint(TGPointModel secondaryPoint)
    {
        m_secondaryPoint = secondaryPoint;
    }

    public String getLinkDirection()
    {
        return m_linkDirection;
    }

    public void setLinkDirection(String linkDirection)
    {
        m_linkDirection = linkDirection;
    }

    public String getRoutePositiveBearing()
    {
        return m_routePositiveBearing;
    }

    public void setRoutePositiveBearing(String routePositiveBearing)
    {
        m_routePositiveBearing = routePositiveBearing;
    }

    /**
     * Points come back null if null was written, and m_fipsCode reads 0 when its key is absent.
     */
    private TGLocationModel(Parcel in)
    {
        // The class loader lets the Bundle rebuild the nested TGPointModel values.
        Bundle b = in.readBundle(TGLocationModel.class.getClassLoader());
        m_locationName = b.getString(LOCATION_NAME_KEY);
        m_fipsCode = b.getInt(FIPS_CODE_KEY);
        m_linkOwnership = b.getString(LINK_OWNERSHIP_KEY);
        m_routeDesignator = b.getString(ROUTE_DESIGNATOR_KEY);
        m_primaryPoint = b.getParcelable(PRIMARY_POINT_KEY);
        m_secondaryPoint = b.getParcelable(SECONDARY_POINT_KEY);
        m_linkDirection = b.getString(LINK_DIRECTION_KEY);
        m_routePositiveBearing = b.getString(ROUTE_POSITIVE_BEARING_KEY);
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // 8 is an initial capacity matching the eight keys written here.
        Bundle b = new Bundle(8);
        b.putString(LOCATION_NAME_KEY, m_locationName);
        b.putInt(FIPS_CODE_KEY, m_fipsCode);
        b.putString(LINK_OWNERSHIP_KEY, m_linkOwnership);
        b.putString(ROUTE_DESIGNATOR_KEY, m_routeDesignator);
        // putParcelable requires TGPointModel to be Parcelable; a null point is stored as a null
        // entry.
        b.putParcelable(PRIMARY_POINT_KEY, m_primaryPoint);
        b.putParcelable(SECONDARY_POINT_KEY, m_secondaryPoint);
        b.putString(LINK_DIRECTION_KEY, m_linkDirection);
        b.putString(ROUTE_POSITIVE_BEARING_KEY, m_routePositiveBearing);
        out.writeBundle(b);
    }
}
