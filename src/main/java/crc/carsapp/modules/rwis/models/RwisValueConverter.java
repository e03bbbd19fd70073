package crc.carsapp.modules.rwis.models;

import android.content.Context;

import crc.apikit.CrcLogger;
import crc.carsapp.R;
import crc.carsapp.modules.rwis.Ntcip1204Conversion;
import crc.carsapp.modules.rwis.collections.RwisDisplayFieldCollection;
import crc.carsapp.util.EventReportViewHelper;

import java.util.ArrayList;

/**
 * Handles taking our various RWIS value fields, and
 * converting them to display strings that can be
 * shown to our users
 */
public class RwisValueConverter {
    /**
     * Tag passed to CrcLogger for every message from this class.
     */
    private static final String LOG_TAG = "RwisValueConverter";

    /**
     * Method attempts to convert any ess report value field based its display field data type.
     * The method is also capable of returning updated display units for our value.
     * @param field - ess field model of our value
     * @param rwisDisplayFieldModelCollection - our rwis display model collection
     * @param context the applications context object
     * @return an updated display string of our converted value.
     */
    public String convertValueForEssNtcipField(EssField field,
                                               RwisDisplayFieldCollection rwisDisplayFieldModelCollection,
                                               Context context)
    {
        EssValue value;
        // Only the first value of a field is converted; any later values are ignored.
        if(field.getFieldValues() != null && field.getFieldValues().size() > 0) {
            value = field.getFieldValues().get(0);
        } else {
            value = null;
        }

        // Stays "ERROR" when there is no value or no display field, so the user sees "ERROR "
        // rather than an empty cell.
        String outputFromConvert = "ERROR";
        String unitsDisplay = "";
        if(value != null) {
            RwisDisplayField displayField =
                    rwisDisplayFieldModelCollection.findRwisFieldDisplayWithName(field.getName());
            if(displayField != null) {
                // A null data type would throw here, since switching on a null enum fails before
                // reaching default.
                switch(displayField.getDataType()) {
                    // NTCIP and wind direction values share the same conversion and both append
                    // the display units.
                    case NTCIP_VALUE:
                        outputFromConvert = convertEssNtcipValue(value, displayField);
                        unitsDisplay = displayField.getUnitsDisplay();
                        break;
                    // Range, enumeration and date results carry no units, so unitsDisplay stays
                    // empty.
                    case RANGE:
                        outputFromConvert = convertEssValueWithRange(value, displayField);
                        break;
                    case ENUMERATION:
                        outputFromConvert = convertEssValueWithEnumeration(value, displayField);
                        break;
                    case WIND_DIRECTION:
                        outputFromConvert = convertEssNtcipValue(value, displayField);
                        unitsDisplay = displayField.getUnitsDisplay();
                        break;
                    case DATE:
                        outputFromConvert = convertEssValueWithDate(value, context);
                        break;
                    default:
                        //No defined data type  - just set our output to our
                        //raw value, along with the displays units
                        outputFromConvert = value.getRawValue();
                        // The default case appends the raw units rather than the display units.
                        unitsDisplay = displayField.getUnits();
                        break;
                }
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG,
                        "Unable to find display field for " + field.getName());
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG,
                    "No raw value for data field " + field.getName());
        }

