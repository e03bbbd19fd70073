package crc.apikit;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands objects too large for an Intent to the activity about to start: the caller stores them
 * under the target activity's class name and the activity reads them (as often as it needs, a new
 * setData replaces them).
 */
public class SharedDataWrapper
{
    /**
     * One store for the whole process; entries stay until replaced or removed.
     */
    private static final SharedDataWrapper SHARED_INSTANCE = new SharedDataWrapper();

    /**
     * ConcurrentHashMap takes neither null keys nor null values, which is why setData turns null
     * data into a removal; a null key throws either way.
     */
    private final ConcurrentHashMap<String, Object> m_data = new ConcurrentHashMap<>();

    private SharedDataWrapper() { }

    public static SharedDataWrapper getInstance()
    {
        return SHARED_INSTANCE;
    }

    /**
     * Null data removes the key.
     */
    public void setData(Object data, String key)
    {
        if (data == null)
        {
            m_data.remove(key);
        }
        else
        {
            m_data.put(key, data);
        }
    }

    public Object getData(String key)
    {
        return m_data.get(key);
    }
}
