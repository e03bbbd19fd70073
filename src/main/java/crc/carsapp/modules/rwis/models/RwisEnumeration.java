/*
 * Pairs one enumeration's stored value with its display text and parcels both through a Bundle.
 * RwisDisplayField holds a list of these, and a non-empty list makes its data type ENUMERATION.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class RwisEnumeration implements Parcelable
{

    public RwisEnumeration()
    {

    }

    @Override
    public void writeToParcel(Parcel dest, final int flags)
    {
        Bundle b = new Bundle(2);
        b.putString(RWIS_ENUMERATION_VALUE_KEY, m_value);
        b.putString(RWIS_ENUMERATION_DISPLAY_KEY, m_display);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<RwisEnumeration> CREATOR = new Parcelable.Creator<RwisEnumeration>()
    {
        public RwisEnumeration createFromParcel(Parcel in)
        {
            return new RwisEnumeration(in);
        }

        public RwisEnumeration[] newArray(int size)
        {
            return new RwisEnumeration[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    private RwisEnumeration(Parcel in)
    {
        Bundle b = in.readBundle(EssNtcipValue.class.getClassLoader());
        // Both strings fall back to empty when missing or null, so after a round trip neither
        // getter returns null, even if null was written.
        m_value = b.getString(RWIS_ENUMERATION_VALUE_KEY, "");
        m_display = b.getString(RWIS_ENUMERATION_DISPLAY_KEY, "");
    }

    private static final String RWIS_ENUMERATION_VALUE_KEY = "value";
    private static final String RWIS_ENUMERATION_DISPLAY_KEY = "display";

    public String getValue() { return m_value; }
    public void setValue(String value) { m_value = value; }
    private String m_value = "";

    public String getDisplay() { return m_display; }
    public void setDisplay(String display) { m_display = display; }
    private String m_display = "";

}
