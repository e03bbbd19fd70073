/*
 * Describes one numeric range and the text shown for it. Each of its four bounds is optional and
 * stored as a boxed Integer, where null means that bound is not set. Parceling keeps that
 * difference by writing only the bounds that are set and reading back only the keys that are
 * present. RwisDisplayField holds a list of these, used when its format is "RANGES".
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class RwisFieldRange implements Parcelable {

    public RwisFieldRange() {

    }

    @Override
    public void writeToParcel(Parcel dest, final int flags)
    {
        Bundle b = new Bundle(5);
        b.putString(RWIS_RANGE_DISPLAY_VALUE_KEY, m_displayValue);
        // putInt takes a primitive int, so unboxing a null bound would throw; skipping null bounds
        // also leaves their keys out of the Bundle.
        if (m_minInclusive != null) {
            b.putInt(RWIS_RANGE_MIN_INCLUSIVE_KEY, m_minInclusive);
        }
        if (m_maxInclusive != null) {
            b.putInt(RWIS_RANGE_MAX_INCLUSIVE_KEY, m_maxInclusive);
        }
        if (m_minExclusive != null) {
            b.putInt(RWIS_RANGE_MIN_EXCLUSIVE_KEY, m_minExclusive);
        }
        if (m_maxExclusive != null) {
            b.putInt(RWIS_RANGE_MAX_EXCLUSIVE_KEY, m_maxExclusive);
        }
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<RwisFieldRange> CREATOR = new Parcelable.Creator<RwisFieldRange>()
    {
        public RwisFieldRange createFromParcel(Parcel in)
        {
            return new RwisFieldRange(in);
        }

        public RwisFieldRange[] newArray(int size)
        {
            return new RwisFieldRange[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    private RwisFieldRange(Parcel in)
    {
        Bundle b = in.readBundle(RwisFieldRange.class.getClassLoader());
        // A null or missing display value comes back as an empty string.
        m_displayValue = b.getString(RWIS_RANGE_DISPLAY_VALUE_KEY, "");

        // getInt returns 0 for a missing key, so this key check keeps an unset bound null instead
        // of turning it into a zero bound. For example, a range with minInclusive 0 and
        // maxExclusive 10 writes only those two keys, and it reads back with maxInclusive and
        // minExclusive still null.
        if (b.containsKey(RWIS_RANGE_MIN_INCLUSIVE_KEY)) {
            m_minInclusive = b.getInt(RWIS_RANGE_MIN_INCLUSIVE_KEY);
        }
        if (b.containsKey(RWIS_RANGE_MAX_INCLUSIVE_KEY)) {
            m_maxInclusive = b.getInt(RWIS_RANGE_MAX_INCLUSIVE_KEY);
        }
        if (b.containsKey(RWIS_RANGE_MIN_EXCLUSIVE_KEY)) {
            m_minExclusive = b.getInt(RWIS_RANGE_MIN_EXCLUSIVE_KEY);
        }
        if (b.containsKey(RWIS_RANGE_MAX_EXCLUSIVE_KEY)) {
            m_maxExclusive = b.getInt(RWIS_RANGE_MAX_EXCLUSIVE_KEY);
        }
    }

    private static final String RWIS_RANGE_DISPLAY_VALUE_KEY = "displayValue";
    private static final String RWIS_RANGE_MIN_INCLUSIVE_KEY = "minInclusive";
    private static final String RWIS_RANGE_MAX_INCLUSIVE_KEY = "maxInclusive";
    private static final String RWIS_RANGE_MIN_EXCLUSIVE_KEY = "minExclusive";
    private static final String RWIS_RANGE_MAX_EXCLUSIVE_KEY = "maxExclusive";

    public String getDisplayValue() { return m_displayValue; }
    public void setDisplayValue(String displayValue) { m_displayValue = displayValue; }
    private String m_displayValue = "";

    public Integer getMinInclusive() { return m_minInclusive; }
    public void setMinInclusive(Integer minInclusive) { m_minInclusive = minInclusive; }
    private Integer m_minInclusive;

    public Integer getMaxInclusive() { return m_maxInclusive; }
    public void setMaxInclusive(Integer maxInclusive) { m_maxInclusive = maxInclusive; }
    private Integer m_maxInclusive;

    public Integer getMinExclusive() { return m_minExclusive; }
    public void setMinExclusive(Integer minExclusive) { m_minExclusive = minExclusive; }
    private Integer m_minExclusive;

    public Integer getMaxExclusive() { return m_maxExclusive; }
    public void setMaxExclusive(Integer maxExclusive) { m_maxExclusive = maxExclusive; }
    private Integer m_maxExclusive;

}
