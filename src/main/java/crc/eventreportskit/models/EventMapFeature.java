/*
 * Wraps a TGEventMapFeature for drawing on a map. update() derives an ARGB line color, fill color
 * and line width from the model's representation according to its geometry type. Geometry helpers
 * turn the computed JTS geometry into LatLng points, outline paths and one anchor coordinate per
 * part, optionally clipped to the visible map bounds. A KnowledgeConeSector pushes in distance and
 * direction from the user; these are reported to an optional listener and ordered by
 * DISTANCE_AND_DIRECTION_COMPARATOR. As a Fetchable it builds its own URL and applies a successful
 * response through update(), and it round-trips through a Parcel as one Bundle.
 */
package crc.eventreportskit.models;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import crc.apikit.ApiError;
import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.DistanceAndDirectionPair;
import crc.apikit.Fetchable;
import crc.apikit.geometries.GeoJSONGeometry;
import crc.apikit.geometries.GeoJSONGeometryType;
import crc.eventreportskit.EventReportsController;
import crc.eventreportskit.models.json.TGEventMapFeature;
import crc.eventreportskit.models.json.TGEventRepresentation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Represents a single Event Map Feature object used to display map data.
 *
 * The model is a wrapper around the TGEventMapFeature model. It also contains information
 * used for rendering such as the color and line width.
 *
 */
public class EventMapFeature extends Fetchable implements Parcelable {
    private final static String LOG_TAG = "EventMapFeature";

    /**
     * Bundle keys shared by writeToParcel and the parcel constructor. Both sides must use the same
     * strings, and the same holds for the two literal keys used for distance and direction.
     */
    private final static String TG_EVENT_MAP_FEATURE_KEY = "tgEventMapFeature";
    private final static String EVENT_MAP_FEATURE_TELL_ME_LAST_PLAYED_KEY = "tellMeLastPlayedDate";
    /**
     * Rendering defaults. update() applies DEFAULT_POLYLINE_WIDTH to points and unknown
     * geometries. DEFAULT_POLYGON_OPACITY replaces a zero fill opacity, giving alpha
     * (int)(0.2*255) = 51.
     */
    public static final float DEFAULT_POLYLINE_OPACITY = 0.7f;
    public static final float DEFAULT_POLYLINE_WIDTH = 5.0f;
    public static final float DEFAULT_POLYGON_OPACITY = 0.2f;

    /**
     * Wrapped server model. Line width, icon names and display flags are read from and written
     * into its representation, so this class keeps no width field of its own.
     */
    private TGEventMapFeature m_tgEventMapFeature;
    /**
     * Set only by setDistanceAndDirectionFromUserLocationWithSector or the parcel constructor, and
     * 0 until then. The comparator reads these fields directly.
     */
    private double m_distanceFromUserLocation;
    private double m_directionFromUserLocation;
    /**
     * Packed ARGB ints produced by update(). The fill color is assigned only for polygon types, so
     * for other geometries it keeps its previous value (0 for a new object).
     */
    private int m_fillColor;
    private int m_lineColor;
    /**
     * Only one listener is held; setting another replaces it.
     */
    private EventMapFeatureDistanceAndDirectionListener m_distanceAndDirectionListener;
    /**
     * Not written to the parcel, so after unparceling this field and the listener are null.
     */
    private EventReport m_eventReport;
    /**
     * Stored here and carried across parceling; nothing else in this class reads it.
     */
    private Date m_tellMeLastPlayedDate;

    /**
     * Builds a feature with only an id, no geometry and no computed colors. getURL needs only the
     * id, and a successful fetch response fills in the rest through processJSONResponse and
     * update().
     */
    public EventMapFeature(String id) {
        m_tgEventMapFeature = new TGEventMapFeature();
        m_tgEventMapFeature.setId(id);
        CrcLogger.LOG_INFO(LOG_TAG, "Creating event map feature with id(" + id + ") - has no geometry");
    }

    /**
     * Adopts the given model and derives colors and width at once through update().
     */
    public EventMapFeature(TGEventMapFeature tgEventMapFeature) {
        update(tgEventMapFeature);
    }

