/*
 * Holds one field's value as a type label, an NTCIP type, raw text and a validity flag, and
 * parcels all four through a single Bundle. The value is filled either from a parsed EssNtcipValue
 * through setNtcipValue or from plain text through setString, setEnum or setDate, and each of
 * these overwrites the raw text, validity and NTCIP type together. EssField.hasValidData reads the
 * validity flag of a field's first value.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class EssValue implements Parcelable
{

    public EssValue()
    {

    }

    @Override
    public void writeToParcel(Parcel dest, final int flags)
    {
        Bundle b = new Bundle(4);
        b.putString(ESS_VALUE_TYPE_KEY, m_valueType);
        b.putString(ESS_VALUE_NTCIP_KEY, m_ntcipValueType);
        b.putString(ESS_VALUE_RAW_KEY, m_rawValue);
        b.putBoolean(ESS_VALUE_VALID_KEY, m_valid);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<EssValue> CREATOR = new Parcelable.Creator<EssValue>()
    {
        public EssValue createFromParcel(Parcel in)
        {
            return new EssValue(in);
        }

        public EssValue[] newArray(int size)
        {
            return new EssValue[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    private EssValue(Parcel in)
    {
        Bundle b = in.readBundle(EssValue.class.getClassLoader());
        // Only the type falls back to an empty string; the NTCIP type and raw value come back null
        // if they were null when written.
        m_valueType = b.getString(ESS_VALUE_TYPE_KEY, "");
        m_ntcipValueType = b.getString(ESS_VALUE_NTCIP_KEY);
        m_rawValue = b.getString(ESS_VALUE_RAW_KEY);
        m_valid = b.getBoolean(ESS_VALUE_VALID_KEY, false);
    }

    private static final String ESS_VALUE_TYPE_KEY = "valueType";
    private static final String ESS_VALUE_NTCIP_KEY = "ntcipValue";
    private static final String ESS_VALUE_RAW_KEY = "rawValue";
    private static final String ESS_VALUE_VALID_KEY = "validValue";

    public String getValueType() { return m_valueType; }
    public void setValueType(String valueType) { m_valueType = valueType; }
    private String m_valueType = "";

    /**
     * Jackson leaves this getter out when writing JSON; the NTCIP type is set only through the
     * setter methods below.
     */
    @JsonIgnore
    public String getNtcipValueType() { return m_ntcipValueType; }
    private String m_ntcipValueType;

    @JsonIgnore
    public String getRawValue() { return m_rawValue; }
    private String m_rawValue;

    public boolean getValidValue() { return m_valid; }
    public void setValidValue(boolean validValue) { m_valid = validValue; }
    private boolean m_valid;

    /**
     * A null argument clears the value to empty text and marks it invalid, so
     * EssField.hasValidData rejects the field unless its display field's data type is ENUMERATION.
     * The value type field is left unchanged in both branches.
     */
    public void setNtcipValue(final EssNtcipValue essNtcipValue) {
        if (essNtcipValue != null) {
            m_rawValue = essNtcipValue.getRawValue();
            m_valid = essNtcipValue.getValidValue();
            m_ntcipValueType = essNtcipValue.getValueType();
        }
        else {
            m_rawValue = "";
            m_valid = false;
            m_ntcipValueType = "";
        }
    }

    public void setString(final String stringValue) {
        m_rawValue = stringValue;
        m_valid = true;
        m_ntcipValueType = "";
    }

    public void setEnum(final String enumValue) {
        m_rawValue = enumValue;
        m_valid = true;
        m_ntcipValueType = "";
    }

    public void setDate(final String isoFormattedDate) {
        m_rawValue = isoFormattedDate;
        m_valid = true;
        m_ntcipValueType = "";
    }

}
