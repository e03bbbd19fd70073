package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.CrcLogger;

import java.util.ArrayList;

/**
 * A named field holding a list of values, parcelled as a single Bundle. Only the name and the
 * value list go into the parcel, so the display name and converted display value come back as
 * empty strings after unparcelling.
 */
public class EssField implements Parcelable
{

    public EssField()
    {

    }

    @Override
    public void writeToParcel(Parcel dest, final int flags)
    {
        Bundle b = new Bundle(2);
        b.putString(ESS_FIELD_NAME_KEY, m_name);
        b.putParcelableArrayList(ESS_FIELD_VALUES_KEY, m_fieldValues);
        dest.writeBundle(b);
    }

    public static final Parcelable.Creator<EssField> CREATOR = new Parcelable.Creator<EssField>()
    {
        public EssField createFromParcel(Parcel in)
        {
            return new EssField(in);
        }

        public EssField[] newArray(int size)
        {
            return new EssField[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    private EssField(Parcel in)
    {
        // The class loader is passed so the Bundle can rebuild the nested EssValue objects in the
        // list.
        Bundle b = in.readBundle(EssField.class.getClassLoader());
        // A missing name key comes back as an empty string, which matches the field's default,
        // rather than null.
        m_name = b.getString(ESS_FIELD_NAME_KEY, "");
        m_fieldValues = b.getParcelableArrayList(ESS_FIELD_VALUES_KEY);
    }

    private static final String ESS_FIELD_NAME_KEY = "name";
    private static final String ESS_FIELD_VALUES_KEY = "fieldValues";

    public String getName() { return m_name; }
    public void setName(String name) { m_name = name; }
    private String m_name = "";

    public String getDisplayName() { return m_displayName; }
    public void setDisplayName(String displayName) { m_displayName = displayName; }
    private String m_displayName = "";

    public String getConvertedDisplayValue() { return m_convertedDisplayValue; }
    public void setConvertedDisplayValue(String convertedDisplayValue)
    {
        m_convertedDisplayValue = convertedDisplayValue;
    }
    private String m_convertedDisplayValue = "";

    public ArrayList<EssValue> getFieldValues() { return m_fieldValues; }
    public void setFieldValues(ArrayList<EssValue> fieldValues) { m_fieldValues = fieldValues; }
    /**
     * This has no default, so it stays null until it is set or read from a parcel. Callers must
     * check for null, as hasValidData does.
     */
    private ArrayList<EssValue> m_fieldValues;

    /**
     * Only the first value in the list is checked. A null or empty list always means no valid
     * data. Enumeration fields count as valid even when that first value is flagged invalid.
     */
    public boolean hasValidData(RwisDisplayField currentDisplayField) {
        boolean hasValidData = false;

        ArrayList<EssValue> displayValues = getFieldValues();

        //if we don't have any ess values, this field doesn't have valid data, so we move on
        //to the next field
        if (displayValues != null && !displayValues.isEmpty()) {

            EssValue essValue = displayValues.get(0);

            RwisDisplayField.RwisFieldDataType fieldDataType = currentDisplayField.getDataType();

            //if this field's datatype is enum, then we don't need to check if the underlying
            //data is valid. If it isn't an enum and the valid value is false, we skip this
            //field and indicate that it does not have valid data
            if (fieldDataType != RwisDisplayField.RwisFieldDataType.ENUMERATION &&
                    !essValue.getValidValue()) {
                CrcLogger.LOG_INFO(LOG_TAG, "Field " + this.getName() + " does not have a valid " +
                        "value and is not an enumeration. Not including it");
            }
            else {
                hasValidData = true;
            }
        }

        return hasValidData;
    }

    private static final String LOG_TAG = "EssField";

}
