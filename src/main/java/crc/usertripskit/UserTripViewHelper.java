package crc.usertripskit;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.Waypoint;

import org.apache.commons.lang3.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Times of day, trip names, waypoint letters and reverse geocoding for the trip screens.
 */
public class UserTripViewHelper {

    private static final String LOG_TAG = "UserTripViewHelper";
    /**
     * A single background thread, so geocoding requests run one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService GEOCODER = Executors.newSingleThreadExecutor();

    /**
     * Local time of day in seconds with milliseconds dropped: 7:30:15 gives 27015.
     */
    public static long secondsSinceMidnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600L + calendar.get(Calendar.MINUTE) * 60L + calendar.get(Calendar.SECOND);
    }

    /**
     * Seconds are added to today's local midnight rather than set as fields, so values of a day or
     * more roll into later days: 90000 gives tomorrow at 01:00.
     */
    public static Date todayAtTimeOfDay(long secondsSinceMidnight) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.SECOND, (int) secondsSinceMidnight);
        return calendar.getTime();
    }

    /**
     * A time of day given in milliseconds since midnight, e.g. "7:30 AM".
     */
    public static String convertTimeToString(long millisSinceMidnight) {
        // Milliseconds become seconds: 27000000 gives "7:30 AM". The pattern is always 12-hour,
        // whatever the device's setting.
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(todayAtTimeOfDay(millisSinceMidnight / 1000));
    }

    /**
     * "A" for the first waypoint, "B" for the second, and so on.
     */
    public static String letterForWaypoint(int index) {
        // Index 0 gives A and 25 gives Z; from 26 on, the one-based number is used, so 26 gives
        // "27".
        return (index < 26) ? String.valueOf((char) ('A' + index)) : String.valueOf(index + 1);
    }

    /**
     * The trip's own name; else "first to last" of the waypoints (the given ones, or the trip's);
     * else the single waypoint's name; else the name of a new trip.
     */
    public static String determineTripName(UserTrip userTrip, ArrayList<Waypoint> waypoints, boolean scrubTrailingColon, Context context) {
        String name;
        // Waypoints passed in take the place of the trip's own.
        ArrayList<Waypoint> points = (waypoints != null) ? waypoints : userTrip.waypointsForUserTrip();
        // A name of only spaces counts as none.
        if (!StringUtils.isBlank(userTrip.getName())) {
            name = userTrip.getName();
        } else if (points.size() > 1) {
            name = context.getString(R.string.your511_trip_name_format, points.get(0).getDisplayName(),
                    points.get(points.size() - 1).getDisplayName());
        } else if (points.size() == 1) {
            name = points.get(0).getDisplayName();
        } else {
            name = context.getString(R.string.your511_new_trip_name);
        }
        // Trimmed first, with null becoming "", so a colon followed by spaces is still removed
        // below.
        name = StringUtils.trimToEmpty(name);
        if (scrubTrailingColon) {
            // Only one trailing colon is removed.
            name = StringUtils.removeEnd(name, ":");
        }
        return name;
    }

    /**
     * A position as the Google web services take it, "latitude,longitude" to six places.
     */
    public static String latLngParameter(LatLng coordinate) {
        // Locale.US keeps the decimal point a dot; with a comma decimal the pair could not be
        // split.
        return String.format(Locale.US, "%.6f,%.6f", coordinate.latitude, coordinate.longitude);
    }

    /**
     * The address at a point, from the reverse-geocoding service, as a waypoint there; null when
     * nothing is found. Waits for the answer (the request itself runs off the calling thread).
     */
    public static Waypoint waypointFromCoordinate(final LatLng coordinate, Context context) {
        final String url = Uri.parse(context.getString(R.string.google_api_base) + "/geocode/json").buildUpon()
                .appendQueryParameter("latlng", latLngParameter(coordinate))
                .appendQueryParameter("key", context.getString(R.string.google_maps_places_api_key))
                .build().toString();
        try {
            // The request runs on GEOCODER's thread while this thread blocks for up to 30 seconds.
            Future<ApiResponseWrapper<JsonNode>> future = GEOCODER.submit(() -> NetworkingHelper.jsonGETRequest(url, JsonNode.class));
            // A timeout throws into the catch and the submitted request is not cancelled, so later
            // requests queue behind it.
            JsonNode answer = future.get(30, TimeUnit.SECONDS).getFirstInstance();
            JsonNode results = (answer != null) ? answer.get("results") : null;
            // Only the first result is used, and it must have a non-null formatted_address.
            if (results == null || results.size() == 0 || !results.get(0).hasNonNull("formatted_address")) {
                return null;
            }
            Waypoint waypoint = new Waypoint();
            waypoint.setAddress(results.get(0).get("formatted_address").asText());
            // The address doubles as the display name, which determineTripName uses for trip
            // names.
            waypoint.setDisplayName(waypoint.getAddress());
            waypoint.setCoordinate(coordinate);
            waypoint.setMajor(true);
            return waypoint;
        } catch (Exception e) {
            CrcLogger.LOG_ERROR(LOG_TAG, "Reverse geocoding failed: " + e);
            return null;
        }
    }
}
