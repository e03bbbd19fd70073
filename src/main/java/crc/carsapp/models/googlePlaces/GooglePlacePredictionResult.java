/*
 * Holds one place prediction, a description and its place id, read from JSON and parceled through
 * a two-entry Bundle.
 */
package crc.carsapp.models.googlePlaces;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GooglePlacePredictionResult implements Parcelable {

  private static final String GOOGLE_PLACE_PREDICTION_RESULT_DESCRIPTION_KEY = "description";
  /**
   * Used both as the Bundle key and as the JSON property name on getPlaceId, so changing it
   * changes both.
   */
  private static final String GOOGLE_PLACE_PREDICTION_RESULT_PLACE_ID_KEY = "place_id";

  private String m_description = "";
  private String m_reference = "";

  public GooglePlacePredictionResult() {
  }

  /**
   * A missing or null value in the Bundle comes back as "", so both fields are non-null after
   * unparceling.
   */
  private GooglePlacePredictionResult(Parcel in) {
    Bundle bundle = in.readBundle(GooglePlacePredictionResult.class.getClassLoader());

    m_description = bundle.getString(GOOGLE_PLACE_PREDICTION_RESULT_DESCRIPTION_KEY, "");
    m_reference = bundle.getString(GOOGLE_PLACE_PREDICTION_RESULT_PLACE_ID_KEY, "");
  }

  public String getDescription() {
    return m_description;
  }

  public void setDescription(String val) {
    m_description = val;
  }

  /**
   * Binds the JSON "place_id" property to m_reference, which holds the place id despite its name.
   */
  @JsonProperty(GOOGLE_PLACE_PREDICTION_RESULT_PLACE_ID_KEY)
  public String getPlaceId() {
    return m_reference;
  }

  public void setPlaceId(String reference) {
    m_reference = reference;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Bundle bundle = new Bundle(2);

    bundle.putString(GOOGLE_PLACE_PREDICTION_RESULT_DESCRIPTION_KEY, m_description);
    bundle.putString(GOOGLE_PLACE_PREDICTION_RESULT_PLACE_ID_KEY, m_reference);

    out.writeBundle(bundle);
  }

  public static final Creator<GooglePlacePredictionResult> CREATOR = new Creator<GooglePlacePredictionResult>() {
    @Override
    public GooglePlacePredictionResult createFromParcel(Parcel parcel) {
      return new GooglePlacePredictionResult(parcel);
    }

    @Override
    public GooglePlacePredictionResult[] newArray(int i) {
      return new GooglePlacePredictionResult[i];
    }
  };
}
