/*
 * Holds a detour's path as a list of map coordinates plus a one-way flag. It converts the path to
 * and from a TGLineString for its geometry property and passes through Parcels as a two-entry
 * Bundle.
 */
package crc.eventreportskit.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;

import crc.apikit.json.TGLineString;

import java.util.ArrayList;

public class DetourInfo implements Parcelable {
    private static final String DETOUR_INFO_GEOMETRY_KEY = "geometry";
    private static final String DETOUR_INFO_IS_ONE_WAY_KEY = "isOneWay";

    private ArrayList<LatLng> m_coordinates = new ArrayList<>();

    private boolean m_isOneWay;

    public DetourInfo() {
        // Only this constructor defaults the flag to true.
        m_isOneWay = true;
    }

    private DetourInfo(Parcel source) {
        Bundle bundle = source.readBundle(DetourInfo.class.getClassLoader());

        // Reads back the two keys that writeToParcel writes. A missing one-way key reads as false,
        // not as the constructor's true default.
        m_coordinates = bundle.getParcelableArrayList(DETOUR_INFO_GEOMETRY_KEY);
        m_isOneWay = bundle.getBoolean(DETOUR_INFO_IS_ONE_WAY_KEY);
    }

    public void setIsOneWay(boolean isOneWay) {
        m_isOneWay = isOneWay;
    }

    public boolean getIsOneWay() {
        return m_isOneWay;
    }

    public TGLineString getGeometry() {
        // Builds a new TGLineString from the coordinates on every call.
        return new TGLineString(m_coordinates);
    }

    public void setGeometry(TGLineString geometry) {
        m_coordinates = geometry.asLatLngArray();
    }

    /**
     * Excluded from Jackson serialization, so the path appears only through the geometry property.
     * The returned list is the field itself, so changing it changes the detour.
     */
    @JsonIgnore
    public ArrayList<LatLng> getCoordinates() {
        return m_coordinates;
    }

    /*
     * Parcelable stuff.
     */

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle(2);

        bundle.putParcelableArrayList(DETOUR_INFO_GEOMETRY_KEY, m_coordinates);
        bundle.putBoolean(DETOUR_INFO_IS_ONE_WAY_KEY, m_isOneWay);

        parcel.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DetourInfo> CREATOR = new Parcelable.Creator<DetourInfo>() {
        @Override
        public DetourInfo createFromParcel(Parcel parcel) {
            return new DetourInfo(parcel);
        }

        @Override
        public DetourInfo[] newArray(int i) {
            return new DetourInfo[i];
        }
    };
    /* End Parcelable stuff. */
}
