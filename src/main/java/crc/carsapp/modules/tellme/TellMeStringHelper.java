package crc.carsapp.modules.tellme;

import android.content.Context;

import crc.apikit.geometries.GeoUtils;
import crc.carsapp.R;
import crc.carsapp.modules.tellme.regexes.SpeechRegexes;
import crc.carsapp.util.AppModuleConfigurator;
import crc.eventreportskit.models.EventMapFeature;
import crc.eventreportskit.models.EventReport;

/**
 * A class with helper methods to make strings for speech or for display on the screen.
 */
public class TellMeStringHelper {

    /**
     * Get the TellMe speech text for an event map feature
     *
     * @param context          The context for communication with resource strings, db etc
     * @param eventMapFeature  The event map feature to make TellMe speech text for
     * @param eventReport      The eventReport used to fill event data
     * @return A formatted TellMe string for the event that should be read aloud by the text to speech engine. The returned string will be escaped for use with TTS.
     */
    public static String getSpeechStringForEventMapFeatureAndReport(Context context, EventMapFeature eventMapFeature, EventReport eventReport) {
        // Both branches build one plain string and escape it once at the end, so any text added to
        // either branch also passes through the TTS escaping.
        String speakText;
        if (AppModuleConfigurator.includeDistanceAndDirectionAwayInTellMe(context)) {
            // Route and direction, then distance and direction away from the user, then the TellMe text
            String distanceAndDirectionString = getStringForEventMapFeatureDistanceAndDirection(context, eventMapFeature);
            String eventDirection = eventReport.getEventDirection(false);
            // A null TellMe text is treated as empty, as in the other branch.
            speakText = eventReport.getRouteDesignator()
                    + (eventDirection.length() != 0 ? " " + eventDirection : "")
                    + ". "
                    + distanceAndDirectionString
                    + ". "
                    + (eventReport.getTellMeText() != null ? eventReport.getTellMeText() : "");
        } else {
            // Only the general location followed by the TellMe text
            String locationString = (eventReport.getLocationDescription() != null ? eventReport.getLocationDescription() : "") + "\n";
            speakText = locationString + (eventReport.getTellMeText() != null ? eventReport.getTellMeText() : "");
        }

        // Escaping runs last so it also covers the distance and direction wording pulled from
        // resources.
        return getEscapedStringForSpeech(context, speakText);
    }

    /**
     * Get the TellMe display text for an event map feature.
     *
     * @param context          The context
     * @param eventMapFeature  The eventMapFeature
     * @param eventReport      The eventReport
     * @return The string
     */
    public static String getDisplayStringForEventMapFeatureAndReport(Context context, EventMapFeature eventMapFeature, EventReport eventReport) {

        String displayText;
        if (AppModuleConfigurator.includeDistanceAndDirectionAwayInTellMe(context)) {
            // Route and direction - distance and direction away, then the first part of the TellMe text
            String externalTellMeText = eventReport.getTellMeText() != null ?  eventReport.getTellMeText().split(",")[0] : "";

            // Passing true here, where speech passes false, asks for a different form of the
            // direction for display.
            String eventDirection = eventReport.getEventDirection(true);
            // The space is only added when there is a direction, so an empty direction leaves no
            // stray space before " - ".
            if (eventDirection.length() != 0) {
                eventDirection = " " + eventDirection;
            }
            String distanceAndDirection = getStringForEventMapFeatureDistanceAndDirection(context, eventMapFeature);

            displayText = eventReport.getRouteDesignator() +
                    eventDirection +
                    " - " +
                    distanceAndDirection +
                    "\n\n" +
                    externalTellMeText;
        } else {
            // Display uses a blank line between location and text where speech uses a single
            // newline.
            String locationString = (eventReport.getLocationDescription() != null ? eventReport.getLocationDescription(): "") + "\n\n";
            displayText = locationString + (eventReport.getTellMeText() != null ? eventReport.getTellMeText() : "");
        }
        return displayText;
    }

