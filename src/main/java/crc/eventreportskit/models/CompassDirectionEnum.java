/*
 * Maps direction names from traffic data to enum constants. Each constant carries a long and an
 * abbreviated display label and can return its opposite direction.
 */
package crc.eventreportskit.models;

/*
 * Enum for compass directions commonly used in traffic verbiage.
 */
public enum CompassDirectionEnum {
    N         ("N",         "Northbound", "NB"),
    E         ("E",         "Eastbound",  "EB"),
    S         ("S",         "Southbound", "SB"),
    W         ("W",         "Westbound",  "WB"),
    NE        ("NE",        "North East", "NE"),
    SE        ("SE",        "South East", "SE"),
    NW        ("NW",        "North West", "NW"),
    SW        ("SW",        "South West", "SW"),
    ANY_OTHER ("ANY_OTHER", "",           ""),
    UNKNOWN   ("UNKNOWN",   "",           "");

    /**
     * m_name is the key used both for lookup by name and for the opposite-direction switch; it
     * matches the constant's identifier.
     */
    private final String m_name;
    private final String m_longName;
    private final String m_shortName;

    CompassDirectionEnum(String name, String longDisplayName, String shortDisplayName) {
        m_name = name;
        m_longName = longDisplayName;
        m_shortName = shortDisplayName;
    }

    /**
     * Matching ignores case because the input is upper-cased, so "ne" gives NE. A null or
     * unmatched name gives UNKNOWN rather than null.
     */
    public static CompassDirectionEnum getCompassDirectionEnumByName (String name) {
        if (name != null) {
            for (CompassDirectionEnum cde: CompassDirectionEnum.values()) {
                if (cde.m_name.equals(name.toUpperCase())) {
                    return cde;
                }
            }
        }
        return UNKNOWN;
    }

    /*
     * Dynamically determines whether to return the short or long name.
     */
    public String getDisplayName(boolean isAbbreviated) {
        // ANY_OTHER and UNKNOWN have empty labels in both forms, so callers get an empty string
        // for them.
        return isAbbreviated ? m_shortName : m_longName;
    }

    /*
     * Dynamically determines what the opposite cardinal direction is.
     */
    public CompassDirectionEnum getOppositeDirection() {
        CompassDirectionEnum direction;

        // Switches on the stored name. Each cardinal and intercardinal direction maps to the one
        // 180 degrees away, for example NE to SW, while ANY_OTHER maps to itself.
        switch (m_name) {
            case "N":
                direction = CompassDirectionEnum.S;
                break;
            case "E":
                direction = CompassDirectionEnum.W;
                break;
            case "S":
                direction = CompassDirectionEnum.N;
                break;
            case "W":
                direction = CompassDirectionEnum.E;
                break;
            case "NE":
                direction = CompassDirectionEnum.SW;
                break;
            case "SE":
                direction = CompassDirectionEnum.NW;
                break;
            case "NW":
                direction = CompassDirectionEnum.SE;
                break;
            case "SW":
                direction = CompassDirectionEnum.NE;
                break;
            case "ANY_OTHER":
                direction = CompassDirectionEnum.ANY_OTHER;
                break;
            // The default case shares the UNKNOWN branch, so any name without its own case yields
            // UNKNOWN.
            default:
            case "UNKNOWN":
                direction = CompassDirectionEnum.UNKNOWN;
                break;
        }

        return direction;
    }
}
