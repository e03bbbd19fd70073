package crc.carsapp.collections;

import android.content.Context;
import android.location.Location;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CollectionUpdateData;
import crc.apikit.CrcLogger;
import crc.apikit.ModelCollection;
import crc.carsapp.R;
import crc.carsapp.models.googlePlaces.GooglePlacePredictionResult;
import crc.carsapp.models.googlePlaces.json.GooglePlacePredictionResultCollection;
import crc.carsapp.util.SessionTokenManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class provides the location search results returned by the Google Places API where the user wants to go.
 * The search results are location predictions for where the user might want to go, given the text the user has
 * entered so far. The Google Places API is given the default bounds defined in the string resources.
 * The Google Places API will see these bounds and do a best effort to provide predictions only within those bounds,
 * but it doesn't restrict the results only to those bounds.
 */
public class GooglePlacesSearchResultsCollection extends ModelCollection<GooglePlacePredictionResult>
{
    /**
     * Tag passed to CrcLogger so errors from this collection can be told apart in the log.
     */
    private static final String LOG_TAG = "GooglePlacesSearchResultsCollection";
    private static final String GOOGLE_AUTOCOMPLETE_URL = "/place/autocomplete/json";

    @Override
    public void fetch(Context context) {
        fetch(context, GooglePlacePredictionResultCollection.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> requestParams)
    {
        fetch(context, GooglePlacePredictionResultCollection.class, requestParams, null);
    }

    /**
     * Fetches predictions, building the request params from the user's text input
     * @param input Text input by the user
     */
    public void fetch(Context context, String input)
    {
        // Get the key from strings.xml
        String key = context.getString(R.string.google_maps_places_api_key);

        // Get the default bounds
        double lat1 = Double.parseDouble(context.getString(R.string.default_bounds_min_lat));
        // The four bounds are read as strings and parsed, so a resource that is not a valid number
        // throws NumberFormatException here.
        double lng1 = Double.parseDouble(context.getString(R.string.default_bounds_min_lon));
        double lat2 = Double.parseDouble(context.getString(R.string.default_bounds_max_lat));
        double lng2 = Double.parseDouble(context.getString(R.string.default_bounds_max_lon));

        // Calculate the radius in meters
        float[] results = new float[1];
        // results[0] receives the distance in meters along the bounds diagonal, from the min
        // corner to the max corner.
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);

        // Create the params
        HashMap<String, String> params = new HashMap<String, String>(8);
        // Each fetch sends the current text plus the same fixed bounds, so only "input" and the
        // session token vary between calls.
        params.put("input", input);
        params.put("key", key);
        params.put("sensor", "false");
        // Locale.US keeps the decimal separator a dot, so devices set to a comma locale still
        // build a valid "lat,lng" value.
        params.put("location", String.format(Locale.US, "%.6f,%.6f", (lat1 + lat2) / 2, (lng1 + lng2) / 2)); // The center of the bounds
        // Half the diagonal is used as the radius, so a circle around the center reaches the
        // corners; for example a 40000 m diagonal gives "20000".
        params.put("radius", String.format(Locale.US, "%.0f", results[0] / 2)); // The radius of the bounds
        params.put("components", "country:us");
        // The shared session token groups the keystrokes of one search into one session, so every
        // call must reuse the same manager.
        params.put("sessiontoken", SessionTokenManager.getSharedInstance().getToken());
        params.put("channel", context.getString(R.string.google_channel_id));

        // Hands off to the map overload, which parses the reply as a
        // GooglePlacePredictionResultCollection.
        fetch(context, params);
    }

    @Override
    public CollectionUpdateData<GooglePlacePredictionResult> processJSONResponse(ApiResponseWrapper response)
    {
        CollectionUpdateData<GooglePlacePredictionResult> updateData = null;

        // If the response wrapper was successful and contains the correct type, then fill our models array with the objects from the server
        boolean requestSuccess = response.wasRequestSuccessful();
        // Every failure path only logs and leaves m_models unchanged, so the previous predictions
        // stay visible.
        if (requestSuccess)
        {
            // Get the response object
            Object responseObject = response.getFirstInstance();

            // Make sure the response object is of the right type
            if (responseObject != null && responseObject instanceof GooglePlacePredictionResultCollection)
            {
                GooglePlacePredictionResultCollection results = (GooglePlacePredictionResultCollection) responseObject;

                // Make sure the results were returned successfully
                if ("OK".equals(results.getStatus()))
                {
                    // Get the list of results from the collection
                    ArrayList<GooglePlacePredictionResult> predictions = results.getPredictions();

                    // Keep them as the official model list
                    if (predictions != null)
                    {
                        // A null predictions list keeps the old models rather than clearing them.
                        m_models = predictions;
                    }
                }
                else if ("ZERO_RESULTS".equals(results.getStatus()))
                {
                    // No predictions match the new text, so the old list is cleared.
                    m_models = new ArrayList<GooglePlacePredictionResult>();
                }
                else
                {
                    // Any other status is logged and the old list is kept.
                    CrcLogger.LOG_ERROR(LOG_TAG, "Google prediction results status is " + results.getStatus());
                }
            }
            else
            {
                CrcLogger.LOG_ERROR(LOG_TAG, "Invalid response type from server. Cannot process prediction results");
            }
        }
        else
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Request was not successful for prediction results. Reason is " + response.getErrorMessage());
        }

        // This is always null, even after m_models is replaced, so no update data reaches the
        // caller.
        return updateData;
    }

    @Override
    public String getURL(Context context) {
        return context.getString(R.string.google_api_base) + GOOGLE_AUTOCOMPLETE_URL;
    }
}
