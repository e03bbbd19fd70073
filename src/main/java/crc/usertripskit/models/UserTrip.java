package crc.usertripskit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.NetworkingHelper;
import crc.usertripskit.models.json.GoogleUserTrip;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A saved trip: its server id (0 until saved), name, travel mode, waypoints, departure time of day
 * and alert schedule, plus the route last computed for its waypoints (legs with their steps, the
 * bounds and the route as a GeoJSON MultiLineString, one line per leg).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class UserTrip implements Parcelable {

    /**
     * Jackson reads and writes only these annotated fields and ignores getters. So the computed
     * fallback in getTripBounds never ends up in the JSON or in a parcel.
     */
    @JsonProperty("id")
    private int m_tripId;
    @JsonProperty("name")
    private String m_name = "";
    @JsonProperty("travelMode")
    private String m_travelMode = "DRIVING";
    /**
     * Null when no departure time is set. For example, 8:30 in the morning is 30600.
     */
    @JsonProperty("departureTime")
    private Long m_departureTimeInSecondsSinceMidnight;
    @JsonProperty("waypoints")
    private ArrayList<Waypoint> m_waypoints = new ArrayList<>();
    @JsonProperty("alertSchedule")
    private AlertSchedule m_alertSchedule;

    @JsonProperty("legs")
    private ArrayList<GoogleUserTrip.GoogleLeg> m_tripLegs;
    @JsonProperty("bounds")
    private GoogleUserTrip.GoogleBounds m_tripBounds;
    @JsonProperty("line")
    private ObjectNode m_multiLineTripRepresentation;

    public UserTrip() {
    }

    /**
     * This is a deep copy made by a JSON round trip through the shared mapper, so the waypoints
     * and the stored route are copied too. A mapping failure is rethrown unchecked.
     */
    public UserTrip copy() {
        try {
            return NetworkingHelper.mapper.readValue(NetworkingHelper.mapper.writeValueAsString(this), UserTrip.class);
        } catch (IOException e) {
            throw new IllegalStateException("Trip cannot be copied", e);
        }
    }

    public int getTripId() {
        return m_tripId;
    }

    public void setTripId(int tripId) {
        m_tripId = tripId;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getTravelMode() {
        return m_travelMode;
    }

    public void setTravelMode(String googleName) {
        m_travelMode = googleName;
    }

    public Long getDepartureTimeInSecondsSinceMidnight() {
        return m_departureTimeInSecondsSinceMidnight;
    }

    public void setDepartureTimeInSecondsSinceMidnight(Long seconds) {
        m_departureTimeInSecondsSinceMidnight = seconds;
    }

    /**
     * A copy of the trip's waypoints, so the caller may change the list freely.
     */
    public ArrayList<Waypoint> waypointsForUserTrip() {
        // Changes to the returned list never reach the trip; only setWaypoints replaces its
        // contents.
        return new ArrayList<>(m_waypoints);
    }

    public void setWaypoints(ArrayList<Waypoint> waypoints) {
        // The list is copied, so the caller's list stays its own. Passing null throws a
        // NullPointerException from the ArrayList constructor.
        m_waypoints = new ArrayList<>(waypoints);
    }

    public AlertSchedule getTripAlertSchedule() {
        return m_alertSchedule;
    }

    public void setTripAlertSchedule(AlertSchedule alertSchedule) {
        m_alertSchedule = alertSchedule;
    }

    public boolean hasAlerts() {
        // Alerts need both a schedule and that schedule saying it sends them.
        return m_alertSchedule != null && m_alertSchedule.sendsAlerts();
    }

    /**
     * Null before the first routing, empty once the route has been cleared or none was found.
     */
    public ArrayList<GoogleUserTrip.GoogleLeg> getTripLegs() {
        return m_tripLegs;
    }

    public ObjectNode getMultiLineTripRepresentation() {
        return m_multiLineTripRepresentation;
    }

    /**
     * The route's bounds; before the trip is routed, the bounds of its located waypoints (null
     * when it has none).
     */
    public LatLngBounds getTripBounds() {
        // Bounds from the router take priority over the waypoints, even when waypoints have
        // changed since the route was computed.
        if (m_tripBounds != null) {
            return new LatLngBounds(m_tripBounds.getSouthwest().asLatLng(), m_tripBounds.getNortheast().asLatLng());
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean located = false;
        for (Waypoint waypoint : m_waypoints) {
            // Waypoints that are null or have no coordinate are skipped. The flag is needed
            // because LatLngBounds.Builder.build throws when nothing was included.
            if (waypoint != null && waypoint.getCoordinate() != null) {
                builder.include(waypoint.getCoordinate());
                located = true;
            }
        }
        return located ? builder.build() : null;
    }

    /**
     * Sets the computed route; a null route clears it (legs become empty).
     */
    public void setRoute(ArrayList<GoogleUserTrip.GoogleLeg> legs, GoogleUserTrip.GoogleBounds bounds, ObjectNode multiLine) {
        // Null is stored as an empty list so callers can tell "routed, no route" apart from "never
        // routed".
        m_tripLegs = (legs == null) ? new ArrayList<GoogleUserTrip.GoogleLeg>() : legs;
        m_tripBounds = bounds;
        m_multiLineTripRepresentation = multiLine;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole trip goes into the parcel as one JSON string, and CREATOR reads exactly
            // that one string back.
            out.writeString(NetworkingHelper.mapper.writeValueAsString(this));
        } catch (IOException e) {
            throw new IllegalStateException("Trip cannot be parcelled", e);
        }
    }

    public static final Parcelable.Creator<UserTrip> CREATOR = new Parcelable.Creator<UserTrip>() {
        public UserTrip createFromParcel(Parcel in) {
            try {
                // Reads the single string written by writeToParcel. It must stay in step with that
                // method.
                return NetworkingHelper.mapper.readValue(in.readString(), UserTrip.class);
            } catch (IOException e) {
                throw new IllegalStateException("Trip cannot be read from its parcel", e);
            }
        }

        public UserTrip[] newArray(int size) {
            return new UserTrip[size];
        }
    };
}
