/*
 * Models one rest area or truck parking site for the map and its info screen, holding values set
 * through its setters or restored from a Parcel. The derived views build on each other: getType
 * and isStatic feed getStatus, which in the dynamic open case also asks getUsageRateType how full
 * the site is, and the resulting status type then picks an icon name, a status line and whether
 * the info list gets a last-updated row. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order. Equality and hashing rest on the id alone, while sorting goes by
 * route designator and then mile marker.
 */
package crc.carsapp.modules.restAreas.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import crc.apikit.CrcLogger;
import crc.apikit.SortUtils;
import crc.carsapp.R;
import crc.carsapp.util.EventReportViewHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Comparable order and equals disagree by design of their inputs: compareTo looks at route and
 * mile marker, equals and hashCode only at the id.
 */
public class RestArea implements Comparable<RestArea>, Parcelable {

    /**
     * Maps a direction code from the feed to a constant and records which side of the road it
     * applies to; north and east count as positive, south and west as negative, BOTH_DIRECTIONS as
     * both and NONE as neither.
     */
    public enum DirectionOfTravel {
        BOTH_DIRECTIONS ("BOTH_DIRECTIONS", true, true),
        NONE            ("NONE", false, false),
        NORTH           ("N", true, false),
        SOUTH           ("S", false, true),
        EAST            ("E", true, false),
        WEST            ("W", false, true);

        private String m_tpimsDirection;
        private boolean m_affectsPositiveDirection;
        private boolean m_affectsNegativeDirection;
        DirectionOfTravel(String tpimsDirection, boolean affectsPositiveDirection, boolean affectsNegativeDirection) {
            m_tpimsDirection = tpimsDirection;
            m_affectsPositiveDirection = affectsPositiveDirection;
            m_affectsNegativeDirection = affectsNegativeDirection;
        }

        /**
         * Scans the constants in declaration order and returns the first whose feed code matches
         * exactly, so "N" gives NORTH; any unmatched code, including null or lower-case "n", falls
         * back to NONE rather than throwing.
         */
        public static DirectionOfTravel fromTpimsValue(String direction) {
            for(DirectionOfTravel d : values()) {
                if(d.m_tpimsDirection.equals(direction)) {
                    return d;
                }
            }
            return NONE;
        }

        public boolean affectsPositiveDirection() {
            return m_affectsPositiveDirection;
        }
        public boolean affectsNegativeDirection() {
            return m_affectsNegativeDirection;
        }
    }

    /**
     * How full an open site with live counts is; chosen by getUsageRateType from available spots
     * and capacity.
     */
    public enum RestAreaUsageRateType {
        OPEN,
        OPEN_BUSY,
        OPEN_LOW_AVAILABILITY
    }

    /**
     * Kind of site, chosen by getType from ownership first and then from whether any amenities are
     * listed.
     */
    public enum RestAreaType {
        REST_AREA,
        PARKING_LOT,
        PRIVATE_REST_AREA
    }

    /**
     * Every combination of live or not (DYNAMIC or STATIC), site kind and open state; open dynamic
     * sites also carry their usage rate. getStatus produces these, and getIconName and
     * getStatusText consume them.
     */
    public enum RestAreaStatusType {
        DYNAMIC_REST_AREA_OPEN,
        DYNAMIC_REST_AREA_OPEN_BUSY,
        DYNAMIC_REST_AREA_OPEN_LOW_AVAILABILITY,
        STATIC_REST_AREA_OPEN,
        DYNAMIC_REST_AREA_CLOSED,
        STATIC_REST_AREA_CLOSED,
        DYNAMIC_PARKING_LOT_OPEN,
        DYNAMIC_PARKING_LOT_OPEN_BUSY,
        DYNAMIC_PARKING_LOT_OPEN_LOW_AVAILABILITY,
        STATIC_PARKING_LOT_OPEN,
        DYNAMIC_PARKING_LOT_CLOSED,
        STATIC_PARKING_LOT_CLOSED,
        DYNAMIC_PRIVATE_REST_AREA_OPEN,
        DYNAMIC_PRIVATE_REST_AREA_OPEN_BUSY,
        DYNAMIC_PRIVATE_REST_AREA_OPEN_LOW_AVAILABILITY,
        STATIC_PRIVATE_REST_AREA_OPEN,
        DYNAMIC_PRIVATE_REST_AREA_CLOSED,
        STATIC_PRIVATE_REST_AREA_CLOSED
    }

