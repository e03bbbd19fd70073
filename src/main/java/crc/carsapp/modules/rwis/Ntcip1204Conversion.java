/*
 * Converts a raw RWIS reading in an ESS unit type into a display string in a target unit. For
 * degrees off north going to "compass", convert maps the angle to an eight-point compass label.
 * Otherwise it looks up a scale Amount for the source in EssNtcipValueTypes and for the target in
 * RwisConversionUnitTypes. It multiplies the raw number by the source amount, converts it with
 * JScience, scales it by the target amount and formats the result. When either lookup yields
 * nothing, the raw value is returned unchanged; the class keeps no state between calls.
 */
package crc.carsapp.modules.rwis;

import crc.apikit.CrcLogger;

import java.text.DecimalFormat;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.jscience.physics.amount.Amount;

/**
 * Utility class for converting RWIS values
 * This converts a value with unit x into a value with unit y
 * Without a value format, the converted value is returned with its unit appended;
 * if no conversion exists, the raw value is returned.
 */
public class Ntcip1204Conversion {
    private static final String LOG_TAG = "Ntcip1204Conversion";

    /**
     * fromUnit must not be null, because it is dereferenced before the try block. value must parse
     * as a number, or Long.valueOf or Double.valueOf throws a NumberFormatException that is not
     * caught. Example: value "215", fromUnit ESS_TEMPERATURE, toUnit "tempF" and valueFormat "0"
     * give 215 decidegrees Celsius, which is 21.5 °C or 70.7 °F, formatted as "71".
     */
    public String convert(final String value, final String fromUnit, final String toUnit, final String valueFormat){
        String convertedValue = value;

        // special cases that we cannot share the same normal conversion mechanism.
        if(fromUnit.equals("ESS_DEGREES_OFF_NORTH") && toUnit.equals("compass")){
            // Only whole numbers are accepted on this path; "45.5" would make Long.valueOf throw.
            long degreesOffNorth = Long.valueOf(value);
            convertedValue = degreesOffNorthToCompassBearing(degreesOffNorth);
        }
        else{
            // Raw: javac cannot match an Amount<?>'s getUnit() to the same amount's methods
            Amount fromAmount = null;
            Amount toAmount = null;
            try {
                // byUnitType returns null for an unknown name, so the getAmount call then throws a
                // NullPointerException. The catch logs it and leaves the amounts null.
                EssNtcipValueTypes essAmount = EssNtcipValueTypes.byUnitType(fromUnit);
                fromAmount = essAmount.getAmount();
                RwisConversionUnitTypes rwisAmount = RwisConversionUnitTypes.byUnitType(toUnit);
                toAmount = rwisAmount.getAmount();
            }
            catch (NullPointerException e){
                // just catch it, one of them is null.
                CrcLogger.LOG_ERROR(LOG_TAG, "From and or to amounts are null");
            }

            // Also false for types such as ESS_CONCENTRATION_LARGE whose table amount is null, so
            // those fall through to the raw value as well.
            if(fromAmount != null && toAmount != null){
                // The table amount is the size of one raw count, so multiplying by the reading
                // gives the physical quantity, e.g. 215 × 1 dC = 215 dC.
                fromAmount = fromAmount.times(Double.valueOf(value));
                Amount temp = Amount.valueOf(fromAmount.doubleValue(fromAmount.getUnit()), fromAmount.getUnit());

                // temp stores the value converted to its proper amount. Now we convert it to the target unit.
                temp = temp.to(toAmount.getUnit());

                // temp stores its value as a quantity of the target unit. Now we scale it for display.
                temp = temp.times(toAmount.doubleValue(toAmount.getUnit()));

                double doubleValue = temp.doubleValue(temp.getUnit());

                DecimalFormat format = null;
                if (valueFormat != null) {
                    // The pattern uses DecimalFormat syntax, e.g. "0.0" gives "70.7"; an invalid
                    // pattern makes the constructor throw an IllegalArgumentException.
                    format = new DecimalFormat(valueFormat);
                    convertedValue = format.format(doubleValue);
                } else {
                    // doing this will automatically put the unit after the value.
                    convertedValue = temp.toString();
                }
            }
            else{
                CrcLogger.LOG_ERROR(LOG_TAG, "No conversion for either fromUnit (" + fromUnit + ") or toUnit ("+ toUnit +") Using raw value");
            }
        }

        return convertedValue;
    }