    /**
     * Format a string with the localized distance and direction strings. Examples of these strings are;
     *     "1 mile west." or "3.5 miles east-south-east".
     *
     * @param context          The acitivity context for string lookup tables, db etc.
     * @param eventMapFeature  The event map feature to get information from
     * @return  The distance, rounded to the nearest half mile, and the direction of the event from the user
     */
    private static String getStringForEventMapFeatureDistanceAndDirection(Context context, EventMapFeature eventMapFeature) {

        // The multiplier comes from a string resource and is parsed as a double, so a non-numeric
        // value throws NumberFormatException.
        double multiplier = Double.valueOf(context.getString(R.string.tellme_distance_multiplier_dbl));
        // Doubling, rounding to a whole number, then halving rounds to the nearest half mile: 2.3
        // miles gives round(4.6) = 5, and 5 / 2 = 2.5.
        double distanceInMilesRoundedToNearestHalf = Math.round(
                GeoUtils.getMilesFromMeters(eventMapFeature.getDistanceFromUserLocation() * multiplier) * 2) // Deliberately trick the Math.round function which
                                                                                                            // rounds to whole numbers
                / 2d;   // back to a half

        String directionString = getDirectionAsStringFromDegrees(context, eventMapFeature.getDirectionFromUserLocation());
        // Exactly one mile uses its own format so the wording can be singular.
        if (distanceInMilesRoundedToNearestHalf == 1.0) {
            return String.format(context.getString(R.string.tellme_distance_fmt_exact_one_mile), directionString);
        }

        // Trim 1.0 to be 1.
        return String.format(context.getString(R.string.tellme_distance_fmt_exact_other), distanceInMilesRoundedToNearestHalf, directionString)
                .replaceAll("(\\d)\\.0(\\s)", "$1$2");
    }

    /**
     * Get "north" for 0.0, "north north east" for 22.5, etc. as localized strings
     *
     * @param context  The acitivity context for string lookup tables, db etc
     * @param degrees  The degrees value [0,360]
     * @return The string matching the input degree value, north if no other compass point matches
     */
    private static String getDirectionAsStringFromDegrees(Context context, double degrees) {

        int directionStringResourceId;

        // North wraps around zero, covering below 11.25 and above 348.75; each other point covers
        // a 22.5 degree band centred on its bearing.
        if (degrees < 11.25d || degrees > 348.75d) {
            directionStringResourceId = R.string.compass_n;
        } else if (degrees < 33.75d) {
            directionStringResourceId = R.string.compass_nne;
        } else if (degrees < 56.25d) {
            directionStringResourceId = R.string.compass_ne;
        } else if (degrees < 78.75d) {
            directionStringResourceId = R.string.compass_ene;
        } else if (degrees < 101.25d) {
            directionStringResourceId = R.string.compass_e;
        } else if (degrees < 123.75d) {
            directionStringResourceId = R.string.compass_ese;
        } else if (degrees < 146.25d) {
            directionStringResourceId = R.string.compass_se;
        } else if (degrees < 168.75d) {
            directionStringResourceId = R.string.compass_sse;
        } else if (degrees < 191.25d) {
            directionStringResourceId = R.string.compass_s;
        } else if (degrees < 213.75d) {
            directionStringResourceId = R.string.compass_ssw;
        } else if (degrees < 236.25d) {
            directionStringResourceId = R.string.compass_sw;
        } else if (degrees < 258.75d) {
            directionStringResourceId = R.string.compass_wsw;
        } else if (degrees < 281.25d) {
            directionStringResourceId = R.string.compass_w;
        } else if (degrees < 303.75d) {
            directionStringResourceId = R.string.compass_wnw;
        } else if (degrees < 326.25d) {
            directionStringResourceId = R.string.compass_nw;
        } else if (degrees < 348.75d) {
            directionStringResourceId = R.string.compass_nnw;
        } else {
            // Only reached for exactly 348.75, which then falls to north; values outside 0 to 360
            // are not normalised, so negatives read as north.
            directionStringResourceId = R.string.compass_n;
        }
        return context.getString(directionStringResourceId);
    }

    /**
     * Run the replace settings on a string. Use this when text will be spoken with TTS.
     *
     * @param context  The activity context for string lookup tables, db etc.
     * @param text     The text to escape for TTS
     * @return the escaped text for TTS
     */
    public static String getEscapedStringForSpeech(Context context, String text) {
        return SpeechRegexes.getInstance(context).escape(text);
    }

}
