/*
 * Holds one reading's type label, raw text and validity flag, and carries them across Android
 * parcels by packing all three into one Bundle under fixed keys. EssValue.setNtcipValue copies
 * these three fields out of an instance into its own state.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class EssNtcipValue implements Parcelable
{

    public EssNtcipValue()
    {

    }

    @Override
    public void writeToParcel(Parcel dest, final int flags)
    {
        // All fields go into a single Bundle, so the reading constructor finds each one by key and
        // the order of the put calls does not matter.
        Bundle b = new Bundle(4);
        b.putString(ESS_VALUE_TYPE_KEY, m_valueType);
        b.putString(ESS_VALUE_RAW_KEY, m_rawValue);
        b.putBoolean(ESS_VALUE_VALID_KEY, m_valid);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<EssNtcipValue> CREATOR = new Parcelable.Creator<EssNtcipValue>()
    {
        public EssNtcipValue createFromParcel(Parcel in)
        {
            return new EssNtcipValue(in);
        }

        public EssNtcipValue[] newArray(int size)
        {
            return new EssNtcipValue[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    private EssNtcipValue(Parcel in)
    {
        Bundle b = in.readBundle(EssNtcipValue.class.getClassLoader());
        // A missing or null type comes back as an empty string, while the raw value below has no
        // default and stays null when it was null on writing.
        m_valueType = b.getString(ESS_VALUE_TYPE_KEY, "");
        m_rawValue = b.getString(ESS_VALUE_RAW_KEY);
        m_valid = b.getBoolean(ESS_VALUE_VALID_KEY, false);
    }

    private static final String ESS_VALUE_TYPE_KEY = "valueType";
    private static final String ESS_VALUE_RAW_KEY = "rawValue";
    private static final String ESS_VALUE_VALID_KEY = "validValue";

    public String getValueType() { return m_valueType; }
    public void setValueType(String valueType) { m_valueType = valueType; }
    private String m_valueType = "";

    public String getRawValue() { return m_rawValue; }
    public void setRawValue(String rawValue) { m_rawValue = rawValue; }
    private String m_rawValue;

    public boolean getValidValue() { return m_valid; }
    public void setValidValue(boolean validValue) { m_valid = validValue; }
    private boolean m_valid;

}
