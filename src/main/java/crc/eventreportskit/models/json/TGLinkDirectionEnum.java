/*
 * Lists direction values, each with a lookup name, a long display name and a short one, and maps a
 * name string back to its constant.
 */
package crc.eventreportskit.models.json;

public enum TGLinkDirectionEnum
{
    ANY_OTHER("ANY_OTHER", "Any Other", "Any Other"),
    N("N", "North", "N"),
    NE("NE", "Northeast", "NE"),
    E("E", "East", "E"),
    SE("SE", "Southeast", "SE"),
    S("S", "South", "S"),
    SW("SW", "Southwest", "SW"),
    W("W", "West", "W"),
    NW("NW", "Northwest", "NW"),
    NOT_DIRECTIONAL("NOT_DIRECTIONAL", "Not Directional", "Not Directional"),
    POSITIVE_DIRECTION("POSITIVE_DIRECTION", "Positive Direction", "Positive Direction"),
    NEGATIVE_DIRECTION("NEGATIVE_DIRECTION", "Negative Direction", "Negative Direction"),
    BOTH_DIRECTIONS("BOTH_DIRECTIONS", "Both Directions", "Both Directions");

    private final String m_name;
    private final String m_shortName;
    private final String m_longName;



    /**
     * Arguments come as name, long name, short name, the reverse of the field order. For example,
     * N gets long "North" and short "N".
     */
    TGLinkDirectionEnum(String name, String longName, String shortName)
    {
        m_name = name;
        m_shortName = shortName;
        m_longName = longName;
    }

    /**
     * Scans for an exact, case-sensitive match on the lookup name. Unmatched text and null both
     * fall through to NOT_DIRECTIONAL, so "north" returns NOT_DIRECTIONAL rather than N.
     */
    public static TGLinkDirectionEnum getLinkDirectionEnumByName(String name)
    {
        for (TGLinkDirectionEnum tglde : TGLinkDirectionEnum.values())
        {
            if (tglde.m_name.equals(name))
            {
                return tglde;
            }
        }

        return TGLinkDirectionEnum.NOT_DIRECTIONAL;
    }

    public String getDisplayName(boolean shortName)
    {
        return shortName ? m_shortName : m_longName;
    }
}
