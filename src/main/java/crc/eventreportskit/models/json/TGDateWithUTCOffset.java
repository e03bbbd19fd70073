/*
 * Carries two long values, a time and an offset, across a Parcel in one keyed Bundle.
 * writeToParcel writes it, and the private constructor that CREATOR calls reads it back.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable point in time. JSON: {"time": milliseconds since the epoch, "utcOffset": the offset of
 * the local time zone from UTC in milliseconds}.
 */
public class TGDateWithUTCOffset implements Parcelable
{
    public static final Parcelable.Creator<TGDateWithUTCOffset> CREATOR = new Parcelable.Creator<TGDateWithUTCOffset>()
    {
        public TGDateWithUTCOffset createFromParcel(Parcel in)
        {
            return new TGDateWithUTCOffset(in);
        }

        public TGDateWithUTCOffset[] newArray(int size)
        {
            return new TGDateWithUTCOffset[size];
        }
    };

    private static final String TIME_KEY = "time";
    private static final String UTC_OFFSET_KEY = "utcOffset";

    private long m_time;
    private long m_utcOffset;

    public TGDateWithUTCOffset() { }

    private TGDateWithUTCOffset(Parcel in)
    {
        Bundle b = in.readBundle(TGDateWithUTCOffset.class.getClassLoader());
        // getLong without a default gives 0 for a missing key, so a Bundle lacking an entry yields
        // a zero time or offset rather than failing.
        m_time = b.getLong(TIME_KEY);
        m_utcOffset = b.getLong(UTC_OFFSET_KEY);
    }

    public int describeContents()
    {
        return 0;
    }

    public long getTime()
    {
        return m_time;
    }

    public void setTime(long time)
    {
        m_time = time;
    }

    public long getUtcOffset()
    {
        return m_utcOffset;
    }

    public void setUtcOffset(long utcOffset)
    {
        m_utcOffset = utcOffset;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // The capacity of 2 fits the two entries, whose keys must match the ones the constructor
        // reads.
        Bundle b = new Bundle(2);
        b.putLong(TIME_KEY, m_time);
        b.putLong(UTC_OFFSET_KEY, m_utcOffset);
        out.writeBundle(b);
    }
}