    /**
     * Returns one of eight labels, each covering 45° centred on its direction. Boundaries go to
     * the next label clockwise: 22.5 gives "NE", 100 gives "E" and 350 gives "N". Exactly 337.5 is
     * not above 337.5, so it reaches the final else and gives "NW".
     */
    private String degreesOffNorthToCompassBearing(double degreesOffNorth){
        String compass;

        // Removes full turns, e.g. 405 becomes 45 and maps to "NE". A negative input stays
        // negative and is below 22.5, so it returns "N".
        degreesOffNorth %= 360;

        if(degreesOffNorth < 22.5 || degreesOffNorth > 337.5){
            compass = "N";
        }
        else if(degreesOffNorth < 67.5){
            compass = "NE";
        }
        else if(degreesOffNorth < 112.5){
            compass = "E";
        }
        else if(degreesOffNorth < 157.5){
            compass = "SE";
        }
        else if(degreesOffNorth < 202.5){
            compass = "S";
        }
        else if(degreesOffNorth < 247.5){
            compass = "SW";
        }
        else if(degreesOffNorth < 292.5){
            compass = "W";
        }
        else{
            compass = "NW";
        }

        return compass;
    }

    /**
     * Target unit names accepted as toUnit. Each is paired with an Amount whose unit is the
     * conversion target and whose numeric value scales the converted number.
     */
    private enum RwisConversionUnitTypes {
        TEMPF("tempF", Amount.valueOf(1, NonSI.FAHRENHEIT)),
        SIEMENS("siemens", Amount.valueOf(1, SI.SIEMENS)),
        INCHES("in", Amount.valueOf(1, NonSI.INCH)),
        PERCENT("percent", Amount.valueOf(1, NonSI.PERCENT)),
        INCHES_PER_HOUR("in/h", Amount.valueOf(63360, NonSI.MILES_PER_HOUR)),
        MILE("mi", Amount.valueOf(1, NonSI.MILE)),
        MINUTE("min", Amount.valueOf(1, NonSI.MINUTE)),
        INCHES_OF_MERCURY("inHg", Amount.valueOf(1, NonSI.INCH_OF_MERCURY)),
        MPH("mi/h", Amount.valueOf(1, NonSI.MILES_PER_HOUR));

        private final Amount m_amount;
        private final String m_unitType;

        public Amount getAmount(){
            return m_amount;
        }

        /**
         * Linear search for the exact, case-sensitive name; returns null when nothing matches,
         * including for a null argument.
         */
        public static RwisConversionUnitTypes byUnitType(String unitType) {
            RwisConversionUnitTypes result = null;

            for(RwisConversionUnitTypes v : values()){
                if(v.m_unitType.equals(unitType)){
                    result = v;
                    break;
                }
            }

            return result;
        }

        RwisConversionUnitTypes(String unitType, Amount amount){
            m_amount = amount;
            m_unitType = unitType;
        }
    }

