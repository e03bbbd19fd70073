package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable point of an event's location. JSON: {"linearReference": the mile marker along the
 * route, or absent/null when unknown}.
 */
public class TGPointModel implements Parcelable
{
    public static final Parcelable.Creator<TGPointModel> CREATOR = new Parcelable.Creator<TGPointModel>()
    {
        public TGPointModel createFromParcel(Parcel in)
        {
            return new TGPointModel(in);
        }

        public TGPointModel[] newArray(int size)
        {
            return new TGPointModel[size];
        }
    };

    private static final String LINEAR_REFERENCE_KEY = "linearReference";

    /**
     * Boxed so that null, meaning unknown, stays distinct from a mile marker of 0.0.
     */
    private Double m_linearReference;

    public TGPointModel() { }

    private TGPointModel(Parcel in)
    {
        Bundle b = in.readBundle(TGPointModel.class.getClassLoader());
        // the reference is only written when set, so a missing key means null
        m_linearReference = b.containsKey(LINEAR_REFERENCE_KEY) ? b.getDouble(LINEAR_REFERENCE_KEY) : null;
    }

    public int describeContents()
    {
        return 0;
    }

    public Double getLinearReference()
    {
        return m_linearReference;
    }

    public void setLinearReference(Double linearReference)
    {
        m_linearReference = linearReference;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        Bundle b = new Bundle(1);
        // The key is written only when a value is set. The read side maps a missing key back to
        // null, so the two must stay paired.
        if (m_linearReference != null)
        {
            b.putDouble(LINEAR_REFERENCE_KEY, m_linearReference);
        }
        out.writeBundle(b);
    }
}
