/*
 * Holds one plow status report (time, vehicle name, position, route and linear reference, time
 * zone, location text, icon name, active material and image reference) and presents it as an image
 * view. Jackson maps several getters to JSON keys through @JsonProperty and skips getId,
 * getVideoURL and getFullURL through @JsonIgnore. Every field starts at a non-null default, and
 * the parcel constructor falls back to the same defaults when a key is missing. writeToParcel puts
 * every field into one Bundle, which the private Parcel constructor reads back key by key.
 */
package crc.carsapp.modules.snowplows.models;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.models.ImageWithLocationView;

import java.util.Date;

class PlowStatusEntity extends ImageWithLocationView implements Parcelable {
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String VEHICLE_NAME_KEY = "vehicleName";
    private static final String LONGITUDE_KEY = "longitude";
    private static final String LATITUDE_KEY = "latitude";
    private static final String IMAGE_REF_KEY = "imageRef";
    private static final String ROUTE_ID_KEY = "routeDesignator";
    private static final String LINEAR_REFERENCE_KEY = "linearReference";
    private static final String TIMEZONE_KEY = "timezoneId";
    private static final String LOCATION_DESCRIPTION_KEY = "nearbyPointsDescription";
    private static final String LOCATION_ICON_KEY = "plowIconName";
    private static final String ACTIVE_MATERIAL_KEY = "activeMaterial";

    /**
     * Defaults to the moment of construction, so a report with no time set counts as newest when
     * compared by timestamp.
     */
    private Date m_timestamp = new Date();
    private String m_vehicleName = "";
    private double m_longitude = 0.0;
    private double m_latitude = 0.0;
    private String m_imageRef = "";
    private String m_routeId = "";
    private double m_linearReference = 0.0;
    private String m_timezoneId = "";
    private String m_locationDescription = "";
    private String m_locationIcon = "";
    private String m_activeMaterial = "";

    PlowStatusEntity() {
    }

    private PlowStatusEntity(Parcel source) {
        Bundle bundle = source.readBundle(PlowStatusEntity.class.getClassLoader());

        long timestamp = bundle.getLong(TIMESTAMP_KEY);

        // A missing key reads as 0, so a stored time of 0 or less becomes the current time, while
        // 1000 becomes a Date 1000 ms after the epoch.
        if (timestamp > 0) {
            m_timestamp = new Date(timestamp);
        } else {
            m_timestamp = new Date();
        }

        m_vehicleName = bundle.getString(VEHICLE_NAME_KEY, "");
        // Each coordinate is read under the same key writeToParcel stores it under; changing one
        // side alone would swap latitude and longitude after a round trip.
        m_longitude = bundle.getDouble(LATITUDE_KEY, 0.0);
        m_latitude = bundle.getDouble(LONGITUDE_KEY, 0.0);
        m_imageRef = bundle.getString(IMAGE_REF_KEY, "");
        m_routeId = bundle.getString(ROUTE_ID_KEY, "");
        m_linearReference = bundle.getDouble(LINEAR_REFERENCE_KEY, 0.0);
        m_timezoneId = bundle.getString(TIMEZONE_KEY, "");
        m_locationDescription = bundle.getString(LOCATION_DESCRIPTION_KEY, "");
        m_locationIcon = bundle.getString(LOCATION_ICON_KEY, "");
        m_activeMaterial = bundle.getString(ACTIVE_MATERIAL_KEY, "");
    }

    @JsonProperty(VEHICLE_NAME_KEY)
    public String getName() {
        return m_vehicleName;
    }

