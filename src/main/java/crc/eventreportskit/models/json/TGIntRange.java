/*
 * Holds a pair of ints, min and max, as a Parcelable bean. writeToParcel stores both in a
 * two-entry Bundle, and the private Parcel constructor reads them back by the same keys.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TGIntRange implements Parcelable
{
    public static final Parcelable.Creator<TGIntRange> CREATOR = new Parcelable.Creator<TGIntRange>()
    {

        public TGIntRange createFromParcel(Parcel in)
        {
            return new TGIntRange(in);
        }

        public TGIntRange[] newArray(int size)
        {
            return new TGIntRange[size];
        }
    };

    private static final String INT_RANGE_MIN_KEY = "min";
    private static final String INT_RANGE_MAX_KEY = "max";

    /**
     * Both start at 0 and are set independently; nothing here requires min to be at most max.
     */
    private int m_min;
    private int m_max;

    public TGIntRange() { }

    public int getMin()
    {
        return m_min;
    }

    public void setMin(int min)
    {
        m_min = min;
    }

    public int getMax()
    {
        return m_max;
    }

    public void setMax(int max)
    {
        m_max = max;
    }

    private TGIntRange(Parcel in)
    {
        Bundle b = in.readBundle(TGIntRange.class.getClassLoader());

        // An absent key reads as 0.
        m_min = b.getInt(INT_RANGE_MIN_KEY);
        m_max = b.getInt(INT_RANGE_MAX_KEY);
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        Bundle b = new Bundle(2);
        b.putInt(INT_RANGE_MIN_KEY, m_min);
        b.putInt(INT_RANGE_MAX_KEY, m_max);
        out.writeBundle(b);
    }
}
