package crc.carsapp.util;

import java.util.UUID;

/**
 * The token of the current place-search session: one token from the first autocomplete request
 * until the session is cleared, so that the searches and the details request of one pick belong
 * together.
 */
public class SessionTokenManager
{
    private static SessionTokenManager SHARED_INSTANCE = null;

    private String m_token;

    public static synchronized SessionTokenManager getSharedInstance()
    {
        if (SHARED_INSTANCE == null)
        {
            SHARED_INSTANCE = new SessionTokenManager();
        }
        return SHARED_INSTANCE;
    }

    /**
     * @return the session's token, made when the session starts
     */
    public synchronized String getToken()
    {
        // Made lazily. The same token comes back until clear(), so several autocomplete calls and
        // the details call of one pick all share it.
        if (m_token == null)
        {
            m_token = UUID.randomUUID().toString();
        }
        return m_token;
    }

    /**
     * Ends the session; the next request starts a new one.
     */
    public synchronized void clear()
    {
        // The next getToken() makes a fresh random UUID.
        m_token = null;
    }
}