    /**
     * Rebuilds the object from the single Bundle written by writeToParcel. The class loader lets
     * the nested TGEventMapFeature parcelable be instantiated. Missing doubles read back as 0.0
     * and a missing date as null.
     */
    private EventMapFeature(Parcel parcel) {
        Bundle bundle = parcel.readBundle(EventMapFeature.class.getClassLoader());

        TGEventMapFeature tgEventMapFeature = bundle.getParcelable(TG_EVENT_MAP_FEATURE_KEY);
        if (tgEventMapFeature == null) {
            CrcLogger.LOG_WARNING(LOG_TAG, "Null event map feature in parcel. Constructing empty one");
            tgEventMapFeature = new TGEventMapFeature();
        }

        m_tgEventMapFeature = tgEventMapFeature;
        // Colors are recomputed through update() when the feature carries a representation.
        if (tgEventMapFeature.getRepresentation() != null) {
            update(tgEventMapFeature);
        }
        m_distanceFromUserLocation = bundle.getDouble("distanceFromUserLocation");
        m_directionFromUserLocation = bundle.getDouble("directionFromUserLocation");
        m_tellMeLastPlayedDate = (Date) bundle.getSerializable(EVENT_MAP_FEATURE_TELL_ME_LAST_PLAYED_KEY);
    }

    /**
     * Replaces the wrapped model and restyles it by geometry type. Points, multipoints and unknown
     * or missing geometries get dark gray lines of width 5. Line and polygon types build an
     * #AARRGGBB string from the representation color and line opacity: color "#FF0000" with
     * opacity 0.7 gives alpha (int)(0.7*255) = 178, hex "b2", so "#b2FF0000". Every branch writes
     * the width into the representation, so that representation must be present.
     */
    public void update(TGEventMapFeature tgEventMapFeature) {

        m_tgEventMapFeature = tgEventMapFeature;

        GeoJSONGeometryType type = GeoJSONGeometryType.UNKNOWN;
        if (tgEventMapFeature.getComputedGeometry() != null) {
            type = tgEventMapFeature.getComputedGeometry().getType();
        }

        if (type == GeoJSONGeometryType.POINT || type == GeoJSONGeometryType.MULTI_POINT) {
            setLineColor(Color.DKGRAY);
            setLineWidth(DEFAULT_POLYLINE_WIDTH);
        } else if (type == GeoJSONGeometryType.LINE_STRING || type == GeoJSONGeometryType.MULTI_LINE_STRING ||
                type == GeoJSONGeometryType.POLYGON || type == GeoJSONGeometryType.MULTI_POLYGON) {

            TGEventRepresentation representation = tgEventMapFeature.getRepresentation();
            // Stripping "#" accepts colors with or without the prefix. A six-digit RGB is
            // expected, because any other length makes the eight-digit parse fail and the line
            // falls back to dark gray.
            String tgColor = representation.getColor().replace("#", "");
            // Alpha is padded to two hex digits so the result is a valid #AARRGGBB string
            String alpha = String.format("%02x", (int) ((float) representation.getLineOpacity() * 0xFF));
            String argbTGColor = "#" + alpha + tgColor;

            // An opacity above 1 gives three hex digits (2.0 gives 510, which is "1fe"), making
            // the string too long. parseColor then throws and the line color falls back to dark
            // gray.
            try {
                setLineColor(Color.parseColor(argbTGColor));
            } catch(IllegalArgumentException e) {
                setLineColor(Color.DKGRAY); // default color
            }
            // For these types the width is read from the representation and written straight back
            // to it unchanged.
            setLineWidth((float) representation.getLineWidth());

            // Fill styling applies only to polygon types; line strings leave the fill color
            // untouched.
            if (type == GeoJSONGeometryType.POLYGON || type == GeoJSONGeometryType.MULTI_POLYGON) {
                int alphaFill = (int) ((float) representation.getFillOpacity() * 0xFF);
                // A fill opacity of exactly 0, or one small enough to truncate to 0 (0.003*255 =
                // 0.765), is treated as unset and replaced by alpha 51, hex "33".
                if (alphaFill == 0) {
                    alphaFill = (int) (DEFAULT_POLYGON_OPACITY * 0xFF);
                }

                // With no fill color, or one parseColor rejects, the fill becomes the fixed RGB
                // (51, 0, 51) at the computed alpha, so the opacity still applies.
                String tgColorFill = representation.getFillColor();
                if (tgColorFill != null) {
                    tgColorFill = tgColorFill.replace("#", "");
                    String argbTGColorFill = "#" + String.format("%02x", alphaFill) + tgColorFill;

                    try {
                        setFillColor(Color.parseColor(argbTGColorFill));
                    } catch (IllegalArgumentException e) {
                        setFillColor(Color.argb(alphaFill, 51, 0, 51)); // default color
                    }
                } else {
                    setFillColor(Color.argb(alphaFill, 51, 0, 51)); // default color
                }
            }

        } else {
            setLineColor(Color.DKGRAY);
            setLineWidth(DEFAULT_POLYLINE_WIDTH);
        }

    }

