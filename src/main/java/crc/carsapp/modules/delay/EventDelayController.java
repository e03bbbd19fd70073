package crc.carsapp.modules.delay;

/**
 * Process-wide holder of the base URL of the event delay feed.
 */
public class EventDelayController {
    private static EventDelayController SHARED_INSTANCE = null;

    /**
     * Process-wide, so every EventDelayCollection fetch uses the value last set.
     */
    private String m_baseURL = "";

    public static synchronized EventDelayController getSharedInstance() {
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new EventDelayController();
        }

        return SHARED_INSTANCE;
    }

    public void setURL(String value) {
        m_baseURL = value;
    }

    public final String getURL() {
        return m_baseURL;
    }
}
