package crc.usertripskit.models;

/**
 * A way of travelling, as read from the app's travel-mode xml: Google's name for it, the label to
 * show, whether it is offered, whether it needs a departure time, how many waypoints it takes and
 * its icon.
 */
public class UserTripTravelMode {

    /**
     * This is the value a UserTrip stores as its travel mode; a new trip starts with "DRIVING".
     */
    private final String m_googleName;
    private final String m_displayName;
    private final boolean m_enabled;
    private final boolean m_requiresDepartureTime;
    /**
     * How many waypoints this mode takes, as given by the xml entry; it is not checked here.
     */
    private final int m_maxDestinations;
    private final int m_iconResourceId;

    /**
     * Immutable: every value is fixed here, in the order the xml entry is read into it.
     */
    public UserTripTravelMode(String googleName, String displayName, boolean enabled, boolean requiresDepartureTime,
                              int maxDestinations, int iconResourceId) {
        m_googleName = googleName;
        m_displayName = displayName;
        m_enabled = enabled;
        m_requiresDepartureTime = requiresDepartureTime;
        m_maxDestinations = maxDestinations;
        m_iconResourceId = iconResourceId;
    }

    public String getGoogleName() {
        return m_googleName;
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public boolean requiresDepartureTime() {
        return m_requiresDepartureTime;
    }

    public int getMaxDestinations() {
        return m_maxDestinations;
    }

    public int getIconResourceId() {
        return m_iconResourceId;
    }
}