    public String getId() {
        return m_tgEventMapFeature.getId();
    }

    public String getKey() {return m_tgEventMapFeature.getKey(); }

    /**
     * Returns null when the icon properties are absent, but the representation itself must be
     * present.
     */
    public String getIconName() {
        return m_tgEventMapFeature.getRepresentation().getIconProperties() != null ?
                m_tgEventMapFeature.getRepresentation().getIconProperties().getImage() : null;
    }

    public String getDelayIconName() {
        return m_tgEventMapFeature.getRepresentation().getDelayIconProperties() != null ?
                m_tgEventMapFeature.getRepresentation().getDelayIconProperties().getImage() : null;
    }

    public LatLngBounds getBounds() {
        return m_tgEventMapFeature.getBounds().asLatLngBounds();
    }

    /**
     * Returns the width update() last wrote into the representation, narrowed from double to
     * float.
     */
    public float getLineWidth() {
        return (float) m_tgEventMapFeature.getRepresentation().getLineWidth();
    }
    public void setLineWidth(float lineWidth) {
        m_tgEventMapFeature.getRepresentation().setLineWidth(lineWidth);
    }

    public boolean getHideIcon() {
        return m_tgEventMapFeature.getRepresentation().getHideIcon();
    }

    public boolean isExtentAlwaysVisible() {
        return m_tgEventMapFeature.getRepresentation().getExtentAlwaysVisible();
    }

    /**
     * A missing computed geometry is reported as UNKNOWN, which the switch-based helpers route to
     * their default branch.
     */
    public GeoJSONGeometryType getGeometryType() {
        GeoJSONGeometryType type = GeoJSONGeometryType.UNKNOWN;
        if (m_tgEventMapFeature.getComputedGeometry() != null) {
            type = m_tgEventMapFeature.getComputedGeometry().getType();
        }

        return type;
    }

    /**
     * True when getPrimaryCoordinates finds at least one anchor. A missing geometry, an
     * unsupported type or polygons whose centroids are all empty give false.
     */
    public boolean haveValidLocation() {
        List<LatLng> primaryCoordinates = getPrimaryCoordinates();

        return primaryCoordinates.size() > 0;
    }

