/*
 * Holds three strings and carries them across a Parcel inside one keyed Bundle. writeToParcel
 * stores each field under its key, and the private constructor, reached through CREATOR, reads
 * them back by the same keys. The fields start as empty strings, and the reads fall back to empty
 * strings too.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable attribution of an event report to the agency that published it. JSON: {"agencyName",
 * "agencyIconURL", "agencyURL"} (all strings; the whole object may be absent).
 */
public class TGAgencyAttribution implements Parcelable
{
    public static final Parcelable.Creator<TGAgencyAttribution> CREATOR = new Parcelable.Creator<TGAgencyAttribution>()
    {
        public TGAgencyAttribution createFromParcel(Parcel in)
        {
            return new TGAgencyAttribution(in);
        }

        public TGAgencyAttribution[] newArray(int size)
        {
            return new TGAgencyAttribution[size];
        }
    };

    /**
     * These Bundle keys are the same strings as the JSON property names, and both directions of
     * parceling depend on them matching.
     */
    private static final String AGENCY_NAME_KEY = "agencyName";
    private static final String AGENCY_ICON_U_R_L_KEY = "agencyIconURL";
    private static final String AGENCY_U_R_L_KEY = "agencyURL";

    private String m_agencyName = "";
    private String m_agencyIconURL = "";
    private String m_agencyURL = "";

    public TGAgencyAttribution() { }

    private TGAgencyAttribution(Parcel in)
    {
        // Reading the whole Bundle at once means only the keys matter, not the order the values
        // were put in.
        Bundle b = in.readBundle(TGAgencyAttribution.class.getClassLoader());
        // getString with a default gives "" for a missing key or a stored null, so a field set to
        // null comes back as an empty string after a round trip.
        m_agencyName = b.getString(AGENCY_NAME_KEY, "");
        m_agencyIconURL = b.getString(AGENCY_ICON_U_R_L_KEY, "");
        m_agencyURL = b.getString(AGENCY_U_R_L_KEY, "");
    }

    public int describeContents()
    {
        return 0;
    }

    public String getAgencyName()
    {
        return m_agencyName;
    }

    public void setAgencyName(String agencyName)
    {
        m_agencyName = agencyName;
    }

    public String getAgencyIconURL()
    {
        return m_agencyIconURL;
    }

    public void setAgencyIconURL(String agencyIconURL)
    {
        m_agencyIconURL = agencyIconURL;
    }

    public String getAgencyURL()
    {
        return m_agencyURL;
    }

    public void setAgencyURL(String agencyURL)
    {
        m_agencyURL = agencyURL;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // The capacity of 3 fits the three entries written below.
        Bundle b = new Bundle(3);
        b.putString(AGENCY_NAME_KEY, m_agencyName);
        b.putString(AGENCY_ICON_U_R_L_KEY, m_agencyIconURL);
        b.putString(AGENCY_U_R_L_KEY, m_agencyURL);
        out.writeBundle(b);
    }
}
