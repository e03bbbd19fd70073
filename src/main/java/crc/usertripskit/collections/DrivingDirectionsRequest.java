package crc.usertripskit.collections;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.usertripskit.models.json.GoogleUserTrip;

import java.util.HashMap;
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

    @Override
    public String getURL(Context context) {
        return context.getString(R.string.google_api_base) + "/directions/json";
    }

    /**
     * @throws IllegalStateException when the origin or the destination is not set
     */
    @Override
    public void fetch(Context context) {
        fetch(context, new HashMap<String, String>());
    }

    @Override
    public void fetch(Context context, Map<String, String> params) {
        if (m_origin == null || m_destination == null) {
            throw new IllegalStateException("A driving route needs an origin and a destination");
        }
        HashMap<String, String> query = new HashMap<>(params);
        query.put("origin", String.format(Locale.US, "%.6f,%.6f", m_origin.latitude, m_origin.longitude));
        query.put("destination", String.format(Locale.US, "%.6f,%.6f", m_destination.latitude, m_destination.longitude));
        query.put("mode", "driving");
        query.put("key", m_googleApiKey);
        if (m_googleChannelId != null) {
            query.put("channel", m_googleChannelId);
        }
        fetch(context, GoogleUserTrip.class, query, null);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper response) {
        return response.getFirstInstance();
    }
}
