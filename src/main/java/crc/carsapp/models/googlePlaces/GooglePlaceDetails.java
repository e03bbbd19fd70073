/*
 * Fetches one Google Place Details record for a place id and keeps its viewport bounds and point
 * location next to the description and place id it was built with. fetch(Context) builds the query
 * parameters and hands them, with this class as the response type, to the inherited Fetchable
 * fetch. processJSONResponse then receives the parsed response object, whose status and result
 * were filled through the setters, and copies geometry from it into this instance. Bounds and
 * location stay null until a response with status "OK" arrives. Parceling keeps description, place
 * id, bounds and location, but not status or result.
 */
package crc.carsapp.models.googlePlaces;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.models.googlePlaces.json.GoogleGeometry;
import crc.carsapp.models.googlePlaces.json.GooglePlaceDetailsResult;
import crc.carsapp.models.googlePlaces.json.GoogleViewport;
import crc.carsapp.util.SessionTokenManager;
import crc.usertripskit.models.json.GoogleLocation;

import java.util.HashMap;
import java.util.Map;

/**
 * An instance of GooglePlaceDetails corresponds to the response from the Google Place Details API.
 */
public class GooglePlaceDetails extends Fetchable implements Parcelable {

  private static final String GOOGLE_PLACE_BOUNDS_KEY = "bounds";
  private static final String GOOGLE_PLACE_LOCATION_KEY = "location";
  private static final String GOOGLE_PLACE_DESCRIPTION_KEY = "description";
  private static final String GOOGLE_PLACE_ID_KEY = "placeId";
  /**
   * Appended to the google_api_base string resource in getURL to form the request URL.
   */
  private static final String GOOGLE_PLACE_DETAILS_URL = "/place/details/json";
  private static final String LOG_TAG = "GooglePlaceDetails";

  /**
   * Status and result default to "" and an empty result, so a fresh instance can be read without
   * null checks until a setter replaces them.
   */
  private String m_status = "";
  private GooglePlaceDetailsResult m_result = new GooglePlaceDetailsResult();
  /**
   * Null until processJSONResponse copies geometry in, or until unparceled from a Bundle that held
   * them.
   */
  private LatLngBounds m_bounds;
  private LatLng m_location;
  private String m_description = "";
  private String m_placeId = "";

  public GooglePlaceDetails() {
  }

  /**
   * Status and result are not restored, so an unparceled instance has status "" and an empty
   * result.
   */
  private GooglePlaceDetails(Parcel in) {
    Bundle bundle = in.readBundle(GooglePlaceDetails.class.getClassLoader());

    m_description = bundle.getString(GOOGLE_PLACE_DESCRIPTION_KEY, "");
    m_placeId = bundle.getString(GOOGLE_PLACE_ID_KEY, "");
    m_bounds = bundle.getParcelable(GOOGLE_PLACE_BOUNDS_KEY);
    m_location = bundle.getParcelable(GOOGLE_PLACE_LOCATION_KEY);
  }

  public GooglePlaceDetails(String placeId, String description) {
    m_description = description;
    m_placeId = placeId;
  }

  public String getStatus() {
    return m_status;
  }

  public void setStatus(String localStatus) {
    m_status = localStatus;
  }

  public GooglePlaceDetailsResult getResult() {
    return m_result;
  }

  public void setResult(GooglePlaceDetailsResult result) {
    m_result = result;
  }

  @JsonIgnore

  public LatLngBounds getBounds() {
    return m_bounds;
  }

  @JsonIgnore

  public LatLng getLocation() {
    return m_location;
  }

  @JsonIgnore

  public String getDescription() {
    return m_description;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Four entries go in, matching the fields the Parcel constructor reads back.
    Bundle bundle = new Bundle(4);

    bundle.putString(GOOGLE_PLACE_DESCRIPTION_KEY, m_description);
    bundle.putString(GOOGLE_PLACE_ID_KEY, m_placeId);
    bundle.putParcelable(GOOGLE_PLACE_BOUNDS_KEY, m_bounds);
    bundle.putParcelable(GOOGLE_PLACE_LOCATION_KEY, m_location);

    out.writeBundle(bundle);
  }

  public static final Creator<GooglePlaceDetails> CREATOR = new Creator<GooglePlaceDetails>() {

    @Override
    public GooglePlaceDetails createFromParcel(Parcel parcel) {
      return new GooglePlaceDetails(parcel);
    }

    @Override
    public GooglePlaceDetails[] newArray(int i) {
      return new GooglePlaceDetails[i];
    }
  };

  @Override
  public String getURL(Context context) {
    return context.getString(R.string.google_api_base) + GOOGLE_PLACE_DETAILS_URL;
  }

  @Override
  public void fetch(Context context) {
    // Four query parameters, matching the map capacity: API key and channel from string resources,
    // this instance's place id, and the token current in the shared SessionTokenManager at call
    // time.
    String apiKey = context.getString(R.string.google_maps_places_api_key);
    Map<String, String> params = new HashMap<>(4);
    params.put("key", apiKey);
    params.put("placeid", m_placeId);
    params.put("sessiontoken", SessionTokenManager.getSharedInstance().getToken());
    params.put("channel", context.getString(R.string.google_channel_id));

    fetch(context, params);
  }

  @Override
  public void fetch(Context context, Map<String, String> params) {
    // Passes this class so the response is parsed into a GooglePlaceDetails, which
    // processJSONResponse expects.
    fetch(context, GooglePlaceDetails.class, params, null);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public Object processJSONResponse(ApiResponseWrapper wrapper) {
    if (wrapper.wasRequestSuccessful()) {
      Object resource = wrapper.getFirstInstance();

      if (resource instanceof GooglePlaceDetails) {
        GooglePlaceDetails placeDetails = (GooglePlaceDetails) resource;
        // A status other than "OK" leaves bounds and location unchanged and logs nothing.
        if ("OK".equals(placeDetails.getStatus())) {
          GoogleGeometry geometry = placeDetails.getResult().getGeometry();
          GoogleViewport viewport = geometry.getViewport();

          // LatLngBounds throws IllegalArgumentException if the southwest latitude is greater than
          // the northeast latitude.
          if (viewport != null) {
            LatLng southwest = viewport.getSouthwest().asLatLng();
            LatLng northeast = viewport.getNortheast().asLatLng();
            m_bounds = new LatLngBounds(southwest, northeast);
          }

          GoogleLocation placeDetailsLocation = geometry.getLocation();
          if (placeDetailsLocation != null) {
            m_location = placeDetailsLocation.asLatLng();
          }
        }
      } else {
        CrcLogger.LOG_ERROR(LOG_TAG, "Response from Google Place Details is not a GooglePlaceDetails instance");
        // Reads "is null" when the response object was null and "is not null" when it was some
        // other type.
        CrcLogger.LOG_ERROR(LOG_TAG, "Response from Google Place Details is " + (resource == null ? "" : "not ") + "null");
      }
    } else {
      CrcLogger.LOG_ERROR(LOG_TAG, "Response from server for Google Place Details failed. Reason is " + wrapper.getErrorMessage());
    }

    return null;
  }
}
