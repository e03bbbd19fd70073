/*
 * Holds the southwest and northeast corners of a place viewport as GoogleLocation values, which
 * GooglePlaceDetails converts into a LatLngBounds. Both corners are parceled as nested Parcelables
 * in one Bundle.
 */
package crc.carsapp.models.googlePlaces.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.usertripskit.models.json.GoogleLocation;

public class GoogleViewport implements Parcelable {

  private static final String GOOGLE_VIEWPORT_SOUTHWEST_KEY = "southwest";
  private static final String GOOGLE_VIEWPORT_NORTHEAST_KEY = "northeast";

  /**
   * Both corners start as empty GoogleLocation objects, so getSouthwest().asLatLng() works on a
   * fresh instance without a null check.
   */
  private GoogleLocation m_southwest = new GoogleLocation();
  private GoogleLocation m_northeast = new GoogleLocation();

  public GoogleViewport() {
  }

  private GoogleViewport(Parcel in) {
    Bundle bundle = in.readBundle(GoogleViewport.class.getClassLoader());
    // After unparceling, a corner is null if it was null when written or its key is missing,
    // unlike the defaults from the no-argument constructor.
    m_southwest = bundle.getParcelable(GOOGLE_VIEWPORT_SOUTHWEST_KEY);
    m_northeast = bundle.getParcelable(GOOGLE_VIEWPORT_NORTHEAST_KEY);
  }

  public GoogleLocation getSouthwest() {
    return m_southwest;
  }

  public void setSouthwest(GoogleLocation m_southwest) {
    this.m_southwest = m_southwest;
  }

  public GoogleLocation getNortheast() {
    return m_northeast;
  }

  public void setNortheast(GoogleLocation m_northeast) {
    this.m_northeast = m_northeast;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Bundle bundle = new Bundle(2);
    bundle.putParcelable(GOOGLE_VIEWPORT_SOUTHWEST_KEY, m_southwest);
    bundle.putParcelable(GOOGLE_VIEWPORT_NORTHEAST_KEY, m_northeast);

    out.writeBundle(bundle);
  }

  public static final Creator<GoogleViewport> CREATOR = new Creator<GoogleViewport>() {
    @Override
    public GoogleViewport createFromParcel(Parcel parcel) {
      return new GoogleViewport(parcel);
    }

    @Override
    public GoogleViewport[] newArray(int size) {
      return new GoogleViewport[size];
    }
  };
}