    private static final String LOG_TAG = "RestArea";

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Parcelable Implementation
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    // This is used to regenerate the object. All Parcelables must have a CREATOR that implements
    // these two methods.
    public static final Creator<RestArea> CREATOR = new Creator<RestArea>() {
        // Android calls this to rebuild an instance on the receiving side, which simply hands the
        // Parcel to the protected constructor.
        @Override
        public RestArea createFromParcel(Parcel in) {
            return new RestArea(in);
        }

        @Override
        public RestArea[] newArray(int size) {
            return new RestArea[size];
        }
    };

    // Constructor that takes a Parcel and gives you an object populated with its values
    protected RestArea(Parcel in) {
        CrcLogger.LOG_INFO(LOG_TAG, "RestArea(Parcel in) called.");
        // Reads fields in exactly the order writeToParcel wrote them; a mismatch shifts every
        // later read and yields wrong values or a read failure.
        m_id = in.readInt();
        m_hours = in.readString();
        m_dotMiles = in.readDouble();
        // Capacity and available spots go through readValue so a null Integer survives the round
        // trip; isStatic depends on that null.
        m_capacity = (Integer) in.readValue(Integer.class.getClassLoader());
        m_title = in.readString();
        m_displayLatitude = in.readDouble();
        m_displayLongitude= in.readDouble();
        m_routeDesignator = in.readString();
        // Booleans travel as one byte, 0x01 for true and anything else for false.
        m_displayDistance = in.readByte() == 0x01;
        m_availableSpots = (Integer) in.readValue(Integer.class.getClassLoader());
        // writeToParcel stores the constant name, not the feed code, so valueOf is the matching
        // reverse; NORTH travels as "NORTH", not "N".
        m_directionOfTravel = DirectionOfTravel.valueOf(in.readString());
        m_perpendicularRadians = in.readDouble();
        m_lastUpdate = in.readString();
        m_isOpen = in.readByte() == 0x01;
        m_statusMessage = in.readString();
        m_nearbyCity = in.readString();
        m_mileMarker = in.readInt();
        m_distanceMiles = in.readDouble();

        // This line uses the CREATOR to create an ArrayList object it has read from the parcel
        m_amenities = in.createTypedArrayList(RestAreaAmenity.CREATOR);
        // A list written as null by writeTypedList comes back as null here, so an instance built
        // without images stays without images after the round trip.
        m_images = in.createTypedArrayList(RestAreaImage.CREATOR);

        // The LinkedHashMap is read back as a Serializable.
        m_additionalInformation = (LinkedHashMap<String, String>) in.readSerializable();
        m_ownership = in.readString();
        m_trend = in.readString();
        m_trustData = in.readByte() == 0x01;
    }

    // Writes this object into a Parcel. The order that the properties are written must match the order
    // they're read above in the Parcelable constructor.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here is the wire format shared with the Parcel constructor; add new fields at the
        // same position in both, as the trend and trust flag were added after ownership.
        dest.writeInt(m_id);
        dest.writeString(m_hours);
        dest.writeDouble(m_dotMiles);
        // writeValue tags the value with its type, which lets a null capacity be written and read
        // back as null.
        dest.writeValue(m_capacity);
        dest.writeString(m_title);
        dest.writeDouble(m_displayLatitude);
        dest.writeDouble(m_displayLongitude);
        dest.writeString(m_routeDesignator);
        dest.writeByte((byte) (m_displayDistance ? 0x01 : 0x00));
        dest.writeValue(m_availableSpots);
        // Writes the enum name; the field defaults to BOTH_DIRECTIONS and setDirectionOfTravel
        // maps unknown codes to NONE, so the constant itself is not null through those paths.
        dest.writeString(m_directionOfTravel.toString());
        dest.writeDouble(m_perpendicularRadians);
        dest.writeString(m_lastUpdate);
        dest.writeByte((byte) (m_isOpen ? 0x01 : 0x00));
        dest.writeString(m_statusMessage);
        dest.writeString(m_nearbyCity);
        dest.writeInt(m_mileMarker);
        dest.writeDouble(m_distanceMiles);