    /**
     * Source unit names accepted as fromUnit, each paired with the Amount that one raw count
     * stands for; a null amount marks a type with no conversion.
     */
    private enum EssNtcipValueTypes {
        ESS_ATMOSPHERIC_PRESSURE         ("ESS_ATMOSPHERIC_PRESSURE",          Amount.valueOf(1, SI.DEKA(SI.PASCAL))),
        ESS_CONCENTRATION_LARGE          ("ESS_CONCENTRATION_LARGE",           null),
        ESS_CONCENTRATION_PARTICULATE_MATTER ("ESS_CONCENTRATION_PARTICULATE_MATTER", Amount.valueOf(1, SI.MICRO(NonSI.DEGREE_ANGLE)).divide(Amount.valueOf(1, SI.CUBIC_METRE))),
        ESS_CONCENTRATION_SMALL          ("ESS_CONCENTRATION_SMALL",           null),
        ESS_CONDUCTIVITY                 ("ESS_CONDUCTIVITY",                  Amount.valueOf(1, SI.SIEMENS)),
        ESS_DEGREES_OFF_NORTH            ("ESS_DEGREES_OFF_NORTH",             Amount.valueOf(1, NonSI.DEGREE_ANGLE)),
        ESS_ICE_THICKNESS                ("ESS_ICE_THICKNESS",                 Amount.valueOf(1, SI.MILLIMETER)),
        ESS_LATITUDE                     ("ESS_LATITUDE",                      Amount.valueOf(1, SI.MICRO(NonSI.DEGREE_ANGLE))),
        ESS_LONGITUDE                    ("ESS_LONGITUDE",                     Amount.valueOf(1, SI.MICRO(NonSI.DEGREE_ANGLE))),
        ESS_MINUTES                      ("ESS_MINUTES",                       Amount.valueOf(1, NonSI.MINUTE)),
        ESS_ODOMETER                     ("ESS_ODOMETER",                      Amount.valueOf(1, SI.METER)),
        ESS_PERCENT                      ("ESS_PERCENT",                       Amount.valueOf(1, NonSI.PERCENT)),
        ESS_PRECIP_RATE                  ("ESS_PRECIP_RATE",                   Amount.valueOf(0.36, SI.MILLIMETER).divide(Amount.valueOf(1, NonSI.HOUR))),
        ESS_PRECIP_TOTAL                 ("ESS_PRECIP_TOTAL",                  Amount.valueOf(1, SI.DECI(SI.MILLIMETER))),
        ESS_REFERENCE_HEIGHT             ("ESS_REFERENCE_HEIGHT",              Amount.valueOf(1, SI.METER)),
        ESS_RELATIVE_HEIGHT              ("ESS_RELATIVE_HEIGHT",               Amount.valueOf(1, SI.METER)),
        ESS_SENSOR_DEPTH                 ("ESS_SENSOR_DEPTH",                  Amount.valueOf(1, SI.CENTIMETER)),
        ESS_SNOW_DEPTH                   ("ESS_SNOW_DEPTH",                    Amount.valueOf(1, SI.CENTIMETER)),
        ESS_SOLAR_RADIATION              ("ESS_SOLAR_RADIATION",               Amount.valueOf(1, SI.JOULE).divide(Amount.valueOf(1, SI.SQUARE_METRE))),
        ESS_SURFACE_WATER_DEPTH          ("ESS_SURFACE_WATER_DEPTH",           Amount.valueOf(1, SI.MILLIMETER)),
        ESS_TEMPERATURE                  ("ESS_TEMPERATURE",                   Amount.valueOf(1,SI.DECI(SI.CELSIUS))),
        ESS_TREATMENT_AMOUNT             ("ESS_TREATMENT_AMOUNT",              Amount.valueOf(1, SI.KILOGRAM).divide(Amount.valueOf(1, SI.KILOMETER))),
        ESS_TREATMENT_WIDTH              ("ESS_TREATMENT_WIDTH",               Amount.valueOf(1, SI.METER)),
        ESS_VEHICLE_SPEED                ("ESS_VEHICLE_SPEED",                 Amount.valueOf(1, NonSI.KILOMETERS_PER_HOUR)),
        ESS_VISIBILITY                   ("ESS_VISIBILITY",                    Amount.valueOf(1, SI.DECI(SI.METER))),
        ESS_WATER_DEPTH                  ("ESS_WATER_DEPTH",                   Amount.valueOf(1, SI.CENTIMETER)),
        ESS_WIND_SPEED                   ("ESS_WIND_SPEED",                    Amount.valueOf(1, SI.DECI(SI.METERS_PER_SECOND)));

        private final Amount m_amount;
        private final String m_unitType;

        public Amount getAmount(){
            return m_amount;
        }

        /**
         * Same lookup as the target enum: an exact name match, or null when the name is absent.
         */
        public static EssNtcipValueTypes byUnitType(String unitType) {
            EssNtcipValueTypes result = null;

            for(EssNtcipValueTypes v : values()){
                if(v.m_unitType.equals(unitType)){
                    result = v;
                    break;
                }
            }

            return result;
        }

        EssNtcipValueTypes(String unitType, Amount amount){
            m_amount = amount;
            m_unitType = unitType;
        }
    }
}