    public void setName(String name) {
        this.m_vehicleName = name;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public void setLongitude(double longitude) {
        this.m_longitude = longitude;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public void setLatitude(double latitude) {
        this.m_latitude = latitude;
    }

    @JsonProperty(IMAGE_REF_KEY)
    public String getUrl() {
        return m_imageRef;
    }

    public void setUrl(String url) {
        this.m_imageRef = url;
    }

    @JsonProperty(TIMESTAMP_KEY)
    public long getImageTimestamp() {
        return m_timestamp.getTime();
    }

    public void setImageTimestamp(long imageTimestamp) {
        this.m_timestamp = new Date(imageTimestamp);
    }

    @JsonProperty(ROUTE_ID_KEY)
    public String getRouteId() {
        return m_routeId;
    }

    public void setRouteId(String routeId) {
        this.m_routeId = routeId;
    }

    public double getLinearReference() {
        return m_linearReference;
    }

    public void setLinearReference(double linearReference) {
        this.m_linearReference = linearReference;
    }

    public String getTimezoneId() {
        return m_timezoneId;
    }

    public void setTimezoneId(final String timezoneId) {
        m_timezoneId = timezoneId;
    }

    @JsonProperty(LOCATION_DESCRIPTION_KEY)
    public String getLocationDescription() {
        return m_locationDescription;
    }

    public void setLocationDescription(String locationDescription) {
        this.m_locationDescription = locationDescription;
    }

    @JsonProperty(LOCATION_ICON_KEY)
    public String getLocationIcon() {
        return m_locationIcon;
    }

    public void setLocationIcon(String locationIcon) {
        this.m_locationIcon = locationIcon;
    }

    public String getActiveMaterial() {
        return m_activeMaterial;
    }

    public void setActiveMaterial(String activeMaterial) {
        this.m_activeMaterial = activeMaterial;
    }

    /**
     * Because the vehicle name is the ID, an empty name makes isValidImage false even when an
     * image reference exists.
     */
    @JsonIgnore
    public String getId() {
        // The vehicle name doubles as the view ID
        return m_vehicleName;
    }

    @JsonIgnore
    public String getVideoURL() {
        return null;
    }

    @JsonIgnore
    public String getFullURL(Context context) {
        // indexOf equal to 0 means the reference starts with "http", which also covers "https".
        // Such a value is returned unchanged, while "abc.jpg" becomes the plow API base followed
        // by "/images/abc.jpg".
        if (this.getUrl().indexOf("http") == 0) {
            return this.getUrl();
        } else {
            return context.getString(R.string.tgsnowplows_api_base) + "/images/" + getUrl();
        }
    }

    @Override
    public boolean isCurrent(int currentImageThresholdInMinutes) {
        // Plow views are always treated as current
        return true;
    }

    @Override
    public boolean isValidImage() {
        // Both the image reference and the vehicle name must be non-empty. A report with a name
        // but no image is invalid, and Snowplow then shows the plow as a location rather than a
        // camera.
        return !m_imageRef.isEmpty() && !getId().isEmpty();
    }

    /* Parcelable implementation */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle(10);
        // Stored as epoch milliseconds; the parcel constructor turns any value of 0 or less into
        // the current time.
        bundle.putLong(TIMESTAMP_KEY, m_timestamp.getTime());
        bundle.putString(VEHICLE_NAME_KEY, m_vehicleName);
        // The key pairing here must match the one in the parcel constructor.
        bundle.putDouble(LATITUDE_KEY, m_longitude);
        bundle.putDouble(LONGITUDE_KEY, m_latitude);
        bundle.putString(IMAGE_REF_KEY, m_imageRef);
        bundle.putString(ROUTE_ID_KEY, m_routeId);
        bundle.putDouble(LINEAR_REFERENCE_KEY, m_linearReference);
        bundle.putString(TIMEZONE_KEY, m_timezoneId);
        bundle.putString(LOCATION_DESCRIPTION_KEY, m_locationDescription);
        bundle.putString(LOCATION_ICON_KEY, m_locationIcon);
        bundle.putString(ACTIVE_MATERIAL_KEY, m_activeMaterial);
        dest.writeBundle(bundle);
    }

    @Override
    public String getAuxiliaryLabel() {
        // Fixed label for every plow view, whatever its content.
        return "PLOW CAM";
    }

    public static final Parcelable.Creator<PlowStatusEntity> CREATOR =
            new Parcelable.Creator<PlowStatusEntity>() {
                public PlowStatusEntity createFromParcel(Parcel source) {
                    return new PlowStatusEntity(source);
                }

                public PlowStatusEntity[] newArray(int size) {
                    return new PlowStatusEntity[size];
                }
            };
}
