/*
 * Holds one lazily created, process-wide base URL that the event collections prefix to their
 * endpoint paths; it is an empty string until setURL is called.
 */
package crc.eventreportskit;

public class EventReportsController {
    private static EventReportsController SHARED_INSTANCE = null;
    
    private String m_baseURL = "";
    
    public static synchronized EventReportsController getSharedInstance() {
        if (SHARED_INSTANCE == null) {
            SHARED_INSTANCE = new EventReportsController();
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
