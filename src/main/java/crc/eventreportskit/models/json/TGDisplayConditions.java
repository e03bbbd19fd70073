package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable conditions under which an event representation is drawn. The app reads none of its
 * values, so the JSON object may hold anything; unknown properties are ignored.
 */
public class TGDisplayConditions implements Parcelable
{
    /**
     * Android rebuilds a Parcelable only through a public static field named CREATOR.
     */
    public static final Parcelable.Creator<TGDisplayConditions> CREATOR = new Parcelable.Creator<TGDisplayConditions>()
    {
        public TGDisplayConditions createFromParcel(Parcel in)
        {
            return new TGDisplayConditions(in);
        }

        public TGDisplayConditions[] newArray(int size)
        {
            return new TGDisplayConditions[size];
        }
    };

    public TGDisplayConditions() { }

    private TGDisplayConditions(Parcel in)
    {
        // The Bundle is empty but still read, to keep the parcel position in step.
        in.readBundle(TGDisplayConditions.class.getClassLoader());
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