        //Returning our conversion.
        return outputFromConvert + " " + (unitsDisplay != null ? unitsDisplay : "");
    }

    /**
     * Method converts a value that has an NTCIP value type
     * @param value the ess value model to use
     * @param displayField the display field model for this type of value
     * @return a display string for this value type
     */
    private String convertEssNtcipValue(EssValue value, RwisDisplayField displayField) {
        // Null inputs become empty strings before conversion; the format is passed through
        // unchanged and may be null.
        String rawValue = (value.getRawValue() != null ? value.getRawValue() : "");
        String valueType = (value.getNtcipValueType() != null ? value.getNtcipValueType() : "");
        String unitsAbbreviation = (displayField.getUnits() != null ? displayField.getUnits() : "");

        String result = new Ntcip1204Conversion().convert(rawValue, valueType, unitsAbbreviation, displayField.getFormat());

        CrcLogger.LOG_INFO(LOG_TAG, "Raw Value(" + rawValue + "), valueType(" +
                valueType + ") units(" + unitsAbbreviation +
                ") format(" + displayField.getFormat() + ") = " + result);

        return result;
    }

    /**
     * Method attempts to convert an ess field value with a valid range object.
     * Parses through the values valid ranges to find a display which matches
     * the RWIS field data value
     * @param value - value to evaluate
     * @param displayField - display field holding valid range objects that will
     *                     validate our value.
     * @return A readable string representing our RWIS value data
     */
    private String convertEssValueWithRange(EssValue value, RwisDisplayField displayField) {
        //Getting the valid ranges
        ArrayList<RwisFieldRange> range;
        // A null range list is treated as empty, which makes the result an empty string.
        if(displayField.getRange() != null ) {
            range = displayField.getRange();
        } else {
            //Creating an empty array, so we can reliably parse ranges
            range = new ArrayList<>(0);
        }

        //The display string to return if we find a range match
        String display = null;

        // The raw value must parse as an integer; a decimal or non-numeric string throws
        // NumberFormatException. Each bound is optional and passes when null; the first range
        // meeting all four wins, so list order decides overlaps. For example, value 5 matches
        // min-inclusive 0 with max-exclusive 10.
        if(value.getRawValue() != null){
            //Attempting to convert our value into an integer
            Integer valueInt = Integer.valueOf(value.getRawValue());

            //Parsing the ranges until we find a match, or there isn't a match at all
            for(int i = 0; (i < range.size()) && (display == null); i++ ) {
                //Our ranges to compare values
                RwisFieldRange rwisRange = range.get(i);
                //Simple conditions to compare values
                boolean correctMin = ((rwisRange.getMinInclusive() == null) || (valueInt >= rwisRange.getMinInclusive()));
                boolean correctMinExclusive = ((rwisRange.getMinExclusive() == null) || (valueInt > rwisRange.getMinExclusive()));
                boolean correctMaxInclusive = ((rwisRange.getMaxInclusive() == null) || (valueInt <= rwisRange.getMaxInclusive()));
                boolean correctMaxExclusive = ((rwisRange.getMaxExclusive() == null) || (valueInt < rwisRange.getMaxExclusive()));

                //Uh oh, logic checking
                if(correctMin && correctMinExclusive && correctMaxInclusive && correctMaxExclusive) {
                    //It's a range match, so lets return
                    display = rwisRange.getDisplayValue();
                }
            }
        }

        // No matching range yields an empty string rather than null.
        return (display == null ? "" : display);
    }

    /**
     * Converts our ess field value into a date, and then returns the
     * fields time value in the specific format.
     * @param value - ess field value holding our RWIS data value
     * @param context - the applications context object
     * @return A readable date, based on our events time zone
     */
    private String convertEssValueWithDate(EssValue value, Context context) {

        //Getting the time zone that the events take place.
        String timeZone = context.getString(R.string.events_origintimezone);
        // The raw value is read as a long; a non-numeric string throws NumberFormatException.
        if( value.getRawValue() != null ) {
            //Attempting to parse our time value from its long format to an actual
            //date object. The date object should provide readable data
            return EventReportViewHelper.getStringForDate(Long.parseLong(value.getRawValue()),
                    timeZone,false,true);
        }

        // Empty when there is no raw value to format.
        return "";
    }

    /**
     * Our simplest of conversion. The value coming in should be a simple enum, and
     * we want to reference that values display.
     * @param value - value to use
     * @param displayField - display field holding enums
     * @return - a display representation of our enum value
     */
    private String convertEssValueWithEnumeration(EssValue value, RwisDisplayField displayField) {
        String display = null;
        //Looping through our enum collection, and searching for our display value
        if(displayField.getEnumerations() != null ) {
            for(int i = 0; i < displayField.getEnumerations().size() && (display == null); i++) {
                RwisEnumeration enumValue = displayField.getEnumerations().get(i);
                // Compares the enumeration value to the raw string exactly, so "01" does not match
                // "1"; a null enumeration value would throw.
                if(enumValue.getValue().equals(value.getRawValue())) {
                    display = enumValue.getDisplay();
                }
            }
        }

        return (display == null ? "" : display);
    }

    /**
     * Returns the drawable resource id that should be used to represent a given station, by
     * interpreting the station report data we have received for them.
     * @param stationReport the station report for the station the map is rendering markers for.
     * @return icon resource id that should be used to show the station on the map.
     */
    public int iconResourceIdForStation(StationReport stationReport) {
        int iconResourceId;

        boolean hasAlerts = stationReport.stationHasAlerts();

        // Checked first: stations with no valid temperature never get a freeze or warm icon,
        // whatever their alerts.
        if (!stationReport.stationHasValidTemperatureData()) {
            // we have either no temperature or no station data -- pick correctly to show on map
            if (stationReport.stationHasData()) {
                iconResourceId = hasAlerts ? R.drawable.rwis_station_no_temperature_has_alerts : R.drawable.rwis_station_no_temperature;
            } else {
                iconResourceId = R.drawable.rwis_station_no_data;
            }
        } else if (stationReport.isStationBelowFreezing()) {
            // the station is below freezing
            iconResourceId = hasAlerts ? R.drawable.rwis_station_alert_freeze : R.drawable.rwis_station_freeze;
        } else {
            // the station is above freezing
            iconResourceId = hasAlerts ? R.drawable.rwis_station_alert_warm : R.drawable.rwis_station_warm;
        }

        return iconResourceId;
    }
}
