package crc.carsapp.modules.delay;

/**
 * The delay that traffic currently suffers at one event, as the delay feed reports it.
 */
public class EventDelay {
    private String m_eventId;
    private int m_currentDelayInMinutes;

    public EventDelay() {
    }

    public String getEventId() {
        return m_eventId;
    }

    public void setEventId(String eventId) {
        m_eventId = eventId;
    }

    public void setCurrentDelayInMinutes(int currentDelayInMinutes) {
        m_currentDelayInMinutes = currentDelayInMinutes;
    }

    /**
     * @return true when traffic at the event is delayed now
     */
    public boolean hasCurrentDelay() {
        // Zero or a negative number of minutes counts as no delay.
        return m_currentDelayInMinutes > 0;
    }
}
