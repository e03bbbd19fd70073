/*
 * Converts GeoJSON geometries (TGGeometry) to JTS geometries wrapped in GeoJSONGeometry, and back
 * again. On reading, the type is looked up first, then readGeometry picks a reader for that type's
 * nesting. The readers readPolygon, readPositions and readPosition throw IllegalArgumentException
 * on a badly shaped array. The public reader catches that and returns null. Writing mirrors
 * reading: writeGeometry builds nested arrays through writePolygon, writePositions and
 * writePosition. One shared JTS GeometryFactory builds every geometry.
 */
package crc.apikit.geometries;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import crc.apikit.CrcLogger;
import crc.apikit.json.TGGeometry;

/**
 * Reads GeoJSON geometries (TGGeometry) into JTS geometries and writes them back. GeoJSON writes
 * positions [longitude, latitude]; JTS keeps longitude in x and latitude in y.
 */
public class GeoJSONGeometryFactory
{
    private static final String LOG_TAG = "GeoJSONGeometryFactory";
    private static final GeometryFactory s_factory = new GeometryFactory();

    /**
     * Null for a null geometry or one whose coordinates do not fit its type; an unsupported type
     * gives a geometry of type UNKNOWN with no JTS geometry.
     */
    public static GeoJSONGeometry createGeoJSONGeometryFromJSONObject(TGGeometry json)
    {
        if (json == null)
        {
            return null;
        }
        // The type is checked before the coordinates, so an unsupported type returns before its
        // coordinates are looked at.
        GeoJSONGeometryType type = GeoJSONGeometryType.fromGeoJSONName(json.getType());
        ArrayNode coordinates = json.getCoordinates();
        if (type == GeoJSONGeometryType.UNKNOWN)
        {
            CrcLogger.LOG_WARNING(LOG_TAG, "Unsupported geometry type " + json.getType());
            return new GeoJSONGeometry(type, null);
        }
        if (coordinates == null)
        {
            CrcLogger.LOG_ERROR(LOG_TAG, "Geometry of type " + json.getType() + " has no coordinates");
            return null;
        }
        try
        {
            // readGeometry returns null only for UNKNOWN, which returned above, so a geometry
            // built here always carries a JTS geometry.
            return new GeoJSONGeometry(type, readGeometry(type, coordinates));
        }
        catch (RuntimeException e)
        {
            // IllegalArgumentException from JTS (an open ring, a one-point line) or a missing array
            CrcLogger.LOG_ERROR(LOG_TAG, "Invalid coordinates for " + json.getType() + ": " + e);
            return null;
        }
    }

    /**
     * The GeoJSON form of the geometry; an UNKNOWN geometry keeps no coordinates.
     */
    public static TGGeometry createJSONObjectFromGeoJSONGeometry(GeoJSONGeometry geometry)
    {
        TGGeometry json = new TGGeometry();
        json.setType(geometry.getType().getGeoJSONName());
        if (geometry.getGeometry() != null)
        {
            // An UNKNOWN geometry has no JTS geometry and a null type name, so its JSON has no
            // coordinates and a null type.
            json.setCoordinates(writeGeometry(geometry.getType(), geometry.getGeometry()));
        }
        return json;
    }

    private static Geometry readGeometry(GeoJSONGeometryType type, ArrayNode coordinates)
    {
        switch (type)
        {
            case POINT:
                // A Point's coordinates are one position, [longitude, latitude], with no extra
                // array around it.
                return s_factory.createPoint(readPosition(coordinates));
            case MULTI_POINT:
                // MultiPoint and LineString both read a flat array of positions.
                return s_factory.createMultiPoint(readPositions(coordinates));
            case LINE_STRING:
                return s_factory.createLineString(readPositions(coordinates));
            case MULTI_LINE_STRING:
            {
                // Each element of a MultiLineString is its own array of positions. An element that
                // is not an array makes readPositions throw.
                LineString[] lines = new LineString[coordinates.size()];
                for (int i = 0; i < lines.length; i++)
                {
                    lines[i] = s_factory.createLineString(readPositions(coordinates.get(i)));
                }
                return s_factory.createMultiLineString(lines);
            }
            case POLYGON:
                return readPolygon(coordinates);
            case MULTI_POLYGON:
            {
                Polygon[] polygons = new Polygon[coordinates.size()];
                for (int i = 0; i < polygons.length; i++)
                {
                    polygons[i] = readPolygon(coordinates.get(i));
                }
                return s_factory.createMultiPolygon(polygons);
            }
            default:
                return null;
        }
    }

