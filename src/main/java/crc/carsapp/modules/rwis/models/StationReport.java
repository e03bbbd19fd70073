package crc.carsapp.modules.rwis.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.apikit.CrcLogger;
import crc.apikit.geometries.GeoJSONGeometry;
import crc.apikit.geometries.GeoJSONGeometryFactory;
import crc.apikit.json.TGGeometry;
import crc.carsapp.modules.cameras.models.Camera;
import crc.carsapp.modules.rwis.collections.RwisDisplayFieldCollection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parcels most fields in one Bundle and then writes the raw data map directly after it, so the
 * read order in the Parcel constructor must match the write order.
 */
public class StationReport implements Parcelable
{

    //Keys used to store values in various hash maps
    private static final String STATION_ID_KEY = "id";
    private static final String STATION_NAME_KEY = "name";
    private static final String STATION_IDENTIFIER_KEY = "stationIdentifier";
    private static final String STATION_LOCATION_KEY = "location";
    private static final String STATION_LAST_UPDATED_KEY = "lastUpdated";
    private static final String STATION_TOP_FIELDS_KEY = "topFields";
    private static final String STATION_ALERTS_KEY = "alerts";
    private static final String STATION_GEOMETRY_KEY = "geometry";
    private static final String STATION_DATA_UPDATED_KEY = "dataUpdated";
    private static final String STATION_CONVERTED_DATA_FIELDS_KEY = "convertedData";
    private static final String STATION_NEARBY_CAMERA_KEY = "nearbyCamera";
    private static final String STATION_TEMPERATURE_UNIT_KEY = "temperatureUnit";
    private static final String STATION_DATA_LOADED_TIMESTAMP = "stationDataLoaded";

    //Used for logging
    private final String LOG_TAG = "Station Report";

    public static final Parcelable.Creator<StationReport> CREATOR = new Parcelable.Creator<StationReport>() {
        public StationReport createFromParcel(Parcel in) {
            return new StationReport(in);
        }
        public StationReport[] newArray(int size) {
            return new StationReport[size];
        }
    };

    //Report specific id
    private int m_stationId;

    //The name of the station
    private String m_name = "";

    //Station identification name, which is exclusive from station to station
    private String m_stationIdentifier = "";

    //Station position info
    private RwisLocation m_location = new RwisLocation();

    //The time this report was last updated from the API
    private long m_lastUpdated;

    //An array of top rwis fields that should be shown when listing station reports
    private ArrayList<String> m_topFields = new ArrayList<>();

    //An array holding any alerts this rwis station has received
    private ArrayList<RwisAlert> m_alerts = new ArrayList<>();

    //Holding a raw, un displayed collection of ess value fields. These will need to be
    //converted for display into readable text.
    private HashMap<String, ArrayList<EssValue>> m_dataFields = new HashMap<>();

    //Geometry object returned with our stations data
    private GeoJSONGeometry m_geometry;

    //Timestamp of when our data fields were last updated.
    private long m_dataUpdatedTimestamp;

    //Closest camera feed to this station
    private Camera m_nearbyCamera;

    //If this station has an air temperature field, this is used to identify its display unit.
    private String m_temperatureUnitDisplay = "";

    //Converted station data, ready to read for display
    private ArrayList<EssField> m_stationReportDataList;

    //Timestamp for when this station report was created
    private final long m_stationDataLoadedTimestamp;



    /**
     * The load timestamp is final and set only here or from the parcel, so it records first
     * creation and survives parceling.
     */
    public StationReport() {
        super();

        //Setting timestamp of when this value was retrieved
        m_stationDataLoadedTimestamp = Calendar.getInstance().getTimeInMillis();
    }

