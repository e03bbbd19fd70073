/*
 * Holds one event report as a mutable bean that can be passed between Android components through a
 * Parcel. writeToParcel packs every field into a single Bundle under its own string key. The
 * private Parcel constructor, reached through CREATOR, reads those same keys back, so the two key
 * lists must change together. Nested values such as the description, location and times are
 * Parcelable objects stored whole. Getters and setters pass references straight through, with no
 * copying or validation.
 */
package crc.eventreportskit.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.json.TGLatLngRect;

public class TGEventReport implements Parcelable
{
    /**
     * Android looks this field up by name when unmarshalling, so it must stay public, static and
     * named CREATOR. createFromParcel delegates to the private Parcel constructor, and newArray
     * only allocates an empty typed array.
     */
    public static final Parcelable.Creator<TGEventReport> CREATOR = new Parcelable.Creator<TGEventReport>()
            {
                public TGEventReport createFromParcel(Parcel in)
                {
                    return new TGEventReport(in);
                }

                public TGEventReport[] newArray(int size)
                {
                    return new TGEventReport[size];
                }
            };

    /**
     * These keys are shared by writeToParcel and the Parcel constructor. If a value changes on one
     * side only, that field reads back as null, 0 or the given default.
     */
    private static final String EVENT_REPORT_ID_KEY = "id";
    private static final String SITUATION_UPDATE_KEY = "situationUpdateKey";
    private static final String EVENT_DESCRIPTION_KEY = "eventDescription";
    private static final String AGENCY_ATTRIBUTION_KEY = "agencyAttribution";
    private static final String EDITOR_IDENTIFIER_KEY = "editorIdentifier";
    private static final String ICON_KEY = "icon";
    private static final String DELAY_ICON_KEY = "delayIcon";
    private static final String HEADLINE_PHRASE_KEY = "headlinePhrase";
    private static final String PRIORITY_KEY = "priority";
    private static final String BOUNDS_KEY = "bounds";
    private static final String LOCATION_KEY = "location";
    private static final String UPDATE_TIME_KEY = "updateTime";
    private static final String BEGIN_TIME_KEY = "beginTime";
    private static final String TIME_ZONE_ID_KEY = "timeZoneId";
    private static final String DISTANCE_WEIGHT_KEY = "distanceWeight";

    /**
     * Most reference fields start as empty objects or "", so a new report has no null parts.
     * m_agencyAttribution, m_icon and m_delayIcon start null. After unparceling, any
     * Parcelable-typed field is null if null was written, while the three String fields come back
     * as "".
     */
    private String m_id = "";
    private TGSituationUpdateKey m_situationUpdateKey = new TGSituationUpdateKey();
    private TGEventDescription m_eventDescription = new TGEventDescription();
    private TGAgencyAttribution m_agencyAttribution;
    private String m_editorIdentifier = "";
    private TGIconProperties m_icon;
    private TGIconProperties m_delayIcon;
    private TGPhraseEnum m_headlinePhrase = new TGPhraseEnum();
    private int m_priority;
    private TGLatLngRect m_bounds = new TGLatLngRect();
    private TGLocationModel m_location = new TGLocationModel();
    private TGDateWithUTCOffset m_updateTime = new TGDateWithUTCOffset();
    private TGDateWithUTCOffset m_beginTime = new TGDateWithUTCOffset();
    private String m_timeZoneId = "";
    /**
     * Boxed so that null can mean no weight. The write and read paths keep that null by leaving
     * the key out of the Bundle.
     */
    private Double m_distanceWeight;



    public TGEventReport()
    {
        m_priority = 5;
    }

    /**
     * Field initializers run first, then every field is overwritten from the Bundle, so the empty
     * defaults do not survive unparceling. For example, a report with setAgencyAttribution(null)
     * and setEditorIdentifier(null) reads back with a null attribution but an editor identifier of
     * "". That happens because getString with a default also replaces a stored null.
     */
    private TGEventReport(Parcel in)
    {
        // Passing this class's loader lets the Bundle resolve the classes of the nested Parcelable
        // values when it unpacks them.
        Bundle b = in.readBundle(TGEventReport.class.getClassLoader());
        m_id = b.getString(EVENT_REPORT_ID_KEY, "");
        m_situationUpdateKey = b.getParcelable(SITUATION_UPDATE_KEY);
        m_eventDescription = b.getParcelable(EVENT_DESCRIPTION_KEY);
        m_agencyAttribution = b.getParcelable(AGENCY_ATTRIBUTION_KEY);
        m_editorIdentifier = b.getString(EDITOR_IDENTIFIER_KEY, "");
        m_icon = b.getParcelable(ICON_KEY);
        m_delayIcon = b.getParcelable(DELAY_ICON_KEY);
        m_headlinePhrase = b.getParcelable(HEADLINE_PHRASE_KEY);
        // getInt yields 0 for an absent key, not the 5 set by the public constructor;
        // writeToParcel always puts this key.
        m_priority = b.getInt(PRIORITY_KEY);
        m_bounds = b.getParcelable(BOUNDS_KEY);
        m_location = b.getParcelable(LOCATION_KEY);
        m_updateTime = b.getParcelable(UPDATE_TIME_KEY);
        m_beginTime = b.getParcelable(BEGIN_TIME_KEY);
        m_timeZoneId = b.getString(TIME_ZONE_ID_KEY, "");
        // the weight is only written when set, so a missing key means null
        m_distanceWeight = b.containsKey(DISTANCE_WEIGHT_KEY) ? b.getDouble(DISTANCE_WEIGHT_KEY) : null;
    }

