package crc.carsapp.modules.rwis.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;

/**
 * Parcels its fields through one Bundle keyed by the constants below, so field order inside the
 * bundle does not matter, but the read and write keys must stay identical.
 */
public class RwisLocation implements Parcelable
{

    //Static keys used to parse Station locations
    private static final String RWIS_LOCATION_LATITUDE_KEY = "latitude";
    private static final String RWIS_LOCATION_LONGITUDE_KEY = "longitude";
    private static final String RWIS_LOCATION_ROUTE_ID_KEY = "routeId";
    private static final String RWIS_LOCATION_FIPS_KEY = "fips";
    private static final String RWIS_LOCATION_LOCAL_ROAD_KEY = "localRoad";
    private static final String RWIS_LOCATION_CITY_REFERENCE_KEY = "cityReference";
    private static final String RWIS_LOCATION_LINEAR_REFERENCE_KEY = "linearReference";

    //Parcelable creator, great for serializing values
    public static final Parcelable.Creator<RwisLocation> CREATOR = new Parcelable.Creator<RwisLocation>() {
        public RwisLocation createFromParcel(Parcel in) {
            // Delegates to the private Parcel constructor, which expects exactly one Bundle
            // written by writeToParcel.
            return new RwisLocation(in);
        }

        public RwisLocation[] newArray(int size) {
            return new RwisLocation[size];
        }
    };
    //Station location resource files are generic, these identify the routes
    private int m_fips;
    /**
     * Defaults to an empty string so a fresh instance never returns null from getRouteId before a
     * setter runs.
     */
    private String m_routeId = "";
    private boolean m_localRoad;
    //Lat lon are obvious
    private double m_latitude;
    private double m_longitude;
    private double m_linearReference;
    //If the station is on a local road, it might have a city reference.
    private String m_cityReference;

    public RwisLocation() { super(); }

    private RwisLocation(Parcel in) {
        // Reads the single Bundle written by writeToParcel; any extra data written after it there
        // would have to be read after this call.
        Bundle bundle = in.readBundle(RwisLocation.class.getClassLoader());
        //Setting each property
        m_fips = bundle.getInt(RWIS_LOCATION_FIPS_KEY);
        // A missing route id comes back as an empty string, matching the field default.
        m_routeId = bundle.getString(RWIS_LOCATION_ROUTE_ID_KEY, "");
        m_localRoad = bundle.getBoolean(RWIS_LOCATION_LOCAL_ROAD_KEY);
        m_latitude = bundle.getDouble(RWIS_LOCATION_LATITUDE_KEY);
        m_longitude = bundle.getDouble(RWIS_LOCATION_LONGITUDE_KEY);
        // A missing linear reference reads as 0.0, which cannot be told apart from a real zero.
        m_linearReference = bundle.getDouble(RWIS_LOCATION_LINEAR_REFERENCE_KEY, 0.0);
        // Unlike the field default of null, a round-tripped instance with no city reference gets
        // an empty string.
        m_cityReference = bundle.getString(RWIS_LOCATION_CITY_REFERENCE_KEY, "");
    }

    /*Variable getters/setters*/

    public int getFips() {
        return m_fips;
    }

    public void setFips(int fips) {
        this.m_fips = fips;
    }

    public String getRouteId() {
        return m_routeId;
    }

    public void setRouteId(String routeId) {
        this.m_routeId = routeId;
    }

    public boolean getLocalRoad() {
        return m_localRoad;
    }

    public void setLocalRoad(boolean localRoad) {
        this.m_localRoad = localRoad;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public void setLatitude(double latitude) {
        this.m_latitude = latitude;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public void setLongitude(double longitude) {
        this.m_longitude = longitude;
    }

    public double getLinearReference() {
        return m_linearReference;
    }

    public void setLinearReference(double linearReference) {
        this.m_linearReference = linearReference;
    }

    public String getCityReference() {
        return m_cityReference;
    }

    public void setCityReference(String cityReference) {
        this.m_cityReference = cityReference;
    }

    /**
     * Get the longitude and latitude points for this location object, marked as
     * JsonIgnore so that it can only be set with the latitude and longitude properties
     * @return the position of this location
     */
    @JsonIgnore
    public LatLng getPosition() { return new LatLng(m_latitude, m_longitude); }

    /*Parcelable object implementations*/

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //Constructing our parcel bundle
        Bundle bundle = new Bundle(8);
        // Every key written here must be read back in the Parcel constructor under the same
        // constant.
        bundle.putInt(RWIS_LOCATION_FIPS_KEY, m_fips);
        bundle.putString(RWIS_LOCATION_ROUTE_ID_KEY, m_routeId);
        bundle.putBoolean(RWIS_LOCATION_LOCAL_ROAD_KEY, m_localRoad);
        bundle.putDouble(RWIS_LOCATION_LATITUDE_KEY, m_latitude);
        bundle.putDouble(RWIS_LOCATION_LONGITUDE_KEY, m_longitude);
        bundle.putDouble(RWIS_LOCATION_LINEAR_REFERENCE_KEY, m_linearReference);
        // A null city reference is stored as null; the reader then replaces it with an empty
        // string.
        bundle.putString(RWIS_LOCATION_CITY_REFERENCE_KEY, m_cityReference);
        //Writing the bundle
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
