/*
 * Holds where a sign stands, a fips number, route id, longitude, latitude, linear reference, city
 * reference, description, facing direction and a radians value, and round-trips all nine through a
 * Parcel as one Bundle. Values are matched by key, not by position, so the write and read sides
 * must use the same constant for each field. On read, a missing key gives 0 or 0.0 for numbers, ""
 * for the route id and null for the other strings.
 */
package crc.carsapp.modules.signs.models.json;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class TGRoadSignLocation implements Parcelable {
    private static final String SIGN_LOCATION_FIPS_KEY = "fips";
    private static final String SIGN_LOCATION_LONGITUDE_KEY = "longitude";
    private static final String SIGN_LOCATION_LATITUDE_KEY = "latitude";
    private static final String SIGN_LOCATION_LINEAR_REFERENCE_KEY = "linearReference";
    private static final String SIGN_LOCATION_CITY_REFERENCE_KEY = "cityReference";
    private static final String SIGN_LOCATION_LOCATION_DESCRIPTION_KEY = "locationDescription";
    private static final String SIGN_LOCATION_SIGN_FACING_DIRECTION_KEY = "signFacingDirection";
    private static final String SIGN_LOCATION_PERPENDICULAR_RADIANS_KEY = "perpendicularRadiansForDirectionOfTravel";
    private static final String SIGN_LOCATION_ROUTE_ID_KEY = "routeId";

    /**
     * Among the strings only routeId has an initial value; cityReference, locationDescription and
     * signFacingDirection stay null until set.
     */
    private long m_fips;
    private String m_routeId = "";
    /**
     * Coordinates default to 0.0, so an unset location reads as latitude 0.0 and longitude 0.0,
     * with nothing in these fields marking it as unset.
     */
    private double m_longitude = 0.0;
    private double m_latitude = 0.0;
    private double m_linearReference;
    private String m_cityReference;
    private String m_locationDescription;
    private String m_signFacingDirection;
    private double m_perpendicularRadiansForDirectionOfTravel;

    public TGRoadSignLocation() {

    }

    public long getFips() {
        return m_fips;
    }
    public void setFips(long fips) {
        m_fips = fips;
    }

    public String getRouteId() {
        return m_routeId;
    }
    public void setRouteId(String routeId) {
        m_routeId = routeId;
    }

    public double getLongitude() {
        return m_longitude;
    }
    public void setLongitude(double longitude) {
        m_longitude = longitude;
    }

    public double getLatitude() {
        return m_latitude;
    }
    public void setLatitude(double latitude) {
        m_latitude = latitude;
    }

    public double getLinearReference() {
        return m_linearReference;
    }
    public void setLinearReference(double linearReference) {
        m_linearReference = linearReference;
    }

    public String getCityReference() {
        return m_cityReference;
    }
    public void setCityReference(String cityReference) {
        m_cityReference = cityReference;
    }

    public String getLocationDescription() {
        return m_locationDescription;
    }
    public void setLocationDescription(String locationDescription) {
        m_locationDescription = locationDescription;
    }

    public String getSignFacingDirection() {
        return m_signFacingDirection;
    }
    public void setSignFacingDirection(String signFacingDirection) {
        m_signFacingDirection = signFacingDirection;
    }

    public double getPerpendicularRadiansForDirectionOfTravel() {
        return m_perpendicularRadiansForDirectionOfTravel;
    }
    public void setPerpendicularRadiansForDirectionOfTravel(double perpendicularRadiansForDirectionOfTravel) {
        m_perpendicularRadiansForDirectionOfTravel = perpendicularRadiansForDirectionOfTravel;
    }

    //Init with Parcel data
    private TGRoadSignLocation(Parcel in) {
        Bundle bundle = in.readBundle(TGRoadSignLocation.class.getClassLoader());

        // getLong and getDouble return 0 and 0.0 for a missing key, so a Bundle without fips or
        // coordinates yields the same values as a new TGRoadSignLocation.
        m_fips = bundle.getLong(SIGN_LOCATION_FIPS_KEY);
        // Route id is the only string read with a default: a null route id written out comes back
        // as "", while a null cityReference stays null.
        m_routeId = bundle.getString(SIGN_LOCATION_ROUTE_ID_KEY, "");
        m_longitude = bundle.getDouble(SIGN_LOCATION_LONGITUDE_KEY);
        m_latitude = bundle.getDouble(SIGN_LOCATION_LATITUDE_KEY);
        m_linearReference = bundle.getDouble(SIGN_LOCATION_LINEAR_REFERENCE_KEY);
        m_cityReference = bundle.getString(SIGN_LOCATION_CITY_REFERENCE_KEY);
        m_locationDescription = bundle.getString(SIGN_LOCATION_LOCATION_DESCRIPTION_KEY);
        m_signFacingDirection = bundle.getString(SIGN_LOCATION_SIGN_FACING_DIRECTION_KEY);
        m_perpendicularRadiansForDirectionOfTravel = bundle.getDouble(SIGN_LOCATION_PERPENDICULAR_RADIANS_KEY);
    }

    //safe writing of class to parcel object
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Capacity 9 matches the nine entries put below.
        Bundle bundle = new Bundle(9);
        bundle.putLong(SIGN_LOCATION_FIPS_KEY, m_fips);
        bundle.putString(SIGN_LOCATION_ROUTE_ID_KEY, m_routeId);
        bundle.putDouble(SIGN_LOCATION_LONGITUDE_KEY, m_longitude);
        bundle.putDouble(SIGN_LOCATION_LATITUDE_KEY, m_latitude);
        bundle.putDouble(SIGN_LOCATION_LINEAR_REFERENCE_KEY, m_linearReference);
        bundle.putString(SIGN_LOCATION_CITY_REFERENCE_KEY, m_cityReference);
        bundle.putString(SIGN_LOCATION_LOCATION_DESCRIPTION_KEY, m_locationDescription);
        bundle.putString(SIGN_LOCATION_SIGN_FACING_DIRECTION_KEY, m_signFacingDirection);
        bundle.putDouble(SIGN_LOCATION_PERPENDICULAR_RADIANS_KEY, m_perpendicularRadiansForDirectionOfTravel);

        // When TGRoadSign puts this object into its own Bundle with putParcelable, this method
        // runs while the outer Bundle is written, so the inner Bundle is nested inside the outer
        // one.
        out.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //Parcelable functionality
    public static final Parcelable.Creator<TGRoadSignLocation> CREATOR = new Parcelable.Creator<TGRoadSignLocation>() {
        // Reached when TGRoadSign's constructor unparcels its location entry, and for any
        // standalone TGRoadSignLocation read from a Parcel.
        public TGRoadSignLocation createFromParcel(Parcel in) {
            return new TGRoadSignLocation(in);
        }

        public TGRoadSignLocation[] newArray(int size) {
            return new TGRoadSignLocation[size];
        }
    };
}
