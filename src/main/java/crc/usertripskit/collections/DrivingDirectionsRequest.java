package crc.usertripskit.collections;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.models.json.GoogleUserTrip;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A driving route between two points from the Directions service. Listeners get the
 * GoogleUserTrip, whose getDistanceMeters() is -1 when there is no route.
 */
public class DrivingDirectionsRequest extends Fetchable {

    private final String m_googleApiKey;
    private String m_googleChannelId;
    private LatLng m_origin;
    private LatLng m_destination;

    public DrivingDirectionsRequest(String googleApiKey) {
        m_googleApiKey = googleApiKey;
    }

    public void setOriginLatLng(LatLng origin) {
        m_origin = origin;
    }

    public void setDestinationLocation(LatLng destination) {
        m_destination = destination;
    }

    public void setGoogleChannelId(String googleChannelId) {
        m_googleChannelId = googleChannelId;
    }

    /**
     * The Directions URL of a route from the first point through the others, in order, to the
     * last, by the Google travel mode; the departure time and the channel may be null.
     */
    public static String url(Context context, List<LatLng> points, String travelMode, Date departureTime,
                             String googleApiKey, String googleChannelId) {
        // Needs at least one point. The first point is the origin and the last the destination, so
        // one point routes to itself and an empty list throws. The mode is lowercased with
        // Locale.US so the device locale cannot change its letters.
        Uri.Builder uri = Uri.parse(context.getString(R.string.google_api_base) + "/directions/json").buildUpon()
                .appendQueryParameter("origin", UserTripViewHelper.latLngParameter(points.get(0)))
                .appendQueryParameter("destination", UserTripViewHelper.latLngParameter(points.get(points.size() - 1)))
                .appendQueryParameter("mode", travelMode.toLowerCase(Locale.US))
                .appendQueryParameter("key", googleApiKey);
        if (points.size() > 2) {
            StringBuilder via = new StringBuilder();
            // Points between the two ends go in order, joined by "|"; four points give two via
            // points.
            for (LatLng point : points.subList(1, points.size() - 1)) {
                via.append(via.length() > 0 ? "|" : "").append(UserTripViewHelper.latLngParameter(point));
            }
            uri.appendQueryParameter("waypoints", via.toString());
        }
        if (departureTime != null) {
            // Seconds since the epoch, truncated: 1,500 ms gives 1.
            uri.appendQueryParameter("departure_time", String.valueOf(departureTime.getTime() / 1000));
        }
        if (googleChannelId != null) {
            uri.appendQueryParameter("channel", googleChannelId);
        }
        return uri.build().toString();
    }

    @Override
    public String getURL(Context context) {
        // Always driving between two points, with no via points and no departure time.
        return url(context, Arrays.asList(m_origin, m_destination), "driving", null, m_googleApiKey, m_googleChannelId);
    }

    /**
     * @throws IllegalStateException when the origin or the destination is not set
     */
    @Override
    public void fetch(Context context) {
        fetch(context, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> params) {
        // Checked before any request is made.
        if (m_origin == null || m_destination == null) {
            throw new IllegalStateException("A driving route needs an origin and a destination");
        }
        fetch(context, GoogleUserTrip.class, params, null);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper response) {
        return response.getFirstInstance();
    }
}