    /**
     * Picks one anchor per part for placing markers: the point itself, every point of a
     * multipoint, the middle vertex of each line, or each polygon's centroid. The middle vertex is
     * index size/2, which is vertex 2 for both a 4-vertex and a 5-vertex line. JTS holds longitude
     * in x and latitude in y, hence LatLng(y, x).
     */
    public List<LatLng> getPrimaryCoordinates() {
        ArrayList<LatLng> primaryCoordinates = new ArrayList<>();

        if (m_tgEventMapFeature.getComputedGeometry() != null) {

            switch (getGeometryType()) {
                case POINT:
                    // getPoints yields exactly one element for a POINT geometry, so index 0 is its
                    // coordinate.
                    primaryCoordinates.add(getPoints(m_tgEventMapFeature.getComputedGeometry()).get(0));
                    break;

                case MULTI_POINT:
                    primaryCoordinates.addAll(getPoints(m_tgEventMapFeature.getComputedGeometry()));
                    break;

                case LINE_STRING: {
                    // A LINE_STRING produces a single path from getPath, so only entry 0 exists.
                    List<LatLng> path = getPath().get(0);
                    LatLng pathCoordinate = path.get(path.size() / 2);
                    primaryCoordinates.add(pathCoordinate);
                    break;

                }

                case MULTI_LINE_STRING:
                    for (List<LatLng> path : getPath()) {
                        LatLng pathCoordinate = path.get(path.size() / 2);
                        primaryCoordinates.add(pathCoordinate);
                    }
                    break;

                case POLYGON:
                    Geometry geometry = m_tgEventMapFeature.getComputedGeometry().getGeometry();
                    Polygon polygon = (Polygon) geometry;

                    // The centroid is the area's center of mass and can fall outside a concave
                    // polygon.
                    Point center = polygon.getCentroid();
                    if (!center.isEmpty()) {
                        primaryCoordinates.add(new LatLng(center.getY(), center.getX()));
                    } else {
                        CrcLogger.LOG_WARNING(LOG_TAG, "Center point is empty. Cannot determine centroid");
                    }
                    break;

                case MULTI_POLYGON:
                    MultiPolygon multiPolygon = (MultiPolygon) m_tgEventMapFeature.getComputedGeometry().getGeometry();
                    int numPolygons = multiPolygon.getNumGeometries();

                    // Each member polygon contributes its own centroid, so there is one entry per
                    // part with a non-empty centroid.
                    for (int polygonIndex = 0; polygonIndex < numPolygons; polygonIndex++) {
                        Polygon multiPolygonPolygon = (Polygon) multiPolygon.getGeometryN(polygonIndex);
                        Point multiPolygonCenter = multiPolygonPolygon.getCentroid();
                        if (!multiPolygonCenter.isEmpty()) {
                            primaryCoordinates.add(new LatLng(multiPolygonCenter.getY(), multiPolygonCenter.getX()));
                        } else {
                            CrcLogger.LOG_WARNING(LOG_TAG, "Center point is empty. Cannot determine centroid");
                        }
                    }
                    break;

                default:
                    CrcLogger.LOG_WARNING(LOG_TAG, "Unsupported Geometry Type " + getGeometryType());
                    break;
            }
        }

        return primaryCoordinates;
    }

    /**
     * Compute the primary points and only return primary points that fall within the given map bounds
     *
     * @param mapBounds The map bounds used to filter coordinates
     * @return A list of primary coordinates  within given map bounds
     */
    public List<LatLng> primaryCoordinatesUsingBounds(LatLngBounds mapBounds) {
        // Uses the same per-type anchors as getPrimaryCoordinates, but clipped to the viewport.
        // Points are kept only if inside the bounds, and lines use the middle of their visible
        // vertices. Polygons use the centroid of their overlap with the bounds. Parts wholly off
        // screen add nothing, so the list may be empty.
        ArrayList<LatLng> primaryCoordinates = new ArrayList<>();

        if (m_tgEventMapFeature.getComputedGeometry() != null) {

            switch (getGeometryType()) {
                case POINT:
                    LatLng point = getPoints(m_tgEventMapFeature.getComputedGeometry()).get(0);
                    if (mapBounds.contains(point)) {
                        primaryCoordinates.add(point);
                    }
                    break;

                case MULTI_POINT:
                    List<LatLng> points = getPoints(m_tgEventMapFeature.getComputedGeometry());
                    for (LatLng multiPoint : points) {
                        if (mapBounds.contains(multiPoint)) {
                            primaryCoordinates.add(multiPoint);
                        }
                    }
                    break;

                case LINE_STRING: {
                    List<LatLng> path = getPath().get(0);
                    LatLng pathCoordinate = primaryCoordinateFromLineString(path, mapBounds);
                    if (pathCoordinate != null) {
                        primaryCoordinates.add(pathCoordinate);
                    }

                    break;
                }

                case MULTI_LINE_STRING:
                    for (List<LatLng> path : getPath()) {
                        LatLng pathCoordinate = primaryCoordinateFromLineString(path, mapBounds);
                        if (pathCoordinate != null) {
                            primaryCoordinates.add(pathCoordinate);
                        }
                    }
                    break;


                case POLYGON:
                    Geometry geometry = m_tgEventMapFeature.getComputedGeometry().getGeometry();
                    Polygon polygon = (Polygon) geometry;

                    // A null result means the polygon does not overlap the view as a single piece,
                    // or the intersection failed; such polygons are skipped.
                    if (centroidOfPolygonAndMapBounds(polygon, mapBounds) != null) {
                        primaryCoordinates.add(centroidOfPolygonAndMapBounds(polygon, mapBounds));
                    }

                    break;

                case MULTI_POLYGON:
                    MultiPolygon multiPolygon = (MultiPolygon) m_tgEventMapFeature.getComputedGeometry().getGeometry();
                    int numPolygons = multiPolygon.getNumGeometries();

                    for (int polygonIndex = 0; polygonIndex < numPolygons; polygonIndex++) {
                        Polygon multiPolygonPolygon = (Polygon) multiPolygon.getGeometryN(polygonIndex);
                        if (centroidOfPolygonAndMapBounds(multiPolygonPolygon, mapBounds) != null) {
                            primaryCoordinates.add(centroidOfPolygonAndMapBounds(multiPolygonPolygon, mapBounds));
                        }
                    }
                    CrcLogger.LOG_WARNING(LOG_TAG, "Unsupported Geometry Type "  + getGeometryType());
                    break;

                default:
                    CrcLogger.LOG_WARNING(LOG_TAG, "Unsupported Geometry Type "  + getGeometryType());
                    break;
            }
        }

        return primaryCoordinates;
    }

