/*
 * Holds one stop of a trip and carries it two ways. Jackson reads and writes the fields directly
 * under their JSON names, with getters and setters hidden from it; the Parcel constructor and
 * writeToParcel carry the same data between Android components. The coordinate is kept as two
 * nullable Double fields, and getCoordinate and setCoordinate join them into one LatLng. The
 * parcel layout is: display name, address, a 1/0 flag, the two doubles only when the flag is 1,
 * then the major flag. The reader and the writer must keep that order.
 */
package crc.usertripskit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;

/**
 * One stop of a trip: a name to show, an address and a coordinate. A major waypoint is a place
 * the user picked; the others only shape the route.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Waypoint implements Parcelable {

    @JsonProperty("displayName")
    private String m_displayName = "";
    @JsonProperty("address")
    private String m_address = "";
    @JsonProperty("latitude")
    private Double m_latitude;
    @JsonProperty("longitude")
    private Double m_longitude;
    @JsonProperty("major")
    private boolean m_major;

    public Waypoint() {
    }

    private Waypoint(Parcel in) {
        m_displayName = in.readString();
        m_address = in.readString();
        // The flag guards the doubles. With 0, no coordinate was written, so both fields stay null
        // and the next int read is the major flag.
        if (in.readInt() == 1) {
            m_latitude = in.readDouble();
            m_longitude = in.readDouble();
        }
        m_major = in.readInt() == 1;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public void setDisplayName(String displayName) {
        m_displayName = displayName;
    }

    public String getAddress() {
        return m_address;
    }

    public void setAddress(String address) {
        m_address = address;
    }

    /**
     * Null until a place or map point has been chosen.
     */
    @JsonIgnore
    public LatLng getCoordinate() {
        // Both parts are needed. If either one is null, the waypoint has no coordinate.
        return (m_latitude == null || m_longitude == null) ? null : new LatLng(m_latitude, m_longitude);
    }

    @JsonIgnore
    public void setCoordinate(LatLng coordinate) {
        // A null LatLng clears both parts together, so this setter never leaves the pair half set.
        m_latitude = (coordinate == null) ? null : coordinate.latitude;
        m_longitude = (coordinate == null) ? null : coordinate.longitude;
    }

    public void setMajor(boolean major) {
        m_major = major;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(m_displayName);
        out.writeString(m_address);
        // readDouble cannot give null, so the flag tells the reader whether the pair follows. For
        // example, latitude 37.7 with longitude null writes 0, and the waypoint comes back with
        // both parts null.
        boolean hasCoordinate = getCoordinate() != null;
        out.writeInt(hasCoordinate ? 1 : 0);
        if (hasCoordinate) {
            out.writeDouble(m_latitude);
            out.writeDouble(m_longitude);
        }
        out.writeInt(m_major ? 1 : 0);
    }

    public static final Parcelable.Creator<Waypoint> CREATOR = new Parcelable.Creator<Waypoint>() {
        public Waypoint createFromParcel(Parcel in) {
            return new Waypoint(in);
        }

        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    };
}
