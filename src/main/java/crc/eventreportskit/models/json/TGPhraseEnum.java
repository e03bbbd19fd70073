package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable headline phrase of an event report (a class despite its name, built with new). The app
 * reads none of its values, so the JSON object may hold anything; unknown properties are ignored.
 */
public class TGPhraseEnum implements Parcelable
{
    /**
     * Android rebuilds a Parcelable only through a public static field named CREATOR.
     */
    public static final Parcelable.Creator<TGPhraseEnum> CREATOR = new Parcelable.Creator<TGPhraseEnum>()
    {
        public TGPhraseEnum createFromParcel(Parcel in)
        {
            return new TGPhraseEnum(in);
        }

        public TGPhraseEnum[] newArray(int size)
        {
            return new TGPhraseEnum[size];
        }
    };

    public TGPhraseEnum() { }

    private TGPhraseEnum(Parcel in)
    {
        // The Bundle is empty but still read, to keep the parcel position in step.
        in.readBundle(TGPhraseEnum.class.getClassLoader());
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
