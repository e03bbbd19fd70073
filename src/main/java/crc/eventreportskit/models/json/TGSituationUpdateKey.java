package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable key of the situation update an event report belongs to. The app reads none of its
 * values, so the JSON object may hold anything; unknown properties are ignored.
 */
public class TGSituationUpdateKey implements Parcelable
{
    /**
     * Android rebuilds a Parcelable only through a public static field named CREATOR.
     */
    public static final Parcelable.Creator<TGSituationUpdateKey> CREATOR = new Parcelable.Creator<TGSituationUpdateKey>()
    {
        public TGSituationUpdateKey createFromParcel(Parcel in)
        {
            return new TGSituationUpdateKey(in);
        }

        public TGSituationUpdateKey[] newArray(int size)
        {
            return new TGSituationUpdateKey[size];
        }
    };

    public TGSituationUpdateKey() { }

    private TGSituationUpdateKey(Parcel in)
    {
        // The Bundle is empty but still read, to keep the parcel position in step.
        in.readBundle(TGSituationUpdateKey.class.getClassLoader());
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // An empty Bundle is still written, so each write has exactly one matching read in the
        // parcel constructor. Adding a field means changing both sides together.
        out.writeBundle(new Bundle(0));
    }
}
