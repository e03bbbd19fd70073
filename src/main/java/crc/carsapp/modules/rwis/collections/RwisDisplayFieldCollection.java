/*
 * Holds the display settings for weather fields, loaded from the config endpoint. A successful
 * parse replaces the list and sets m_fieldsLoaded, which RwisCollection checks to decide whether
 * to fetch the fields again. Fields are looked up by exact name, and a temperature helper returns
 * the units text with a fallback. Parceling writes and reads only the list, through a Bundle.
 */
package crc.carsapp.modules.rwis.collections;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.carsapp.R;
import crc.carsapp.modules.rwis.models.RwisDisplayField;

import java.util.ArrayList;
import java.util.Map;

public class RwisDisplayFieldCollection extends ModelCollection<RwisDisplayField> implements Parcelable
{
    private static final String LOG_TAG = "RwisFieldDisplayCollection";
    private static final String RWIS_FIELD_DISPLAY_COLLECTION_FIELDS_KEY = "displayFields";

    /**
     * False until a successful response. It is not parceled, so an instance rebuilt from a parcel
     * reports false and its fields are fetched again.
     */
    private boolean m_fieldsLoaded;

    public boolean fieldsHaveLoaded()
    {
        return m_fieldsLoaded;
    }

    public RwisDisplayFieldCollection()
    {
        super();
        m_fieldsLoaded = false;
    }

    private RwisDisplayFieldCollection(Parcel parcel)
    {
        Bundle b = parcel.readBundle(RwisDisplayField.class.getClassLoader());
        // Only the field list is restored; m_fieldsLoaded keeps its default of false.
        m_models = b.getParcelableArrayList(RWIS_FIELD_DISPLAY_COLLECTION_FIELDS_KEY);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public String getURL(Context context)
    {
        return context.getString(R.string.tgrwis_api_base) + "/config/fieldsDisplay";
    }

    @Override
    public void fetch(Context context){
        // Both overloads pass RwisDisplayField.class, so the base class parses the items as that
        // type.
        fetch(context, RwisDisplayField.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> parameters){
        fetch(context, RwisDisplayField.class, parameters, null);
    }

    @Override
    public CollectionUpdateData<RwisDisplayField> processJSONResponse(ApiResponseWrapper response)
    {
        CollectionUpdateData<RwisDisplayField> updateData = null;
        // Any failure returns null and leaves both the list and the loaded flag unchanged.
        if (response.wasRequestSuccessful()){

            ArrayList<RwisDisplayField> fieldDisplays = null;
            try {
                fieldDisplays = (ArrayList<RwisDisplayField>)response.getObjectArray();
            }
            catch (ClassCastException e){
                CrcLogger.LOG_ERROR(LOG_TAG, "Unable to cast response to list of RwisDisplayField instances");
            }

            if (fieldDisplays != null){

                ArrayList<RwisDisplayField> staleData = m_models;

                m_models = fieldDisplays;
                // Set only here and never reset, so a later failed fetch still leaves the flag
                // true.
                m_fieldsLoaded = true;

                updateData = new CollectionUpdateData<RwisDisplayField>(m_models, null, staleData);
            }
            else{
                CrcLogger.LOG_ERROR(LOG_TAG, "No RWISFieldDisplay instances returned in our response");
            }
        }
        else{
            CrcLogger.LOG_ERROR(LOG_TAG, "Request was not successful to retrieve RwisFieldDisplay. Reason is " + response.getErrorMessage());
        }

        return updateData;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Writes only the list, under the key the parcel constructor reads back.
        Bundle b = new Bundle(1);
        b.putParcelableArrayList(RWIS_FIELD_DISPLAY_COLLECTION_FIELDS_KEY, m_models);
        parcel.writeBundle(b);
    }

    /**
     * Case-sensitive lookup that returns the first field with that exact name. It returns null
     * when there is no match or no list.
     */
    public RwisDisplayField findRwisFieldDisplayWithName(String fieldName)
    {
        RwisDisplayField fieldDisplay = null;
        if (m_models != null) {

            int modelIndex = 0;
            // The loop stops as soon as a match is found.
            while((modelIndex < m_models.size()) && (fieldDisplay == null)){

                RwisDisplayField field = m_models.get(modelIndex);
                if (field.getFieldName().equals(fieldName)){
                    fieldDisplay = field;
                }

                modelIndex += 1;
            }
        }

        return fieldDisplay;
    }

    public String getTemperatureDisplayUnit()
    {
        String units = null;

        // TEMP_AIR_TEMPERATURE is the name for temperature
        RwisDisplayField temperatureField = findRwisFieldDisplayWithName("TEMP_AIR_TEMPERATURE");
        if (temperatureField != null){
            units = temperatureField.getUnitsDisplay();
        }

        // This also covers a field that is found but has no units, so the method never returns
        // null.
        if (units == null){
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to find display units for temperature.");
            units = "NOT FOUND";
        }

        return units;
    }

    public static final Parcelable.Creator<RwisDisplayFieldCollection> CREATOR = new Parcelable.Creator<RwisDisplayFieldCollection>()
    {
        public RwisDisplayFieldCollection createFromParcel(Parcel parcel) {
            return new RwisDisplayFieldCollection(parcel);
        }

        public RwisDisplayFieldCollection[] newArray(int size) {
            return new RwisDisplayFieldCollection[size];
        }
    };
}