    /**
     * Clips the polygon to the viewport rectangle and returns the clipped area's centroid as a
     * LatLng. Only a single Polygon result is used. An overlap split into several pieces comes
     * back as a MultiPolygon and yields null, and so do an empty centroid and a TopologyException.
     */
    private LatLng centroidOfPolygonAndMapBounds(Polygon polygon, LatLngBounds mapBounds) {
        LatLng centroid = null;

        try {
            // The viewport polygon uses raw degrees, with x as longitude and y as latitude,
            // matching the feature geometry it is intersected with.
            GeometryFactory factory = new GeometryFactory();
            Polygon mapPolygon = createPolygonFromMapBounds(mapBounds, factory);
            Geometry intersection = mapPolygon.intersection(polygon);
            if (intersection instanceof Polygon) {
                Point center = intersection.getCentroid();

                if (center != null && !center.isEmpty()) {
                    centroid = new LatLng(center.getY(), center.getX());
                }
            }

        } catch (TopologyException topologyException) {
            // the intersection can fail with a topology exception for some geometries
            CrcLogger.LOG_WARNING(LOG_TAG, "Topology exception when determining centroid. " +
                    "Reason is " + topologyException.toString());
        }

        return centroid;
    }

    /**
     * Create a polygon from map bounds which represents the four(4) sides of map view.
     *
     * @return A polygon used to filter out polygons that fall outside of map bounds
     */
    private Polygon createPolygonFromMapBounds(LatLngBounds mapBounds, GeometryFactory factory) {
        // Five slots are needed because a JTS LinearRing must be closed, with its last coordinate
        // equal to its first. The coordinates are edited in place through getCoordinate. The ring
        // runs NE, NW, SW, SE and back to NE: for SW(10, 20) and NE(12, 24) the (x, y) pairs are
        // (24,12), (20,12), (20,10), (24,10), (24,12).
        CoordinateSequence coordinateSequence = new CoordinateArraySequence(5);

        Coordinate coordinate = coordinateSequence.getCoordinate(0);
        coordinate.x = mapBounds.northeast.longitude;
        coordinate.y = mapBounds.northeast.latitude;

        coordinate = coordinateSequence.getCoordinate(1);
        coordinate.x = mapBounds.southwest.longitude;
        coordinate.y = mapBounds.northeast.latitude;

        coordinate = coordinateSequence.getCoordinate(2);
        coordinate.x = mapBounds.southwest.longitude;
        coordinate.y = mapBounds.southwest.latitude;

        coordinate = coordinateSequence.getCoordinate(3);
        coordinate.x = mapBounds.northeast.longitude;
        coordinate.y = mapBounds.southwest.latitude;

        coordinate = coordinateSequence.getCoordinate(4);
        coordinate.x = mapBounds.northeast.longitude;
        coordinate.y = mapBounds.northeast.latitude;

        // The rectangle has no holes, hence the null interior-ring array.
        LinearRing linearRing = new LinearRing(coordinateSequence, factory);
        return new Polygon(linearRing, null, factory);
    }

