/*
 * Holds the status string and prediction list of a place prediction response and parcels them
 * through one Bundle. The list entry writes each GooglePlacePredictionResult with its own
 * writeToParcel and reads it back with its CREATOR.
 */
package crc.carsapp.models.googlePlaces.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.carsapp.models.googlePlaces.GooglePlacePredictionResult;

import java.util.ArrayList;

/**
 * POJO for the Google Places prediction API result
 */
public class GooglePlacePredictionResultCollection implements Parcelable {

  private static final String GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_PREDICTIONS_KEY = "predictions";
  private static final String GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_STATUS_KEY = "status";

  /**
   * With the default constructor the list starts null while the status starts as "", so callers
   * must check the list for null before iterating.
   */
  private ArrayList<GooglePlacePredictionResult> m_predictions;
  private String m_status;

  public GooglePlacePredictionResultCollection() {
    m_status = "";
  }

  private GooglePlacePredictionResultCollection(Parcel in) {
    Bundle bundle = in.readBundle(GooglePlacePredictionResultCollection.class.getClassLoader());

    // A missing or null status comes back as "".
    m_status = bundle.getString(GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_STATUS_KEY, "");

    // Returns null when the key is missing or the list was written as null; the class loader
    // passed to readBundle is what lets the elements be rebuilt.
    m_predictions = bundle.getParcelableArrayList(GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_PREDICTIONS_KEY);
  }

  public String getStatus() {
    return m_status;
  }

  public void setStatus(String val) {
    m_status = val;
  }

  public ArrayList<GooglePlacePredictionResult> getPredictions() {
    return m_predictions;
  }

  /**
   * Stores the caller's list itself, and getPredictions returns that same list, so changes on
   * either side are shared.
   */
  public void setPredictions(ArrayList<GooglePlacePredictionResult> val) {
    m_predictions = val;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Bundle bundle = new Bundle(2);

    bundle.putString(GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_STATUS_KEY, m_status);
    // A null list is stored as null and comes back as null.
    bundle.putParcelableArrayList(GOOGLE_PLACE_PREDICTION_RESULT_COLLECTION_PREDICTIONS_KEY, m_predictions);

    out.writeBundle(bundle);
  }

  public static final Creator<GooglePlacePredictionResultCollection> CREATOR = new Creator<GooglePlacePredictionResultCollection>() {
    @Override
    public GooglePlacePredictionResultCollection createFromParcel(Parcel parcel) {
      return new GooglePlacePredictionResultCollection(parcel);
    }

    @Override
    public GooglePlacePredictionResultCollection[] newArray(int i) {
      return new GooglePlacePredictionResultCollection[i];
    }
  };
}
