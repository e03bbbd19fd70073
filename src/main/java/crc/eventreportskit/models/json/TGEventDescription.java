/*
 * Carries four strings across a Parcel by packing them into one Bundle keyed by their JSON names.
 * writeToParcel and the private constructor used by CREATOR must agree on those keys. A key
 * spelled differently on either side does not fail; it reads back as an empty string. A
 * description built with the no-argument constructor returns "" from each getter until a setter is
 * called.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable texts of one event report: the header and full description shown in its album, the
 * text Tell Me speaks and the location line. JSON: {"descriptionHeader", "descriptionFull",
 * "tellMeText", "locationDescription"} (all strings).
 */
public class TGEventDescription implements Parcelable
{
    public static final Parcelable.Creator<TGEventDescription> CREATOR = new Parcelable.Creator<TGEventDescription>()
    {
        public TGEventDescription createFromParcel(Parcel in)
        {
            return new TGEventDescription(in);
        }

        public TGEventDescription[] newArray(int size)
        {
            return new TGEventDescription[size];
        }
    };

    /**
     * Each key names both the JSON property and the Bundle entry, so renaming one changes both the
     * parcel format and what is read.
     */
    private static final String DESCRIPTION_HEADER_KEY = "descriptionHeader";
    private static final String DESCRIPTION_FULL_KEY = "descriptionFull";
    private static final String TELL_ME_TEXT_KEY = "tellMeText";
    private static final String LOCATION_DESCRIPTION_KEY = "locationDescription";

    /**
     * The empty defaults keep the getters from returning null for a description whose JSON omitted
     * a property.
     */
    private String m_descriptionHeader = "";
    private String m_descriptionFull = "";
    private String m_tellMeText = "";
    private String m_locationDescription = "";

    public TGEventDescription() { }

    private TGEventDescription(Parcel in)
    {
        // Values are found by key, so the order of the puts in writeToParcel does not matter.
        Bundle b = in.readBundle(TGEventDescription.class.getClassLoader());
        // Every read falls back to "" when its key is missing or holds null. A null set before
        // parceling therefore arrives as an empty string.
        m_descriptionHeader = b.getString(DESCRIPTION_HEADER_KEY, "");
        m_descriptionFull = b.getString(DESCRIPTION_FULL_KEY, "");
        m_tellMeText = b.getString(TELL_ME_TEXT_KEY, "");
        m_locationDescription = b.getString(LOCATION_DESCRIPTION_KEY, "");
    }

    public int describeContents()
    {
        return 0;
    }

    public String getDescriptionHeader()
    {
        return m_descriptionHeader;
    }

    public void setDescriptionHeader(String descriptionHeader)
    {
        m_descriptionHeader = descriptionHeader;
    }

    public String getDescriptionFull()
    {
        return m_descriptionFull;
    }

    public void setDescriptionFull(String descriptionFull)
    {
        m_descriptionFull = descriptionFull;
    }

    public String getTellMeText()
    {
        return m_tellMeText;
    }

    public void setTellMeText(String tellMeText)
    {
        m_tellMeText = tellMeText;
    }

    public String getLocationDescription()
    {
        return m_locationDescription;
    }

    public void setLocationDescription(String locationDescription)
    {
        m_locationDescription = locationDescription;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // The capacity of 4 fits the four entries below.
        Bundle b = new Bundle(4);
        b.putString(DESCRIPTION_HEADER_KEY, m_descriptionHeader);
        b.putString(DESCRIPTION_FULL_KEY, m_descriptionFull);
        b.putString(TELL_ME_TEXT_KEY, m_tellMeText);
        b.putString(LOCATION_DESCRIPTION_KEY, m_locationDescription);
        out.writeBundle(b);
    }
}