    /**
     * Keeps the line's vertices that fall inside the bounds, in order, and returns the middle one
     * (index size/2, so the second of three). Only vertices are tested, so a segment crossing the
     * view with both ends outside gives null.
     */
    private LatLng primaryCoordinateFromLineString(List<LatLng> points , LatLngBounds mapBounds) {
        ArrayList<LatLng> pointsFromBounds = new ArrayList<>();

        for (LatLng point : points) {
           if (mapBounds.contains(point)) {
               pointsFromBounds.add(point);
           }
        }

        if (pointsFromBounds.size() > 0) {
            return pointsFromBounds.get(pointsFromBounds.size()/2);
        } else {
            return null;
        }
    }

    /**
     * Converts POINT or MULTI_POINT geometry to LatLngs. Any other type logs an error and returns
     * an empty list.
     */
    private List<LatLng> getPoints(GeoJSONGeometry geometry) {

        ArrayList<LatLng> coordinates = new ArrayList<>();

        switch (geometry.getType()) {

            case POINT:
                coordinates.add(coordinateToLatLng(geometry.getGeometry().getCoordinate()));
                break;

            case MULTI_POINT:
                MultiPoint multiPoint = (MultiPoint) geometry.getGeometry();
                for (Coordinate coordinate : multiPoint.getCoordinates()) {
                    coordinates.add(coordinateToLatLng(coordinate));
                }
                break;

            default:
                CrcLogger.LOG_ERROR(LOG_TAG, "Incorrect type sent to getPoints() " + geometry.getType());
                break;
        }
        return coordinates;
    }

    /**
     * Returns the drawable outlines in member order: one list per line string or per polygon
     * exterior ring. Points and unknown types give an empty list. Polygon rings are closed, so
     * their last vertex repeats the first.
     */
    public List<List<LatLng>> getPath() {
        ArrayList<List<LatLng>> path = new ArrayList<>();

        GeoJSONGeometry geometry = m_tgEventMapFeature.getComputedGeometry();

        if (geometry != null) {

            switch (getGeometryType()) {
                case LINE_STRING:
                    List<LatLng> latLngs = getLatLngFromLineString((LineString) geometry.getGeometry());
                    path.add(latLngs);
                    break;

                case MULTI_LINE_STRING:
                    MultiLineString multiLineString = (MultiLineString) geometry.getGeometry();
                    int numIterations = multiLineString.getNumGeometries();

                    for (int index = 0; index < numIterations; index++) {
                        List<LatLng> lineStringPath = getLatLngFromLineString((LineString) multiLineString.getGeometryN(index));
                        path.add(lineStringPath);
                    }

                    break;


                case POLYGON:
                    List<LatLng> latLngsFromPolygon = getLatLngFromPolygon((Polygon) geometry.getGeometry());
                    path.add(latLngsFromPolygon);
                    break;

                case MULTI_POLYGON:
                    MultiPolygon multiPolygon = (MultiPolygon) geometry.getGeometry();
                    int numPolygons = multiPolygon.getNumGeometries();

                    for (int polygonIndex = 0; polygonIndex < numPolygons; polygonIndex++) {
                        List<LatLng> polygonPath = getLatLngFromPolygon((Polygon) multiPolygon.getGeometryN(polygonIndex));
                        path.add(polygonPath);
                    }

                    break;

                default:
                    CrcLogger.LOG_WARNING(LOG_TAG, "Unsupported geometry type " + getGeometryType());
                    break;
            }

        }

        return path;
    }

    /**
     * Holds the ARGB value from update(); setLineColor can override it until the next update().
     */
    public int getLineColor() {
        return m_lineColor;
    }
    public void setLineColor(int lineColor) {
        m_lineColor = lineColor;
    }

    public int getFillColor() {
        return m_fillColor;
    }
    public void setFillColor(int fillColor) {
        m_fillColor = fillColor;
    }
    /**
     * Returns the raw representation value, not the defaulted alpha used for the fill color, so it
     * can be 0 even while the drawn fill uses alpha 51.
     */
    public double getFillOpacity() {
        return m_tgEventMapFeature.getRepresentation().getFillOpacity();
    }

