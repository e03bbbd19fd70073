package crc.apikit.geometries;

/**
 * The GeoJSON geometry types the app draws, each with the "type" string GeoJSON gives it.
 */
public enum GeoJSONGeometryType
{
    /**
     * A null name matches no input in fromGeoJSONName and writes a null "type".
     */
    UNKNOWN(null),
    POINT("Point"),
    MULTI_POINT("MultiPoint"),
    LINE_STRING("LineString"),
    MULTI_LINE_STRING("MultiLineString"),
    POLYGON("Polygon"),
    MULTI_POLYGON("MultiPolygon");

    private final String m_geoJSONName;

    GeoJSONGeometryType(String geoJSONName)
    {
        m_geoJSONName = geoJSONName;
    }

    public String getGeoJSONName()
    {
        return m_geoJSONName;
    }

    /**
     * UNKNOWN for null and for any other name (GeometryCollection included).
     */
    public static GeoJSONGeometryType fromGeoJSONName(String name)
    {
        for (GeoJSONGeometryType type : values())
        {
            // The null check skips UNKNOWN; equals is case-sensitive, so "point" gives UNKNOWN.
            if (type.m_geoJSONName != null && type.m_geoJSONName.equals(name))
            {
                return type;
            }
        }
        return UNKNOWN;
    }
}
