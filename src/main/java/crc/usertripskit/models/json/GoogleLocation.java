/*
 * Holds one latitude/longitude pair in the shape Google's web services give it. Jackson fills it
 * through the public setters, asLatLng turns it into the Maps type, and the parcel carries only
 * the two doubles, latitude first, read back in the same order.
 */
package crc.usertripskit.models.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.android.gms.maps.model.LatLng;

/**
 * A Google web-service location object, {"lat": .., "lng": ..}, as found in place details
 * geometry, viewports and directions responses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoogleLocation implements Parcelable {

    /**
     * These are primitive doubles, so a key missing from the JSON leaves 0 rather than null.
     */
    private double m_lat;
    private double m_lng;

    public GoogleLocation() {
    }

    public GoogleLocation(double lat, double lng) {
        m_lat = lat;
        m_lng = lng;
    }

    /**
     * Reads in the same order writeToParcel writes: latitude, then longitude.
     */
    private GoogleLocation(Parcel in) {
        m_lat = in.readDouble();
        m_lng = in.readDouble();
    }

    public double getLat() {
        return m_lat;
    }

    public void setLat(double lat) {
        m_lat = lat;
    }

    public double getLng() {
        return m_lng;
    }

    public void setLng(double lng) {
        m_lng = lng;
    }

    @JsonIgnore
    public LatLng asLatLng() {
        return new LatLng(m_lat, m_lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(m_lat);
        out.writeDouble(m_lng);
    }

    public static final Parcelable.Creator<GoogleLocation> CREATOR = new Parcelable.Creator<GoogleLocation>() {
        public GoogleLocation createFromParcel(Parcel in) {
            return new GoogleLocation(in);
        }

        public GoogleLocation[] newArray(int size) {
            return new GoogleLocation[size];
        }
    };
}
