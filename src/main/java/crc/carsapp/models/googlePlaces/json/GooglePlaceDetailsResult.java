/*
 * Wraps the geometry of a place details result and parcels it as a single-entry Bundle.
 */
package crc.carsapp.models.googlePlaces.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * POJO for the Google Places details API result entry
 */
public class GooglePlaceDetailsResult implements Parcelable {

  private static final String GOOGLE_PLACE_RESULT_GEOMETRY_KEY = "geometry";

  /**
   * Starts as an empty GoogleGeometry, so getGeometry on a fresh instance returns an object rather
   * than null.
   */
  private GoogleGeometry m_geometry = new GoogleGeometry();

  public GooglePlaceDetailsResult() {
  }

  public GoogleGeometry getGeometry() {
    return m_geometry;
  }

  public void setGeometry(GoogleGeometry val) {
    m_geometry = val;
  }

  private GooglePlaceDetailsResult(Parcel in) {
    Bundle bundle = in.readBundle(GooglePlaceDetailsResult.class.getClassLoader());
    // Unlike the default constructor, this yields null when the geometry written out was null.
    m_geometry = bundle.getParcelable(GOOGLE_PLACE_RESULT_GEOMETRY_KEY);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Bundle bundle = new Bundle(1);
    bundle.putParcelable(GOOGLE_PLACE_RESULT_GEOMETRY_KEY, m_geometry);

    out.writeBundle(bundle);
  }

  public static final Creator<GooglePlaceDetailsResult> CREATOR = new Creator<GooglePlaceDetailsResult>() {
    @Override
    public GooglePlaceDetailsResult createFromParcel(Parcel parcel) {
      return new GooglePlaceDetailsResult(parcel);
    }

    @Override
    public GooglePlaceDetailsResult[] newArray(int i) {
      return new GooglePlaceDetailsResult[i];
    }
  };
}
