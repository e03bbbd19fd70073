package crc.apikit.json;

/**
 * The version a service reports at {base}/version. JSON: {"majorVersion": int}.
 */
public class TGVersion
{
    /**
     * Stays 0 until set.
     */
    private int m_majorVersion;

    public TGVersion() { }

    public int getMajorVersion()
    {
        return m_majorVersion;
    }

    public void setMajorVersion(int majorVersion)
    {
        m_majorVersion = majorVersion;
    }
}