    private StationReport(Parcel in) {
        super();

        Bundle bundle = in.readBundle(StationReport.class.getClassLoader());
        //Setting values from our parcel bundle
        m_stationId = bundle.getInt(STATION_ID_KEY);
        m_name = bundle.getString(STATION_NAME_KEY, "");
        m_stationIdentifier = bundle.getString(STATION_IDENTIFIER_KEY, "");
        // These bundle reads return null when a key is absent, unlike the field initializers, so a
        // round-tripped report may hold null location, topFields or alerts.
        m_location = bundle.getParcelable(STATION_LOCATION_KEY);
        m_lastUpdated = bundle.getLong(STATION_LAST_UPDATED_KEY);
        m_topFields = bundle.getStringArrayList(STATION_TOP_FIELDS_KEY);
        m_alerts = bundle.getParcelableArrayList(STATION_ALERTS_KEY);
        m_geometry = bundle.getParcelable(STATION_GEOMETRY_KEY);
        m_dataUpdatedTimestamp = bundle.getLong(STATION_DATA_UPDATED_KEY,
                0 );
        m_stationReportDataList = bundle.getParcelableArrayList(STATION_CONVERTED_DATA_FIELDS_KEY);
        m_temperatureUnitDisplay = bundle.getString(STATION_TEMPERATURE_UNIT_KEY, "");
        //If available, set the stations camera model
        m_nearbyCamera = bundle.getParcelable(STATION_NEARBY_CAMERA_KEY);
        //Retrieving the time that our data was initially loaded
        m_stationDataLoadedTimestamp = bundle.getLong(STATION_DATA_LOADED_TIMESTAMP, 0);


        CrcLogger.LOG_ERROR(LOG_TAG, "Reconstructing our station report raw data fields into hash map");
        //Constructed our raw data fields into a hash map of ess value fields
        m_dataFields = new HashMap<>();
        // Must run after readBundle, since writeToParcel appends the map after the bundle: a
        // count, then per entry a key, a value count and that many parcelables.
        int rawMapSize = in.readInt();
        for(int i = 0; i < rawMapSize; i++) {
            //Getting the map key
            String key = in.readString();
            //Creating the appropriate map size
            int mapValueSize = in.readInt();
            // The stored count sizes the list so the loop reads exactly that many values.
            ArrayList<EssValue> mapValues = new ArrayList<>(mapValueSize);
            for(int j = 0; j < mapValueSize; j++) {
                //Adding values to value array list
                mapValues.add(in.<EssValue>readParcelable(EssValue.class.getClassLoader()));
            }
            //Lastly, adding this array list to our map
            m_dataFields.put(key, mapValues);
        }
    }

    /*Variable getters and setters*/

    @JsonProperty(STATION_ID_KEY)
    public int getStationId() {
        return m_stationId;
    }
    public void setStationId(int stationId) {
        this.m_stationId = stationId;
    }

    public String getName() {
        return m_name;
    }
    public void setName(String name) {
        this.m_name = name;
    }

    public String getStationIdentifier() {
        return m_stationIdentifier;
    }
    public void setStationIdentifier(String stationIdentifier) {
        this.m_stationIdentifier = stationIdentifier;
    }

    public RwisLocation getLocation() {
        return m_location;
    }
    public void setLocation(RwisLocation location) {
        this.m_location = location;
    }

    public long getLastUpdated() {
        return m_lastUpdated;
    }
    public void setLastUpdated(long lastUpdated) {
        this.m_lastUpdated = lastUpdated;
    }

    public ArrayList<String> getTopFields() {
        return m_topFields;
    }
    public void setTopFields(ArrayList<String> topFields) {
        this.m_topFields = topFields;
    }

    public HashMap<String, ArrayList<EssValue>> getData() {
        return m_dataFields;
    }
    public void setData(HashMap<String, ArrayList<EssValue>> dataFields) {
        this.m_dataFields = dataFields;
    }

    public ArrayList<RwisAlert> getAlerts() {
        return m_alerts;
    }
    public void setAlerts(ArrayList<RwisAlert> alerts) {
        this.m_alerts = alerts;
    }


    @JsonIgnore
    public GeoJSONGeometry getGeometry() {
        return m_geometry;
    }
    @JsonProperty(STATION_GEOMETRY_KEY)
    public void setGeometry(TGGeometry geometry) {
        // The factory builds the geometry from the raw JSON object; getGeometry is JsonIgnore, so
        // the geometry is only read into this object.
        m_geometry = GeoJSONGeometryFactory.createGeoJSONGeometryFromJSONObject(geometry);
    }

    @JsonProperty(STATION_DATA_UPDATED_KEY)
    public long getDataLastUpdatedTimestamp() {
        return m_dataUpdatedTimestamp;
    }
    public void setDataLastUpdatedTimestamp(long timestamp) { this.m_dataUpdatedTimestamp = timestamp; }

    @JsonIgnore
    public Camera getNearbyCamera(){
        return m_nearbyCamera;
    }
    public void setNearbyCamera(Camera camera) {
        CrcLogger.LOG_INFO(LOG_TAG, "Setting camera for station " + m_stationIdentifier);
        m_nearbyCamera = camera;
    }


