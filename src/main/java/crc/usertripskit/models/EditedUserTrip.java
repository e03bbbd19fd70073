/*
 * Holds the state of a trip being edited, shared between the edit screens, with no logic of its
 * own. setWaypoints stores the given list itself, and getWaypoints returns that same list, so
 * every holder of it sees in-place changes.
 */
package crc.usertripskit.models;

import java.util.ArrayList;

/**
 * A trip while it is being edited: the trip, the waypoint list the edit screens change in place,
 * the departure time of day, and the waypoint being added (position -1) or changed.
 */
public class EditedUserTrip {

    private boolean m_isNewTrip;
    private UserTrip m_userTrip;
    /**
     * Starts as an empty list, so getWaypoints never returns null until setWaypoints is given one.
     */
    private ArrayList<Waypoint> m_waypoints = new ArrayList<>();
    /**
     * Zero until set, which is the same as midnight.
     */
    private long m_departureTimeInSecondsSinceMidnight;
    private Waypoint m_selectedWaypoint;
    private int m_waypointPosition = -1;
    /**
     * Only stored and read here; nothing in this class sets it.
     */
    private boolean m_tripNeedsUpdating;

    public EditedUserTrip() {
    }

    public void setIsNewTrip(boolean isNewTrip) {
        m_isNewTrip = isNewTrip;
    }

    public UserTrip getUserTrip() {
        return m_userTrip;
    }

    public void setUserTrip(UserTrip userTrip) {
        m_userTrip = userTrip;
    }

    public ArrayList<Waypoint> getWaypoints() {
        return m_waypoints;
    }

    public void setWaypoints(ArrayList<Waypoint> waypoints) {
        m_waypoints = waypoints;
    }

    public long getDepartureTimeInSecondsSinceMidnight() {
        return m_departureTimeInSecondsSinceMidnight;
    }

    public void setDepartureTimeInSecondsSinceMidnight(long seconds) {
        m_departureTimeInSecondsSinceMidnight = seconds;
    }

    public Waypoint getSelectedWaypoint() {
        return m_selectedWaypoint;
    }

    public void setSelectedWaypoint(Waypoint waypoint) {
        m_selectedWaypoint = waypoint;
    }

    public int getWaypointPosition() {
        return m_waypointPosition;
    }

    public void setWaypointPosition(int position) {
        m_waypointPosition = position;
    }

    public boolean getTripNeedsUpdating() {
        return m_tripNeedsUpdating;
    }

    public void setTripNeedsUpdating(boolean needsUpdating) {
        m_tripNeedsUpdating = needsUpdating;
    }
}