    public int describeContents()
    {
        return 0;
    }

    public String getId()
    {
        return m_id;
    }

    public void setId(String id)
    {
        m_id = id;
    }

    /**
     * Getters return the held object, not a copy, so mutating the result changes this report.
     */
    public TGSituationUpdateKey getSituationUpdateKey()
    {
        return m_situationUpdateKey;
    }

    public void setSituationUpdateKey(TGSituationUpdateKey situationUpdateKey)
    {
        m_situationUpdateKey = situationUpdateKey;
    }

    public TGEventDescription getEventDescription()
    {
        return m_eventDescription;
    }

    public void setEventDescription(TGEventDescription eventDescription)
    {
        m_eventDescription = eventDescription;
    }

    public TGAgencyAttribution getAgencyAttribution()
    {
        return m_agencyAttribution;
    }

    public void setAgencyAttribution(TGAgencyAttribution agencyAttribution)
    {
        m_agencyAttribution = agencyAttribution;
    }

    public String getEditorIdentifier()
    {
        return m_editorIdentifier;
    }

    public void setEditorIdentifier(String editorIdentifier)
    {
        m_editorIdentifier = editorIdentifier;
    }

    public TGIconProperties getIcon()
    {
        return m_icon;
    }

    public void setIcon(TGIconProperties icon)
    {
        m_icon = icon;
    }

    public TGIconProperties getDelayIcon()
    {
        return m_delayIcon;
    }

    public void setDelayIcon(TGIconProperties delayIcon)
    {
        m_delayIcon = delayIcon;
    }

    public TGPhraseEnum getHeadlinePhrase()
    {
        return m_headlinePhrase;
    }

    public void setHeadlinePhrase(TGPhraseEnum headlinePhrase)
    {
        m_headlinePhrase = headlinePhrase;
    }

    public int getPriority()
    {
        return m_priority;
    }

    public void setPriority(int priority)
    {
        m_priority = priority;
    }

    public TGLatLngRect getBounds()
    {
        return m_bounds;
    }

    public void setBounds(TGLatLngRect bounds)
    {
        m_bounds = bounds;
    }

    public TGLocationModel getLocation()
    {
        return m_location;
    }

    public void setLocation(TGLocationModel location)
    {
        m_location = location;
    }

    public TGDateWithUTCOffset getUpdateTime()
    {
        return m_updateTime;
    }

    public void setUpdateTime(TGDateWithUTCOffset updateTime)
    {
        m_updateTime = updateTime;
    }

    public TGDateWithUTCOffset getBeginTime()
    {
        return m_beginTime;
    }

    public void setBeginTime(TGDateWithUTCOffset beginTime)
    {
        m_beginTime = beginTime;
    }

    public String getTimeZoneId()
    {
        return m_timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId)
    {
        m_timeZoneId = timeZoneId;
    }

    public Double getDistanceWeight()
    {
        return m_distanceWeight;
    }

    public void setDistanceWeight(Double distanceWeight)
    {
        m_distanceWeight = distanceWeight;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // 15 is only an initial capacity: fourteen keys are always written, plus the optional
        // distance weight.
        Bundle b = new Bundle(15);
        b.putString(EVENT_REPORT_ID_KEY, m_id);
        b.putParcelable(SITUATION_UPDATE_KEY, m_situationUpdateKey);
        b.putParcelable(EVENT_DESCRIPTION_KEY, m_eventDescription);
        b.putParcelable(AGENCY_ATTRIBUTION_KEY, m_agencyAttribution);
        b.putString(EDITOR_IDENTIFIER_KEY, m_editorIdentifier);
        b.putParcelable(ICON_KEY, m_icon);
        b.putParcelable(DELAY_ICON_KEY, m_delayIcon);
        b.putParcelable(HEADLINE_PHRASE_KEY, m_headlinePhrase);
        b.putInt(PRIORITY_KEY, m_priority);
        b.putParcelable(BOUNDS_KEY, m_bounds);
        b.putParcelable(LOCATION_KEY, m_location);
        b.putParcelable(UPDATE_TIME_KEY, m_updateTime);
        b.putParcelable(BEGIN_TIME_KEY, m_beginTime);
        b.putString(TIME_ZONE_ID_KEY, m_timeZoneId);
        // putDouble takes a primitive, so a null Double would fail to unbox here. Skipping the key
        // lets the reader's containsKey check restore null.
        if (m_distanceWeight != null)
        {
            b.putDouble(DISTANCE_WEIGHT_KEY, m_distanceWeight);
        }
        out.writeBundle(b);
    }
}