        dest.writeTypedList(m_amenities);
        dest.writeTypedList(m_images);

        // The LinkedHashMap is written as a Serializable.
        dest.writeSerializable(m_additionalInformation);
        dest.writeString(m_ownership);
        dest.writeString(m_trend);
        dest.writeByte((byte) (m_trustData ? 0x01 : 0x00));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    private int m_id;
    private String m_hours;
    private double m_dotMiles;
    /**
     * Total truck spaces; null means no live capacity figure, which makes the site static in
     * isStatic.
     */
    private Integer m_capacity;
    /**
     * Text fields start as empty strings rather than null, so a freshly built object can be
     * displayed or sorted before every setter runs.
     */
    private String m_title = "";
    private double m_displayLatitude;
    private double m_displayLongitude;
    private String m_routeDesignator = "";
    private boolean m_displayDistance;
    /**
     * Live count of free spaces; null has the same static-making effect as a null capacity.
     */
    private Integer m_availableSpots;
    private DirectionOfTravel m_directionOfTravel = DirectionOfTravel.BOTH_DIRECTIONS;
    private double m_perpendicularRadians;
    /**
     * Empty by default; getTimestamp then fails to parse it and the last-updated row shows an
     * empty string.
     */
    private String m_lastUpdate = "";
    private boolean m_isOpen;
    private String m_statusMessage;
    private String m_nearbyCity = "";
    /**
     * Whole-number mile marker, stored already rounded by setMileMarker and used as the second
     * sort key in compareTo.
     */
    private int m_mileMarker;
    private double m_distanceMiles;
    /**
     * Compared against "PR" in isPrivate; any other value, including null, means the site is not
     * private.
     */
    private String m_ownership;
    /**
     * m_trend and m_trustData are written to the Parcel after the ownership, so an unparcelled
     * copy keeps the same trend and trustData.
     */
    private String m_trend;
    private boolean m_trustData;

    /**
     * getType calls isEmpty on this list, so it must not be null when the type or status is asked
     * for.
     */
    private ArrayList<RestAreaAmenity> m_amenities;
    private ArrayList<RestAreaImage> m_images;
    /**
     * Insertion-ordered so getAdditionalInfoList shows the extra entries in the order they were
     * put in.
     */
    private LinkedHashMap<String, String> m_additionalInformation;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public RestArea() {
        // Starting both collections empty lets getType and getAdditionalInfoList run on a new
        // object; the image list is not created here and starts null.
        m_amenities = new ArrayList<>(0);
        m_additionalInformation = new LinkedHashMap<>(0);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Accessor Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    
    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        m_id = id;
    }
    
    public String getHours() {
        return m_hours;
    }

    public void setHours(String hours) {
        m_hours = hours;
    }

    public double getDotMiles() {
        return m_dotMiles;
    }

    public void setDotMiles(double dotMiles) {
        m_dotMiles = dotMiles;
    }

    public Integer getCapacity() {
        return m_capacity;
    }

