/*
 * Describes how one reading field is shown: its name, display label, format, priority, units, and
 * lists of enumerations and numeric ranges. getDataType derives the field's kind from the format
 * string and the enumeration list, and EssField.hasValidData uses that kind to decide whether an
 * invalid value may still be shown. When parceled, all eight fields travel in one Bundle,
 * including the nested RwisEnumeration and RwisFieldRange lists.
 */
package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class RwisDisplayField implements Parcelable {

    public RwisDisplayField() {

    }

    @Override
    public void writeToParcel(Parcel dest, final int flags)
    {
        Bundle b = new Bundle(8);
        b.putString(ESS_FIELD_DISPLAY_KEY, m_displayName);
        b.putString(ESS_FIELD_FORMAT_KEY, m_format);
        b.putString(ESS_FIELD_PRIORITY_KEY, m_priority);
        b.putString(ESS_FIELD_UNITS_KEY, m_units);
        b.putString(ESS_FIELD_UNITS_DISPLAY_KEY, m_unitsDisplay);
        // The nested lists go into the Bundle as Parcelable lists, so each element is written by
        // its own writeToParcel.
        b.putParcelableArrayList(ESS_FIELD_ENUMERATION_KEY, m_enumerations);
        b.putParcelableArrayList(ESS_FIELD_RANGE_KEY, m_ranges);
        b.putString(ESS_FIELD_NAME_KEY, m_name);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<RwisDisplayField> CREATOR = new Parcelable.Creator<RwisDisplayField>()
    {
        public RwisDisplayField createFromParcel(Parcel in)
        {
            return new RwisDisplayField(in);
        }

        public RwisDisplayField[] newArray(int size)
        {
            return new RwisDisplayField[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    private RwisDisplayField(Parcel in)
    {
        Bundle b = in.readBundle(RwisFieldRange.class.getClassLoader());
        // The display name and field name fall back to an empty string when absent or null; every
        // other string and both lists come back null.
        m_displayName = b.getString(ESS_FIELD_DISPLAY_KEY, "");
        m_format = b.getString(ESS_FIELD_FORMAT_KEY);
        m_priority = b.getString(ESS_FIELD_PRIORITY_KEY);
        m_units = b.getString(ESS_FIELD_UNITS_KEY);
        m_unitsDisplay = b.getString(ESS_FIELD_UNITS_DISPLAY_KEY);
        m_enumerations = b.getParcelableArrayList(ESS_FIELD_ENUMERATION_KEY);
        m_ranges = b.getParcelableArrayList(ESS_FIELD_RANGE_KEY);
        m_name = b.getString(ESS_FIELD_NAME_KEY, "");
    }

    /**
     * The JSON name of this property is the parcel key "display" rather than the Java property
     * name.
     */
    @JsonProperty(ESS_FIELD_DISPLAY_KEY)
    public String getDisplayName() { return m_displayName; }
    public void setDisplayName(String displayName) { m_displayName = displayName; }
    private String m_displayName = "";

    public String getFormat() { return m_format; }
    public void setFormat(String format) { m_format = format; }
    private String m_format;

    @JsonProperty(ESS_FIELD_NAME_KEY)
    public String getFieldName() { return m_name; }
    public void setFieldName(String fieldName) { m_name = fieldName; }
    private String m_name = "";

    public String getPriority() { return m_priority; }
    public void setPriority(String priority) { m_priority = priority; }
    private String m_priority;

    public String getUnits() { return m_units; }
    public void setUnits(String units) { m_units = units; }
    private String m_units;

    public String getUnitsDisplay() { return m_unitsDisplay; }
    public void setUnitsDisplay(String unitsDisplay) { m_unitsDisplay = unitsDisplay; }
    private String m_unitsDisplay;

    public ArrayList<RwisEnumeration> getEnumerations() { return m_enumerations; }
    public void setEnumeration(ArrayList<RwisEnumeration> enumeration) { m_enumerations = enumeration; }
    private ArrayList<RwisEnumeration> m_enumerations;

    public ArrayList<RwisFieldRange> getRange() { return m_ranges; }
    public void setRange(ArrayList<RwisFieldRange> rwisFieldRange) { m_ranges = rwisFieldRange; }
    private ArrayList<RwisFieldRange> m_ranges;

    /**
     * Jackson skips this derived value. The checks run in a fixed order and the first match wins:
     * format "RANGES" gives RANGE and "WIND_DIRECTION" gives WIND_DIRECTION even when enumerations
     * exist; otherwise a non-empty enumeration list gives ENUMERATION; otherwise a format
     * containing '#' gives NTCIP_VALUE; anything else, including a null format with no
     * enumerations, gives DATE. For example, format "#.#" with two enumerations is ENUMERATION,
     * and the same format with none is NTCIP_VALUE.
     */
    @JsonIgnore
    public RwisFieldDataType getDataType() {
        RwisFieldDataType dataType;

        if (m_format != null && m_format.equals("RANGES")) {
            dataType = RwisFieldDataType.RANGE;
        }
        else if (m_format != null && m_format.equals("WIND_DIRECTION")) {
            dataType = RwisFieldDataType.WIND_DIRECTION;
        }
        else if (m_enumerations != null && m_enumerations.size() > 0){
            dataType = RwisFieldDataType.ENUMERATION;
        }
        else if (m_format != null && m_format.contains("#")) {
            dataType = RwisFieldDataType.NTCIP_VALUE;
        }
        else {
            dataType = RwisFieldDataType.DATE;
        }
        return dataType;
    }

    public enum RwisFieldDataType
    {
        NTCIP_VALUE,
        ENUMERATION,
        RANGE,
        DATE,
        WIND_DIRECTION
    }

    /**
     * The display and name keys also serve as JSON property names, so renaming either one changes
     * both the parcel layout and the JSON mapping.
     */
    private static final String ESS_FIELD_DISPLAY_KEY = "display";
    private static final String ESS_FIELD_FORMAT_KEY = "format";
    private static final String ESS_FIELD_PRIORITY_KEY = "priority";
    private static final String ESS_FIELD_UNITS_KEY = "units";
    private static final String ESS_FIELD_UNITS_DISPLAY_KEY = "unitsDisplay";
    private static final String ESS_FIELD_ENUMERATION_KEY = "enumeration";
    private static final String ESS_FIELD_RANGE_KEY = "range";
    private static final String ESS_FIELD_NAME_KEY = "name";

}