    @JsonIgnore
    public void setTemperatureDisplay(String temperatureDisplay) {
        m_temperatureUnitDisplay = temperatureDisplay;
    }

    @JsonIgnore
    public ArrayList<EssField> getStationReportDataList() {
        return m_stationReportDataList;
    }

    public void setStationReportDataList(ArrayList<EssField> stationReportDataList) {
        this.m_stationReportDataList = stationReportDataList;
    }

    /**
     * Method filters out all station data that is not supported by our rwis module.
     * This also creates an easy array for our data field to be represented as. Must
     * be called right after retrieving our station data.
     */
    public void filterStationData(RwisDisplayFieldCollection fieldModelCollection,
                                  RwisValueConverter valueConverter,
                                  Context context) {
        //Storing each field we support to our station report data list
        ArrayList<EssField> dataList = new ArrayList<>();
        //Parsing our current rwis supported fields
        for(RwisDisplayField model : fieldModelCollection.getAllModels()) {
            //Attempting to find data values, and appropriate field without the station reports data list
            ArrayList<EssValue> dataValues = m_dataFields.get(model.getFieldName());
            // Raw fields not present in the collection are never looked at, and a collection field
            // absent from the raw data is skipped.
            if(dataValues != null ) {
                //Creating a new ess field value from data values
                EssField field = new EssField();
                field.setName(model.getFieldName());
                field.setFieldValues(dataValues);
                if( field.hasValidData(model) ) {
                    //Setting various properties with the field
                    field.setDisplayName(model.getDisplayName());
                    // The converter is called only for fields that passed hasValidData.
                    field.setConvertedDisplayValue(valueConverter.convertValueForEssNtcipField(field, fieldModelCollection, context));
                    //Storing our new field to our station data list
                    dataList.add(field);
                } else {
                    CrcLogger.LOG_INFO(LOG_TAG, "Data field " + field.getName() + " does not have a valid value. Filtering it");
                }
            } else {
                CrcLogger.LOG_INFO(LOG_TAG, "Station " + getName()
                        + " does not have a data field for " + model.getFieldName());
            }
        }
        //Setting our station report data list
        m_stationReportDataList = dataList;
        //Setting our temperature display unit
        setTemperatureDisplay(fieldModelCollection.getTemperatureDisplayUnit());
    }


    /**
     * Checks the stations air temperature data field. Will return false if
     * a valid air temperature is greater than 0
     * @return false if a valid air temperature above 0 is found, otherwise true.
     */
    public boolean isStationBelowFreezing() {
        EssValue airTemp = getAirTemperature();
        // The raw value is read in tenths. For example, "25" gives 2.5 and is above freezing,
        // while "0" or "-3" count as freezing. A missing or invalid reading also returns true.
        Double doubleValue = 0.0;
        if(airTemp != null && airTemp.getValidValue()) {
            String airTempValue = airTemp.getRawValue();
            // A non-numeric raw value throws NumberFormatException.
            doubleValue = Double.valueOf(airTempValue == null ? "0" : airTempValue) / 10;
            if (doubleValue > 0) {
                //Super warm
                return false;
            }
        }
        return true;
    }

    /**
     * Grab the display value for the stations temperature field.
     * @return the display value for the stations temperature field
     */
    public String stationTemperature() {
        String temperature = null;
        EssField tempField = findFieldWithName("TEMP_AIR_TEMPERATURE");
        if(tempField != null) {
            temperature = tempField.getConvertedDisplayValue();
        }
        // Shows "--" followed by the unit when no converted temperature exists.
        return temperature == null ? "--" + m_temperatureUnitDisplay : temperature;
    }

    /**
     * Whether or not the station report has any alerts associated with it.
     * @return true if the station has alerts, otherwise false
     */
    public boolean stationHasAlerts() {
        // Throws if alerts is null, which a parcel without the alerts key would cause.
        return !m_alerts.isEmpty();
    }

    /**
     * Whether or not this station has a valid temperature reading.
     * @return bool indicating whether or not this station has a valid air temperature. This requires
     * that the station has an air temperature value, and that value is marked as valid.
     */
    public boolean stationHasValidTemperatureData() {
        EssValue airTemperature = getAirTemperature();
        return airTemperature != null && airTemperature.getValidValue();
    }

    /**
     * Whether or not this station holds any station data
     * @return true if the station has any station data, otherwise false
     */
    public boolean stationHasData() {
        return (m_stationReportDataList != null && m_stationReportDataList.size() != 0);
    }