    public ArrayList<DetourInfo> getDetours() { return m_tgEventMapFeature.getDetours(); }

    /**
     * True when the stored bounds collapse to one position, with southwest equal to northeast in
     * both latitude and longitude by exact double comparison. A multipoint whose points coincide
     * also qualifies.
     */
    public boolean isPointGeometry(){

        LatLngBounds bounds = getBounds();

        if (bounds != null &&
            (bounds.southwest.latitude == bounds.northeast.latitude) &&
            (bounds.southwest.longitude == bounds.northeast.longitude)){
            return true;
        }

        return false;
    }

    public int getPriority() {
        return m_tgEventMapFeature.getPriority();
    }



    // ########## START Distance And Direction From User Location Listener
    public interface EventMapFeatureDistanceAndDirectionListener {
        /**
         * Called synchronously from setDistanceAndDirectionFromUserLocationWithSector after both
         * fields have been updated.
         */
        void onEventMapFeatureUpdatedDistanceAndDirection(EventMapFeature eventMapFeature);
    }

    public void setDistanceAndDirectionListener(EventMapFeatureDistanceAndDirectionListener listener) {
        m_distanceAndDirectionListener = listener;
    }

    /**
     * Asks the sector for the distance and direction to the computed geometry, stores both, then
     * notifies the listener, so the callback already sees the new values. Without a geometry both
     * keep their previous values and no callback fires.
     */
    public void setDistanceAndDirectionFromUserLocationWithSector(KnowledgeConeSector knowledgeConeSector) {
        if (m_tgEventMapFeature.getComputedGeometry() != null) {
            DistanceAndDirectionPair distanceAndDirectionPair =
                    knowledgeConeSector.getDistanceAndDirectionFromGeometry(m_tgEventMapFeature.getComputedGeometry());
            m_distanceFromUserLocation = distanceAndDirectionPair.distance;
            m_directionFromUserLocation = distanceAndDirectionPair.direction;

            // Callback listener because EventMapFeature has updated the distance and direction from user location
            if (m_distanceAndDirectionListener != null) {
                m_distanceAndDirectionListener.onEventMapFeatureUpdatedDistanceAndDirection(this);
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Computed geometry is null and we cannot set Distance and Direction from User Location");
        }
    }

    /**
     * Returns the value from the last sector update, the parceled value, or 0 if neither has
     * happened.
     */
    public double getDistanceFromUserLocation() {
        return m_distanceFromUserLocation;
    }

    public double getDirectionFromUserLocation() {
        return m_directionFromUserLocation;
    }
    // ########## END Distance And Direction From User Location Listener



    public static final Comparator<EventMapFeature> DISTANCE_AND_DIRECTION_COMPARATOR = new Comparator<EventMapFeature>() {
        // Orders by direction ascending, then by distance ascending when directions are equal. For
        // example (direction 10, distance 5) sorts before (10, 8), which sorts before (20, 1).
        // Comparison uses < and >, so a NaN direction falls through to the distance test.
        @Override
        public int compare(EventMapFeature featureOne, EventMapFeature featureTwo) {

            if (featureOne.m_directionFromUserLocation < featureTwo.m_directionFromUserLocation) {
                return -1;
            } else if (featureOne.m_directionFromUserLocation > featureTwo.m_directionFromUserLocation) {
                return 1;
            } else {

                if (featureOne.m_distanceFromUserLocation < featureTwo.m_distanceFromUserLocation) {
                    return -1;
                } else if (featureOne.m_distanceFromUserLocation > featureTwo.m_distanceFromUserLocation) {
                    return 1;
                } else {
                    return 0;
                }

            }
        }
    };

    /**
     * Link to the owning report; it is set by callers and is not parceled.
     */
    public EventReport getEventReport() {
        return m_eventReport;
    }

    public void setEventReport(EventReport eventReport) {
        m_eventReport = eventReport;
    }

    /**
     * Returns the underlying JTS geometry, or null when there is no computed geometry.
     */
    public Geometry getGeometry (){

        if (m_tgEventMapFeature.getComputedGeometry() != null) {
            return m_tgEventMapFeature.getComputedGeometry().getGeometry();
        } else {
            return null;
        }

    }

    public Date getTellMeLastPlayedDate() {
        return m_tellMeLastPlayedDate;
    }

    public void setTellMeLastPlayedDate(Date tellMeLastPlayedDate) {
        m_tellMeLastPlayedDate = tellMeLastPlayedDate;
    }

    public boolean includeTrafficDisplay() {
        return m_tgEventMapFeature.getRepresentation().getIncludeTrafficDisplay();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The extra distance and direction entries are stored and restored by the parcel
        // constructor.
        Bundle bundle = new Bundle(4);

        // Only these four entries are written; the listener and event report are left out. The
        // line width travels inside the model's representation.
        bundle.putParcelable(TG_EVENT_MAP_FEATURE_KEY, m_tgEventMapFeature);
        bundle.putDouble("distanceFromUserLocation", m_distanceFromUserLocation);
        bundle.putDouble("directionFromUserLocation", m_directionFromUserLocation);
        bundle.putSerializable(EVENT_MAP_FEATURE_TELL_ME_LAST_PLAYED_KEY, m_tellMeLastPlayedDate);

        parcel.writeBundle(bundle);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper apiResponseWrapper) {
        // On success, a TGEventMapFeature first instance is applied through update() and null is
        // returned. A success carrying anything else returns a new ApiError with code 1001, and a
        // failed request returns the wrapper's own error. The instanceof test also rejects null.
        Object requestResult = apiResponseWrapper.getFirstInstance();
        ApiError error = null;
        if (apiResponseWrapper.wasRequestSuccessful()) {
            if (requestResult != null && requestResult instanceof TGEventMapFeature) {
                TGEventMapFeature tgEventMapFeature = (TGEventMapFeature) requestResult;
                update(tgEventMapFeature);
            } else {
                CrcLogger.LOG_ERROR(LOG_TAG, "Response from server is not a valid TGEventMapFeature instance");
                error = new ApiError();
                error.setErrorCode(1001);
                error.setMessage("Unable to process event map feature update");
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Response from server was not successful. Reason is " + apiResponseWrapper.getErrorMessage());
            error = apiResponseWrapper.getError();
        }

        return error;
    }

    private List<LatLng> getLatLngFromLineString(LineString lineString) {
        // Copies every vertex in order, converting x/y to latitude/longitude, into a list presized
        // to the vertex count.
        int numPoints = lineString.getNumPoints();
        ArrayList<LatLng> latLngs = new ArrayList<>(numPoints);

        for (int index = 0; index < numPoints; index++) {
            Coordinate currentCoordinate = lineString.getCoordinateN(index);
            latLngs.add(coordinateToLatLng(currentCoordinate));
        }

        return latLngs;
    }

    private LatLng coordinateToLatLng(Coordinate coordinate) {
        return new LatLng(coordinate.y, coordinate.x);
    }

    private List<LatLng> getLatLngFromPolygon(Polygon polygon) {
        // We have to use getExteriorRing because inner rings are holes and will be excluded
        // by using polygon.getCoordinates().

        LineString ring = polygon.getExteriorRing();

        return getLatLngFromLineString(ring);
    }

    @Override
    public String getURL(Context context) {
        // Joins the base URL, "/eventMapFeatures/" and the percent-encoded id, so an id such as "a
        // b" becomes "a%20b".
        EventReportsController controller = EventReportsController.getSharedInstance();
        String baseURL = controller.getURL();
        return baseURL + "/eventMapFeatures/" + Uri.encode(getId());
    }

    @Override
    public void fetch(Context context) {
        // Both overloads pass TGEventMapFeature.class to the base fetch, one without query
        // parameters and one with them.
        fetch(context, TGEventMapFeature.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> queryParameters) {
        fetch(context, TGEventMapFeature.class, queryParameters, null);
    }

    /**
     * Required by Parcelable; it delegates to the private parcel constructor.
     */
    public static final Parcelable.Creator<EventMapFeature> CREATOR = new Creator<EventMapFeature>() {
        @Override
        public EventMapFeature createFromParcel(Parcel parcel) {
            return new EventMapFeature(parcel);
        }

        @Override
        public EventMapFeature[] newArray(int size) {
            return new EventMapFeature[size];
        }
    };

}
