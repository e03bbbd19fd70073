package crc.publicaccountskit.models;

/**
 * A mobile carrier that text alerts can be sent through, as the accounts service lists them.
 */
public class MobileCarrier
{
    /**
     * Both fields are final, so a carrier never changes once built.
     */
    private final int    m_id;
    private final String m_name;

    public MobileCarrier(int id, String name)
    {
        m_id = id;
        m_name = name;
    }

    public int getId() { return m_id; }

    public String getName() { return m_name; }

    /** The carrier list shows carriers through an ArrayAdapter, which displays toString(). */
    @Override
    public String toString() { return m_name; }
}