    /**
     * Searches the stations converted data fields for the stations air temperature value
     * @return the station air temp value if applicable, else return null
     */
    private EssValue getAirTemperature() {
        EssField tempField = findFieldWithName("TEMP_AIR_TEMPERATURE");
        EssValue airTemp = null;
        // get(0) assumes a non-empty list; an empty value list would throw. Such fields only get
        // into the data list if hasValidData let them through.
        if(tempField != null && tempField.getFieldValues() != null) {
            //Returning first value only
            airTemp = tempField.getFieldValues().get(0);
        }
        return airTemp;
    }

    /**
     * Attempt to find a field with a specific name.
     * @param fieldName - name of field we are looking for
     * @return a ess field if it was found, null otherwise
     */
    public EssField findFieldWithName(String fieldName) {
        EssField returnedField = null;
        if(m_stationReportDataList != null) {
            for(int i = 0; i < m_stationReportDataList.size() && (returnedField == null); i++) {
                EssField field = m_stationReportDataList.get(i);
                // The first field with a matching name wins; a null field name would throw.
                if(field.getName().equals(fieldName)) {
                    returnedField = field;
                }
            }
        }
        return returnedField;
    }

    /**
     * Attempts to detect if a field is part of any of the station's alerts.
     * @param field - field we are evaluating
     * @return true if this field is a part of an alert, otherwise
     * false.
     */
    public boolean isFieldPartOfAlert(EssField field) {
        ArrayList<RwisAlert> alerts = getAlerts();
        boolean isPartOfAlert = false;
        // Stops at the first alert naming the field; an alert with a null trigger list is skipped.
        for(int i = 0; i < alerts.size() && !(isPartOfAlert); i++) {
            RwisAlert alert = alerts.get(i);
            List<String> alertFieldReference = alert.getFieldsThatTriggerAlert();
            if(alertFieldReference != null) {
                for(int j = 0; j < alertFieldReference.size() && !(isPartOfAlert); j++) {
                    if(alertFieldReference.get(j).equals(field.getName())) {
                        isPartOfAlert = true;
                    }
                }
            }

        }
        return isPartOfAlert;
    }

    /*Parcelable object implementations*/

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //Constructing our data bundle
        Bundle bundle = new Bundle(11);
        bundle.putInt(STATION_ID_KEY, m_stationId);
        bundle.putString(STATION_NAME_KEY, m_name);
        bundle.putString(STATION_IDENTIFIER_KEY, m_stationIdentifier);
        bundle.putParcelable(STATION_LOCATION_KEY, m_location);
        bundle.putLong(STATION_LAST_UPDATED_KEY, m_lastUpdated);
        bundle.putStringArrayList(STATION_TOP_FIELDS_KEY, m_topFields);
        // The converted list is parceled, so a restored report keeps its display values without
        // calling filterStationData again.
        bundle.putParcelableArrayList(STATION_CONVERTED_DATA_FIELDS_KEY, m_stationReportDataList);
        bundle.putParcelableArrayList(STATION_ALERTS_KEY, m_alerts);
        bundle.putParcelable(STATION_GEOMETRY_KEY, m_geometry);
        bundle.putLong(STATION_DATA_UPDATED_KEY, m_dataUpdatedTimestamp);
        bundle.putString(STATION_TEMPERATURE_UNIT_KEY, m_temperatureUnitDisplay);
        bundle.putParcelable(STATION_NEARBY_CAMERA_KEY, m_nearbyCamera);
        //Adding timestamp for when this class was created
        bundle.putLong(STATION_DATA_LOADED_TIMESTAMP, m_stationDataLoadedTimestamp);
        // The bundle must come first; the Parcel constructor reads it before the raw map.
        dest.writeBundle(bundle);

        //Writing the raw data field map manually, after the bundle
        dest.writeInt(m_dataFields.size());
        for(Map.Entry<String, ArrayList<EssValue>> entry : m_dataFields.entrySet()) {
            //First adding the map key
            dest.writeString(entry.getKey());
            //Then adding the array list values to our parcel.
            ArrayList<EssValue> values = entry.getValue();
            // A null value list in the map would throw here.
            dest.writeInt(values.size());
            int pos = 0;
            while( pos < values.size() ) {
                // Each value is written with its class name and is read back with EssValue's class
                // loader.
                dest.writeParcelable(values.get(pos), 0);
                //Incrementing our counter
                pos++;
            }
        }
    }




    @Override
    public int describeContents() {
        return 0;
    }
}
