/*
 * Describes an alert by its title, the names of the fields that trigger it and two display flags,
 * and parcels them through a Bundle keyed by fixed strings.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RwisAlert implements Parcelable {

    public RwisAlert() {

    }

    @Override
    public void writeToParcel(Parcel dest, final int flags)
    {
        // Four entries fill the Bundle; any field added here needs a matching read with the same
        // key in the private constructor.
        Bundle b = new Bundle(4);
        b.putString(RWIS_ALERT_TITLE_KEY, m_title);
        // The Bundle call takes an ArrayList, which is why the setter and field use ArrayList
        // while the getter exposes only List.
        b.putStringArrayList(RWIS_ALERT_FIELDS_KEY, m_fieldsThatTriggerAlert);
        b.putBoolean(RWIS_ALERT_SHOW_ALERT_CIRCLE_KEY, m_showingAlertCircle);
        b.putBoolean(RWIS_ALERT_SHOW_ROAD_SEGMENTS_KEY, m_showingRoadSegments);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<RwisAlert> CREATOR = new Parcelable.Creator<RwisAlert>()
    {
        public RwisAlert createFromParcel(Parcel in)
        {
            return new RwisAlert(in);
        }

        public RwisAlert[] newArray(int size)
        {
            return new RwisAlert[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    private RwisAlert(Parcel in)
    {
        Bundle b = in.readBundle(RwisAlert.class.getClassLoader());
        // A null title is written as a null entry and read back as an empty string, so a round
        // trip turns null into ""; a missing list stays null and both flags default to false.
        m_title = b.getString(RWIS_ALERT_TITLE_KEY, "");
        m_fieldsThatTriggerAlert = b.getStringArrayList(RWIS_ALERT_FIELDS_KEY);
        m_showingAlertCircle = b.getBoolean(RWIS_ALERT_SHOW_ALERT_CIRCLE_KEY, false);
        m_showingRoadSegments = b.getBoolean(RWIS_ALERT_SHOW_ROAD_SEGMENTS_KEY, false);
    }

    public String getTitle() { return m_title; }
    public void setTitle(String title) { m_title = title; }
    private String m_title;

    private static final String RWIS_ALERT_TITLE_KEY = "title";

    /**
     * Indicates those fields that should create the alert state.
     */
    public List<String> getFieldsThatTriggerAlert() { return m_fieldsThatTriggerAlert; }
    /**
     * The list is stored as given, not copied, so later changes made by the caller show up in this
     * alert and in any parcel written afterwards.
     */
    public void setFieldsThatTriggerAlert(ArrayList<String> fieldsThatTriggerAlert) {
        m_fieldsThatTriggerAlert = fieldsThatTriggerAlert;
    }
    private ArrayList<String> m_fieldsThatTriggerAlert;

    public boolean getShowingAlertCircle() { return m_showingAlertCircle; }
    public void setShowingAlertCircle(boolean showingAlertCircle) { m_showingAlertCircle = showingAlertCircle; }
    private boolean m_showingAlertCircle;

    public boolean getShowingRoadSegments() { return m_showingRoadSegments; }
    public void setShowingRoadSegments(boolean showingRoadSegments) { m_showingRoadSegments = showingRoadSegments; }
    private boolean m_showingRoadSegments;

    private static final String RWIS_ALERT_FIELDS_KEY = "fieldsThatTriggerAlert";
    private static final String RWIS_ALERT_SHOW_ALERT_CIRCLE_KEY = "showingAlertCircle";
    private static final String RWIS_ALERT_SHOW_ROAD_SEGMENTS_KEY = "showingRoadSegments";

}