    /**
     * The first ring is the outline, the others are holes.
     */
    private static Polygon readPolygon(JsonNode rings)
    {
        // Jackson's ArrayNode.get returns null past the end. For an empty polygon, readPositions
        // throws here before the next line could make an array of negative size.
        LinearRing shell = s_factory.createLinearRing(readPositions(rings.get(0)));
        // One ring gives zero holes.
        LinearRing[] holes = new LinearRing[rings.size() - 1];
        for (int i = 0; i < holes.length; i++)
        {
            holes[i] = s_factory.createLinearRing(readPositions(rings.get(i + 1)));
        }
        return s_factory.createPolygon(shell, holes);
    }

    private static Coordinate[] readPositions(JsonNode positions)
    {
        if (positions == null || !positions.isArray())
        {
            throw new IllegalArgumentException("positions are not an array");
        }
        Coordinate[] coordinates = new Coordinate[positions.size()];
        for (int i = 0; i < coordinates.length; i++)
        {
            coordinates[i] = readPosition(positions.get(i));
        }
        return coordinates;
    }

    private static Coordinate readPosition(JsonNode position)
    {
        // Only the first two elements are read, so a third value such as altitude is ignored.
        if (position == null || position.size() < 2 || !position.get(0).isNumber() || !position.get(1).isNumber())
        {
            throw new IllegalArgumentException("position is not [longitude, latitude]");
        }
        // For example, [-104.99, 39.74] becomes x = -104.99 and y = 39.74.
        return new Coordinate(position.get(0).asDouble(), position.get(1).asDouble());
    }

    private static ArrayNode writeGeometry(GeoJSONGeometryType type, Geometry geometry)
    {
        // This outer array becomes the coordinates member, and each level of nesting is added into
        // it.
        ArrayNode coordinates = JsonNodeFactory.instance.arrayNode();
        switch (type)
        {
            case POINT:
                // A Point writes its position straight into the outer array, one level less than a
                // LineString, to match readGeometry.
                writePosition(coordinates, geometry.getCoordinate());
                break;
            case MULTI_POINT:
            case LINE_STRING:
                writePositions(coordinates, geometry.getCoordinates());
                break;
            case MULTI_LINE_STRING:
                for (int i = 0; i < geometry.getNumGeometries(); i++)
                {
                    // addArray appends a new empty array and returns it, so each line gets its own
                    // nested array.
                    writePositions(coordinates.addArray(), geometry.getGeometryN(i).getCoordinates());
                }
                break;
            case POLYGON:
                // The cast depends on the type matching the JTS geometry, as it does for any
                // geometry that readGeometry built.
                writePolygon(coordinates, (Polygon) geometry);
                break;
            case MULTI_POLYGON:
                for (int i = 0; i < geometry.getNumGeometries(); i++)
                {
                    writePolygon(coordinates.addArray(), (Polygon) geometry.getGeometryN(i));
                }
                break;
            default:
                break;
        }
        return coordinates;
    }

    private static void writePolygon(ArrayNode rings, Polygon polygon)
    {
        // The exterior ring goes first, so reading it back treats it as the outline. JTS ring
        // coordinates repeat the first point at the end, so the ring stays closed.
        writePositions(rings.addArray(), polygon.getExteriorRing().getCoordinates());
        for (int i = 0; i < polygon.getNumInteriorRing(); i++)
        {
            writePositions(rings.addArray(), polygon.getInteriorRingN(i).getCoordinates());
        }
    }

    private static void writePositions(ArrayNode positions, Coordinate[] coordinates)
    {
        for (Coordinate coordinate : coordinates)
        {
            writePosition(positions.addArray(), coordinate);
        }
    }

    private static void writePosition(ArrayNode position, Coordinate coordinate)
    {
        // Each add returns the same array, so the chain writes [x, y], that is [longitude,
        // latitude].
        position.add(coordinate.x).add(coordinate.y);
    }
}