    public void setCapacity(Integer capacity) {
        m_capacity = capacity;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public double getDisplayLatitude() {
        return m_displayLatitude;
    }

    public void setDisplayLatitude(double displayLatitude) {
        m_displayLatitude = displayLatitude;
    }

    /**
     * Returns the primitive field boxed as a Double; the setter unboxes its argument into the
     * double field.
     */
    public Double getDisplayLongitude() {
        return m_displayLongitude;
    }

    public void setDisplayLongitude(Double displayLongitude) {
        m_displayLongitude = displayLongitude;
    }

    public String getRouteDesignator() {
        return m_routeDesignator;
    }

    public void setRouteDesignator(String routeDesignator) {
        m_routeDesignator = routeDesignator;
    }

    public boolean getDisplayDistance() {
        return m_displayDistance;
    }

    public void setDisplayDistance(boolean displayDistance) {
        m_displayDistance = displayDistance;
    }

    public Integer getAvailableSpots() {
        return m_availableSpots;
    }

    public void setAvailableSpots(Integer availableSpots) {
        m_availableSpots = availableSpots;
    }

    public DirectionOfTravel getDirectionOfTravel() {
        return m_directionOfTravel;
    }

    /**
     * Takes the raw feed code rather than an enum and converts it through fromTpimsValue, so "W"
     * becomes WEST and an unknown code becomes NONE.
     */
    public void setDirectionOfTravel(String directionOfTravel) {
        m_directionOfTravel = DirectionOfTravel.fromTpimsValue(directionOfTravel);
    }

    public double getPerpendicularRadians() {
        return m_perpendicularRadians;
    }

    public void setPerpendicularRadians(double perpendicularRadians) {
        m_perpendicularRadians = perpendicularRadians;
    }

    public String getLastUpdate() {
        return m_lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        m_lastUpdate = lastUpdate;
    }

    public boolean isOpen() {
        return m_isOpen;
    }

    public void setIsOpen(boolean isOpen) {
        m_isOpen = isOpen;
    }

    public String getStatusMessage() {
        return m_statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        m_statusMessage = statusMessage;
    }

    public String getNearbyCity() {
        return m_nearbyCity;
    }

    public void setNearbyCity(String nearbyCity) {
        m_nearbyCity = nearbyCity;
    }

    public int getMileMarker() {
        return m_mileMarker;
    }

    /** Rounds mileMarker from String to int */
    public void setMileMarker(String mileMarker) {
        // Parses the text as a double and rounds half up to the nearest whole number, so "123.5"
        // gives 124 and "123.4" gives 123; Double.parseDouble throws NumberFormatException for
        // non-numeric text and NullPointerException for null.
        m_mileMarker = (int) Math.round(Double.parseDouble(mileMarker));
    }

    public double getDistanceMiles() {
        return m_distanceMiles;
    }

    public void setDistanceMiles(double distanceMiles) {
        m_distanceMiles = distanceMiles;
    }

    /**
     * Builds a fresh LatLng from the display coordinates on every call, for placing the map
     * marker.
     */
    public LatLng getPosition() { return new LatLng(m_displayLatitude, m_displayLongitude); }

    public ArrayList<RestAreaAmenity> getAmenities() {
        return m_amenities;
    }

    public void setAmenities(ArrayList<RestAreaAmenity> amenities) {
        m_amenities = amenities;
    }

    public ArrayList<RestAreaImage> getImages() { return m_images; }

    public void setImages(ArrayList<RestAreaImage> images) { m_images = images; }

    public LinkedHashMap<String, String> getAdditionalInformation() {
        return m_additionalInformation;
    }

    public void setAdditionalInformation(LinkedHashMap<String, String> additionalInformation) {
        m_additionalInformation = additionalInformation;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Helper Methods
    //////////////////////////////////////////////////////////////////////////////////////////
    public boolean isStatusMessageEmpty()
    {

        // Treats null and the empty string alike; text made only of spaces counts as not empty.
        return m_statusMessage == null || "".equals(m_statusMessage);
    }

    public boolean isStatic() {
        // A site counts as static, meaning no live occupancy is shown, when either count is
        // missing or the trust flag is off; for example capacity 40 and 10 spots with trustData
        // false is still static.
        return m_availableSpots == null || m_capacity == null || ! m_trustData;
    }

    /**
     * @return true if rest area is open, but the image list is null/empty
     */
    public boolean isOpenButNoImages() {
        // True only for an open site whose image list is null or has no entries; a closed site
        // always gives false.
        return m_isOpen && (m_images == null || m_images.isEmpty());
    }

    public String getOwnership() { return m_ownership; }

    public void setOwnership(String ownership) { this.m_ownership = ownership; }

    public String getTrend() { return m_trend; }

    public void setTrend(String trend) { this.m_trend = trend; }

    public boolean getTrustData() { return m_trustData; }

    public void setTrustData(boolean trustData) { this.m_trustData = trustData; }

    /**
     * Decides live versus static first, then open versus closed, then the kind of site, and only
     * for open live sites also the usage rate; for example an open public site with amenities,
     * trusted data, capacity 40 and 10 spots free gives DYNAMIC_REST_AREA_OPEN_BUSY.
     */
    public RestAreaStatusType getStatus() {

        RestAreaType type = getType();
        if(isStatic()) { //Static
            if(m_isOpen) {
                switch (type) {
                    case REST_AREA:
                        return RestAreaStatusType.STATIC_REST_AREA_OPEN;
                    case PARKING_LOT:
                        return RestAreaStatusType.STATIC_PARKING_LOT_OPEN;
                    case PRIVATE_REST_AREA:
                        return RestAreaStatusType.STATIC_PRIVATE_REST_AREA_OPEN;
                }
            } else {
                switch (type) {
                    case REST_AREA:
                        return RestAreaStatusType.STATIC_REST_AREA_CLOSED;
                    case PARKING_LOT:
                        return RestAreaStatusType.STATIC_PARKING_LOT_CLOSED;
                    case PRIVATE_REST_AREA:
                        return RestAreaStatusType.STATIC_PRIVATE_REST_AREA_CLOSED;
                }
            }
        } else { //Dynamic
            if(m_isOpen) {
                // Only computed on this branch, where isStatic has just confirmed both counts are
                // non-null and the data is trusted.
                RestAreaUsageRateType usageRateType = getUsageRateType();
                switch (type) {
                    case REST_AREA:
                        switch(usageRateType) {
                            case OPEN:
                                return RestAreaStatusType.DYNAMIC_REST_AREA_OPEN;
                            case OPEN_BUSY:
                                return RestAreaStatusType.DYNAMIC_REST_AREA_OPEN_BUSY;
                            case OPEN_LOW_AVAILABILITY:
                                return RestAreaStatusType.DYNAMIC_REST_AREA_OPEN_LOW_AVAILABILITY;
                        }
                        // The inner switches cover all three usage rates, so these breaks lead to
                        // the fallback only if a new rate constant is added.
                        break;
                    case PARKING_LOT:
                        switch(usageRateType) {
                            case OPEN:
                                return RestAreaStatusType.DYNAMIC_PARKING_LOT_OPEN;
                            case OPEN_BUSY:
                                return RestAreaStatusType.DYNAMIC_PARKING_LOT_OPEN_BUSY;
                            case OPEN_LOW_AVAILABILITY:
                                return RestAreaStatusType.DYNAMIC_PARKING_LOT_OPEN_LOW_AVAILABILITY;
                        }
                        break;
                    case PRIVATE_REST_AREA:
                        switch(usageRateType) {
                            case OPEN:
                                return RestAreaStatusType.DYNAMIC_PRIVATE_REST_AREA_OPEN;
                            case OPEN_BUSY:
                                return RestAreaStatusType.DYNAMIC_PRIVATE_REST_AREA_OPEN_BUSY;
                            case OPEN_LOW_AVAILABILITY:
                                return RestAreaStatusType.DYNAMIC_PRIVATE_REST_AREA_OPEN_LOW_AVAILABILITY;
                        }
                        break;
                }
            } else {
                switch (type) {
                    case REST_AREA:
                        return RestAreaStatusType.DYNAMIC_REST_AREA_CLOSED;
                    case PARKING_LOT:
                        return RestAreaStatusType.DYNAMIC_PARKING_LOT_CLOSED;
                    case PRIVATE_REST_AREA:
                        return RestAreaStatusType.DYNAMIC_PRIVATE_REST_AREA_CLOSED;
                }
            }
        }
        // Reached only if some switch above finds no case, which the current three site types and
        // three usage rates never allow; the result then defaults to a static open rest area.
        Log.e(LOG_TAG, "Hit an unknown rest area status, return STATIC_REST_AREA_OPEN");
        return RestAreaStatusType.STATIC_REST_AREA_OPEN;
    }

    /**
     * Ownership wins over amenities: a private site is PRIVATE_REST_AREA even with amenities, a
     * non-private site with no amenities is PARKING_LOT, and any other site is REST_AREA.
     */
    public RestAreaType getType() {
        if(isPrivate()) {
            return RestAreaType.PRIVATE_REST_AREA;
        } else if (m_amenities.isEmpty()) {
            return RestAreaType.PARKING_LOT;
        } else {
            return RestAreaType.REST_AREA;
        }
    }

    /**
     * Reports how full the site is from capacity and free spaces; a missing free-space count is
     * taken as zero.
     */
    public RestAreaUsageRateType getUsageRateType() {

        int numInUse = 0;
        int availableSpots = m_availableSpots == null
                                    ? 0
                                    : m_availableSpots;
        // Exactly one free space is always low availability, before capacity is looked at; zero
        // free spaces falls through to the rate test instead.
        if(availableSpots == 1) {
            return RestAreaUsageRateType.OPEN_LOW_AVAILABILITY;
        }

        double rateInUse;
        // Returning early here also avoids dividing by zero in the rate below.
        if(m_capacity == null || m_capacity == 0) { //Without a capacity, utilization can't be computed.
            Log.e(LOG_TAG, "Rest area capacity is 0. Can not compute utilization! Return OPEN");
            return RestAreaUsageRateType.OPEN;
        }
        numInUse = m_capacity - availableSpots;
        // Share of spaces in use; capacity 40 with 10 free gives 30 in use and 0.75, which lands
        // in OPEN_BUSY, while 12 free gives 0.7 and stays OPEN.
        rateInUse = (double) numInUse / (double) m_capacity;
        // Bands are inclusive at the top: up to 0.7 is OPEN, above 0.7 up to 0.95 is OPEN_BUSY,
        // above 0.95 is low availability; more free spaces than capacity gives a negative rate and
        // so OPEN.
        if (rateInUse <= 0.7) {
            return RestAreaUsageRateType.OPEN;
        } else if (rateInUse <= 0.95) {
            return RestAreaUsageRateType.OPEN_BUSY;
        } else {
            // Capacity 40 with 0 free gives a rate of 1.0, reaching this branch.
            Log.d(LOG_TAG, "Rest area is more than 95%% full, but availableSpots didn't update to 1. Return OPEN_LOW_AVAILABILITY");
            return RestAreaUsageRateType.OPEN_LOW_AVAILABILITY;
        }
    }

    public boolean isPrivate() {
        // Exact, case-sensitive match on the ownership code; "pr" or null is not private.
        return "PR".equals(m_ownership);
    }

    /**
     * Maps a status to an icon resource name; all six closed states share one closed icon, and
     * static open parking lots and private sites use their no-realtime variants.
     */
    public String getIconName(RestAreaStatusType status) {
        String iconName;
        switch(status) {
            case STATIC_REST_AREA_OPEN:
                iconName = "static_rest_area_open";
                break;
            case STATIC_PARKING_LOT_OPEN:
                iconName = "rest_area_parking_no_realtime";
                break;
            case STATIC_PRIVATE_REST_AREA_OPEN:
                iconName = "private_rest_area_no_realtime";
                break;
            case DYNAMIC_REST_AREA_OPEN:
                iconName = "rest_area_open";
                break;
            case DYNAMIC_REST_AREA_OPEN_BUSY:
                iconName = "rest_area_busy";
                break;
            case DYNAMIC_REST_AREA_OPEN_LOW_AVAILABILITY:
                iconName = "rest_area_low";
                break;
            case DYNAMIC_PARKING_LOT_OPEN:
                iconName = "rest_area_parking_open";
                break;
            case DYNAMIC_PARKING_LOT_OPEN_BUSY:
                iconName = "rest_area_parking_busy";
                break;
            case DYNAMIC_PARKING_LOT_OPEN_LOW_AVAILABILITY:
                iconName = "rest_area_parking_low";
                break;
            case DYNAMIC_PRIVATE_REST_AREA_OPEN:
                iconName = "private_rest_area_open";
                break;
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_BUSY:
                iconName = "private_rest_area_busy";
                break;
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_LOW_AVAILABILITY:
                iconName = "private_rest_area_low";
                break;
            case STATIC_REST_AREA_CLOSED:
            case DYNAMIC_REST_AREA_CLOSED:
            case STATIC_PARKING_LOT_CLOSED:
            case DYNAMIC_PARKING_LOT_CLOSED:
            case STATIC_PRIVATE_REST_AREA_CLOSED:
            case DYNAMIC_PRIVATE_REST_AREA_CLOSED:
                iconName = "rest_area_closed";
                break;
            default:
                iconName = "";
        }
        return iconName;
    }

    /**
     * Builds the one-line status label; only the open, not-low live states include counts, for
     * example 10 free of 40 gives "OPEN - 10 of 40 Truck Parking Spaces Available", while
     * low-availability states show just "LOW AVAILABILITY".
     */
    public String getStatusText(RestAreaStatusType status) {
        String statusText;
        switch(status) {
            case STATIC_REST_AREA_OPEN:
            case STATIC_PARKING_LOT_OPEN:
            case STATIC_PRIVATE_REST_AREA_OPEN:
                statusText = "OPEN";
                break;
            case DYNAMIC_REST_AREA_OPEN:
            case DYNAMIC_REST_AREA_OPEN_BUSY:
            case DYNAMIC_PARKING_LOT_OPEN:
            case DYNAMIC_PARKING_LOT_OPEN_BUSY:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_BUSY:
                // String concatenation turns a null count into the word "null"; getStatus only
                // yields these states when both counts are non-null.
                statusText = "OPEN - " + m_availableSpots + " of " + m_capacity+ " Truck Parking Spaces Available";
                break;
            case DYNAMIC_REST_AREA_OPEN_LOW_AVAILABILITY:
            case DYNAMIC_PARKING_LOT_OPEN_LOW_AVAILABILITY:
            case DYNAMIC_PRIVATE_REST_AREA_OPEN_LOW_AVAILABILITY:
                statusText = "LOW AVAILABILITY";
                break;
            case STATIC_REST_AREA_CLOSED:
            case DYNAMIC_REST_AREA_CLOSED:
            case STATIC_PARKING_LOT_CLOSED:
            case DYNAMIC_PARKING_LOT_CLOSED:
            case STATIC_PRIVATE_REST_AREA_CLOSED:
            case DYNAMIC_PRIVATE_REST_AREA_CLOSED:
                statusText = "CLOSED";
                break;
            default:
                statusText = "";
        }
        return statusText;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // View Helper Methods
    /////////////////////////////////////////////////////////////////////////////////////////////
    public String getAdditionalInfoHeader() {
        return "Additional Information";
    }

    public String getAmenityHeader() {
        return "Amenities";
    }

    /**
     * @return the list of key-value pairs to display in Additional Information in the Rest Area info screen.
     */
    public List<Pair<String, String>> getAdditionalInfoList(Context context) {
        // Rows appear in a fixed order: hours, mile marker, the other extra entries in insertion
        // order, then last-updated.
        List<Pair<String, String>> additionalInfo = new ArrayList<>();
        Pair<String, String> entry;

        // Hours are listed only when set; unlike the text fields, hours has no empty-string
        // default.
        if (m_hours != null) {
            entry = new Pair<>("Hours of Operation:", m_hours);
            additionalInfo.add(entry);
        }

        // The mile marker entry is pulled out of the map so it is shown right after hours, keeping
        // its key as the label without the colon the other rows get.
        String key = "Mile Marker";
        String mileMarker = m_additionalInformation.get(key);
        if (mileMarker != null) {
            entry = new Pair<>(key, mileMarker);
            additionalInfo.add(entry);
        }

        for (String additionalInfoKey : m_additionalInformation.keySet()) {
            // Skips the mile marker already added above; a null value is shown as an empty string,
            // for example key "Phone" with value null becomes the row "Phone:" and "".
            if (!additionalInfoKey.equals(key)) {
                entry = new Pair<>(additionalInfoKey + ":", (m_additionalInformation.get(additionalInfoKey) != null) ? m_additionalInformation.get(additionalInfoKey) : "");
                additionalInfo.add(entry);
            }
        }

        // Appended last and only when makeLastUpdatedEntry returns a row.
        Pair<String, String> lastUpdatedEntry = makeLastUpdatedEntry(context);
        if (lastUpdatedEntry != null) {
            additionalInfo.add(lastUpdatedEntry);
        }
        return additionalInfo;
    }

    /** Make a key-value pair for the last updated Additional Information entry in the Rest Area info screen
     * @return the "Last Updated:" additional info entry, or null if the Rest Area status is STATIC_REST_AREA_OPEN.
     */
    private Pair<String, String> makeLastUpdatedEntry(Context context) {
        // Only a static open public rest area omits the row; static open parking lots and private
        // sites, and every closed or live state, still get a last-updated row.
        if (getStatus() != RestAreaStatusType.STATIC_REST_AREA_OPEN) {
            String dateForDisplay = getTimestamp(context,m_lastUpdate);

            return new Pair<>("Last Updated:", dateForDisplay);
        }
        return null;
    }

    private String getTimestamp(Context context, String lastUpdate) {
        // Expects an ISO-style timestamp with milliseconds and a literal trailing Z, for example
        // "2020-01-02T03:04:05.678Z"; the Z is matched as text, so the time zone comes from the
        // setTimeZone call below.
        SimpleDateFormat dateFormatter =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Interprets the parsed fields as GMT, since the literal Z in the pattern carries no zone
        // of its own.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date d = null;
        try {
            d = dateFormatter.parse(lastUpdate);
        } catch (ParseException e) {
            // A parse failure is logged and leaves d null, so the method returns an empty string
            // instead of throwing; the default empty lastUpdate always ends up here.
            CrcLogger.LOG_ERROR(LOG_TAG, "Error parsing lastUpdate string to date\n" + e);
        }
        if (d != null) {
            // Formats the epoch milliseconds for display in the zone named by the
            // events_origintimezone string resource.
            return EventReportViewHelper.getStringForDate(
                    d.getTime(), context.getString(R.string.events_origintimezone), true, true);
        }
        return "";
    }

    public boolean shouldShowFlame() {
        // True only for the exact trend text "FILLING"; null or any other trend gives false.
        return "FILLING".equals(m_trend);
    }

    @Override
    public int compareTo(RestArea restArea) {
        // Sorts by route designator first using the shared SortUtils rule, and only for the same
        // route by mile marker.
        int result = SortUtils.routeDesignatorComparison(getRouteDesignator(), restArea.getRouteDesignator());
        if(result == 0) {
            // Mile markers are passed as doubles to the linear-reference comparator, so sites 12
            // and 30 on the same route sort 12 first as long as that comparator orders ascending.
            return SortUtils.linearReferenceComparator(Double.valueOf(m_mileMarker), Double.valueOf(restArea.m_mileMarker));
        }
        else {
            return result;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so an instance of a subclass never equals a plain
        // RestArea with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        RestArea restArea = (RestArea) o;

        return new EqualsBuilder()
                .append(m_id, restArea.m_id)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals, so equal objects always share a hash code; 17 and
        // 37 are the builder's odd seed and multiplier.
        return new HashCodeBuilder(17, 37)
                .append(m_id)
                .toHashCode();
    }


}
