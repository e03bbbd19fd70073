/*
 * Holds the geometry part of a place details result, a viewport and a point location, and parcels
 * both as nested Parcelables in one Bundle. GooglePlaceDetails.processJSONResponse reads both and
 * treats null as absent.
 */
package crc.carsapp.models.googlePlaces.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import crc.usertripskit.models.json.GoogleLocation;

public class GoogleGeometry implements Parcelable {

  private static final String GOOGLE_GEOMETRY_VIEWPORT_KEY = "viewport";
  private static final String GOOGLE_GEOMETRY_LOCATION_KEY = "location";

  /**
   * Both start null and stay null when unset, which is why the null checks in GooglePlaceDetails
   * are needed.
   */
  private GoogleViewport m_viewport;
  private GoogleLocation m_location;

  public GoogleGeometry() {
  }

  public GoogleViewport getViewport() {
    return m_viewport;
  }

  public void setViewport(GoogleViewport val) {
    m_viewport = val;
  }

  public GoogleLocation getLocation() {
    return m_location;
  }

  public void setLocation(GoogleLocation m_location) {
    this.m_location = m_location;
  }

  private GoogleGeometry(Parcel in) {
    // The class loader lets the Bundle rebuild the nested GoogleViewport and GoogleLocation
    // objects; a missing key yields null.
    Bundle bundle = in.readBundle(GoogleGeometry.class.getClassLoader());
    m_viewport = bundle.getParcelable(GOOGLE_GEOMETRY_VIEWPORT_KEY);
    m_location = bundle.getParcelable(GOOGLE_GEOMETRY_LOCATION_KEY);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    Bundle bundle = new Bundle(2);

    bundle.putParcelable(GOOGLE_GEOMETRY_VIEWPORT_KEY, m_viewport);
    bundle.putParcelable(GOOGLE_GEOMETRY_LOCATION_KEY, m_location);

    out.writeBundle(bundle);
  }

  public static final Creator<GoogleGeometry> CREATOR = new Creator<GoogleGeometry>() {
    @Override
    public GoogleGeometry createFromParcel(Parcel parcel) {
      return new GoogleGeometry(parcel);
    }

    @Override
    public GoogleGeometry[] newArray(int i) {
      return new GoogleGeometry[i];
    }
  };
}
