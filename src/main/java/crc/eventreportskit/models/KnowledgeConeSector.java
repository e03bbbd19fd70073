package crc.eventreportskit.models;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import crc.apikit.CrcLogger;
import crc.apikit.DistanceAndDirectionPair;
import crc.apikit.geometries.GeoJSONGeometry;
import crc.apikit.geometries.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a sector of a knowledge cone.
 */
public class KnowledgeConeSector  {

    private static final String LOG_TAG = "KnowledgeConeSector";

    /**
     * The angle of a sub-sector of the wedge.  This is used when approximating a wedge with a
     * polygon.
     */
    private static final double SUBSECTOR_ANGLE = (Math.PI / 9);

    private static final double TWO_PI = (2.0 * Math.PI);

    /**
     * Features with a priority number above this are skipped by getContainedEventMapFeatures;
     * larger numbers mean lower importance.
     */
    private static final int EVENT_MAP_FEATURE_MAX_PRIORITY = 5;

    private GeometryFactory m_geometryFactory;

    private Location m_originLocation;  //The origin location of the sector
    private double m_direction;         //The direction of the sector, stated as angle in radians on the interval [0,2 PI)
    private double m_radius;            //The radius of the sector in meters
    private double m_angle;             //The angle of the sector in radians.  2PI or more means a full circle.

    private LatLng m_firstCoordinate;
    private LatLng m_secondCoordinate;

    private Polygon m_polygon;          //The backing polygon of the sector

    /**
     * Defaults to a full circle. The origin must be set before any geometry call, because the
     * polygon builders and distance methods dereference it.
     */
    public KnowledgeConeSector() {

        this.m_geometryFactory = new GeometryFactory();
        this.m_angle = TWO_PI;
    }

    public Location getOriginLocation() {
        return m_originLocation;
    }

    /**
     * Setter for the origin location of the sector.
     *
     * @param originLocation the location defining the origin of the sector
     */
    public void setOriginLocation(Location originLocation) {
        this.m_originLocation = originLocation;
        // Each shape setter clears the cached polygon so the next getPolygon rebuilds it from the
        // new values.
        this.m_polygon = null;  //Force recreation of backing polygon
    }

    /**
     * Set the radius of the sector in meters.
     *
     * @param radius A non-negative radius, in meters
     */
    public void setRadius(double radius) {

        if (radius < 0) {
            throw new IllegalArgumentException("Radius must be non-negative");
        }

        this.m_radius = radius;
        this.m_polygon = null;  //Force recreation of backing polygon
    }

    /**
     * Set the angle of the wedge in radians.
     *
     * @param angle Any double value will do; values of 2*PI or more give a full circle
     */
    public void setAngle(double angle) {
        this.m_angle = angle;
        this.m_polygon = null;  //Force recreation of backing polygon
    }

    /**
     * Set the direction of the sector in radians.  Direction is measured as a
     * Cartesian angle and must be on the interval [0, 2 PI).
     *
     * @param direction the direction of the sector, measured as a Cartesian
     *                  angle in radians on the interval [0, 2 PI)
     */
    public void setDirection(double direction) {

        // Only the upper bound is checked; negative directions are accepted.
        if (direction >= (2.0 * Math.PI)) {
            throw new IllegalArgumentException("Direction must be on the interval [0,2 PI)");
        }

        this.m_direction = direction;
        this.m_polygon = null;  //Force recreation of backing polygon
    }

    /**
     * Set the direction of the sector using compass bearing
     *
     * @param direction the direction of the sector, measured as a compass bearing
     */
    public void setDirectionWithCompassBearing(double direction) {

        // Compass bearings go clockwise from north, whereas the wedge math uses counter-clockwise
        // angles from east, so the value is converted first.
        double cartesianAngle = GeoUtils.getCartesianAngleFromBearing(direction);
        setDirection(cartesianAngle);
    }

    public void setFirstCoordinate(LatLng firstCoordinate) {
        this.m_firstCoordinate = firstCoordinate;
    }

    public LatLng getFirstCoordinate() {
        return this.m_firstCoordinate;
    }

    public void setSecondCoordinate(LatLng secondCoordinate) {
        this.m_secondCoordinate = secondCoordinate;
    }

    public LatLng getSecondCoordinate() {
        return this.m_secondCoordinate;
    }

    /**
     * Check whether the sector contains a lat/long
     *
     * @param latitude Latitude pair
     * @param longitude Longitude pair
     *
     * @return True if the point falls within the sector, false otherwise
     */
    public boolean contains(double latitude, double longitude) {

        // Hit-testing works in raw lat/long degree space, the same space the polygon is built in.
        Point point = getInternalPointRepresentation(latitude, longitude);
        return getPolygon().contains(point);
    }

    /**
     * Check whether the sector contains a {@link LatLng}
     *
     * @param latLng the {@link LatLng} to check
     *
     * @return True if the point falls within the sector, false otherwise
     */
    public boolean contains(LatLng latLng) {

        return contains(latLng.latitude, latLng.longitude);
    }

    /**
     * Check whether the sector contains an Android {@link Location}
     *
     * @param location the Android {@link Location} to check
     *
     * @return True if the point falls within the sector, false otherwise
     */
    public boolean contains(Location location) {
        return contains(location.getLatitude(), location.getLongitude());
    }

    /**
     * Given a list of {@link EventMapFeature}, return a new
     * list containing only FEATUREs that fall within this sector.  The new list is sorted
     * with {@link EventMapFeature#DISTANCE_AND_DIRECTION_COMPARATOR}.
     *
     * @param eventMapFeatureList The list to check
     *
     * @return A list of FEATUREs containing only items from the input list that
     *          intersect the sector
     */
    public List<EventMapFeature> getContainedEventMapFeatures(List<EventMapFeature> eventMapFeatureList) {

        List<EventMapFeature> newList = new ArrayList<>();

        //Compute polygon for hit-testing and calculate distance to the FEATUREs inside the sector
        Polygon polygon = getPolygon();

        // Iterates over a copy. Each feature still gets its distance and direction set, and that
        // shared feature is changed even when it is then left out of the result.
        List<EventMapFeature> listCopy = new ArrayList<>(eventMapFeatureList.size());
        listCopy.addAll(eventMapFeatureList);
        for (EventMapFeature eventMapFeature : listCopy) {

            //filter out events with a high (and therefore low) priority
            if (eventMapFeature.getPriority() > EVENT_MAP_FEATURE_MAX_PRIORITY) {
                continue;
            }

            //add those that intersect the sector
            eventMapFeature.setDistanceAndDirectionFromUserLocationWithSector(this);
            if (eventMapFeature.getGeometry() != null) {
                if (polygon.intersects(eventMapFeature.getGeometry())) {
                    newList.add(eventMapFeature);
                }
            }
        }

        Collections.sort(newList, EventMapFeature.DISTANCE_AND_DIRECTION_COMPARATOR);
        return newList;
    }

    /**
     * Get the distance in meters and the bearing from the origin location of the sector
     * to the provided {@link GeoJSONGeometry}.  For a point, polygon or multi-point the
     * target is the point, the centroid of the polygon or the first coordinate of the
     * multi-point.  For a line string, the distance is to the nearest point and the
     * direction is to the middle point (in index); a multi-line string uses its line
     * string at index 0 the same way.  For a multi-polygon, the target is the polygon
     * whose centroid is closest to the sector's origin location.
     * <p>
     * If a multi-polygon is empty or the geometry type is unsupported, the
     * distance is set to {@link Double#MAX_VALUE}.
     *
     * @param geometry The geometry to calculate the distance to.
     *
     * @return A {@link DistanceAndDirectionPair} representing distance and direction to the provided geometry.
     */
    public DistanceAndDirectionPair getDistanceAndDirectionFromGeometry(GeoJSONGeometry geometry) {

        // Distance stays MAX_VALUE for unsupported types and empty multi-polygons; the bearing
        // then stays 0.
        double distance = Double.MAX_VALUE;
        double directionToGeometry = 0.0;

        // One scratch Location is reused for each probe point.
        Location location = new Location("");

        switch (geometry.getType()) {
            case POINT:

                Point point = (Point) geometry.getGeometry();
                location.setLatitude(point.getY());
                location.setLongitude(point.getX());
                distance = m_originLocation.distanceTo(location);
                directionToGeometry = m_originLocation.bearingTo(location);

                break;
            case MULTI_POINT:

                MultiPoint multiPoint = (MultiPoint) geometry.getGeometry();
                Coordinate firstCoordinate = multiPoint.getCoordinate();
                location.setLatitude(firstCoordinate.y);
                location.setLongitude(firstCoordinate.x);

                distance = m_originLocation.distanceTo(location);
                directionToGeometry = m_originLocation.bearingTo(location);

                break;
            case LINE_STRING:

                LineString lineString = (LineString) geometry.getGeometry();

                int numberOfPoints = lineString.getNumPoints();
                // Middle by index, e.g. 5 points gives index 2; this is not the geometric
                // midpoint.
                int middlePointIndex = numberOfPoints / 2;
                distance = Double.MAX_VALUE;

                for (int i = 0; i < numberOfPoints; i++) {

                    Point pointOfLine = lineString.getPointN(i);
                    location.setLatitude(pointOfLine.getY());
                    location.setLongitude(pointOfLine.getX());

                    distance = Math.min(distance, m_originLocation.distanceTo(location));

                    if (i == middlePointIndex) {
                        directionToGeometry = m_originLocation.bearingTo(location);
                    }
                }

                break;
            case MULTI_LINE_STRING:

                MultiLineString multiLineString = (MultiLineString) geometry.getGeometry();

                // Only line string 0 is considered; an empty multi-line string would fail here.
                LineString firstLineString = (LineString) multiLineString.getGeometryN(0);

                int numberOfPointsOnLine = firstLineString.getNumPoints();
                int middleIndex = numberOfPointsOnLine / 2;

                distance = Double.MAX_VALUE;

                for (int i = 0; i < numberOfPointsOnLine; i++) {

                    Point pointOfMultiLine = firstLineString.getPointN(i);
                    location.setLatitude(pointOfMultiLine.getY());
                    location.setLongitude(pointOfMultiLine.getX());

                    distance = Math.min(distance, m_originLocation.distanceTo(location));

                    if (i == middleIndex) {
                        directionToGeometry = m_originLocation.bearingTo(location);
                    }
                }

                break;
            case POLYGON:

                Polygon polygon = (Polygon) geometry.getGeometry();

                Point idealPoint = polygon.getCentroid();
                location.setLatitude(idealPoint.getY());
                location.setLongitude(idealPoint.getX());

                distance = m_originLocation.distanceTo(location);
                directionToGeometry = m_originLocation.bearingTo(location);

                break;
            case MULTI_POLYGON:

                MultiPolygon multiPolygon = (MultiPolygon) geometry.getGeometry();

                int numberOfPolygons = multiPolygon.getNumGeometries();

                distance = Double.MAX_VALUE;

                for (int i = 0; i < numberOfPolygons; i++) {

                    Polygon polygonElement = (Polygon) multiPolygon.getGeometryN(i);

                    Point polygonCenter = polygonElement.getCentroid();
                    // A new Location per polygon, because the chosen one's bearing is computed
                    // later, after its distance test.
                    Location polygonLocation = new Location("");
                    polygonLocation.setLatitude(polygonCenter.getY());
                    polygonLocation.setLongitude(polygonCenter.getX());

                    double currentDistance = m_originLocation.distanceTo(polygonLocation);

                    if (currentDistance < distance) {
                        distance = currentDistance;
                        directionToGeometry = m_originLocation.bearingTo(polygonLocation);
                    }
                }

                break;
            default:
                CrcLogger.LOG_WARNING(LOG_TAG, "Calculating distance to unsupported geometry");
                break;
        }

        // Convert to positive bearing if needed
        if (directionToGeometry < 0) {
            directionToGeometry += 360;
        }

        return new DistanceAndDirectionPair(distance, directionToGeometry);
    }

    @Override
    public String toString() {
        return (getClass().getName() + " angle:" + m_angle + " radius:" + m_radius + " direction:" + m_direction
                + " originLocation:(" + m_originLocation.getLatitude() + "," + m_originLocation.getLongitude() + ")");
    }

    /**
     * Get the {@link Polygon} representation of the sector, creating it if needed.
     *
     * @return The polygon
     */
    public Polygon getPolygon() {

        if (m_polygon == null) {
            // Angles of 2*PI or more give the circle; any smaller angle, including negatives, goes
            // to the wedge builder.
            if (m_angle < TWO_PI) {
                m_polygon = getWedge();
            } else {
                m_polygon = getCircle();
            }
        }

        return m_polygon;
    }

    /**
     * Generate a polygon to represent the sector using many discrete
     * edges.  This is used for intersection testing.
     *
     * @return The wedge as a polygon
     */
    private Polygon getWedge() {

        double originLatitude = m_originLocation.getLatitude();
        double originLongitude = m_originLocation.getLongitude();

        //Create a polygon so we can test whether it contains a point or another geometry
        int numberOfSubSectors = Math.max(1, (int) Math.floor((m_angle) / SUBSECTOR_ANGLE));

        CoordinateArraySequence coordinateArraySequence =
                new CoordinateArraySequence(numberOfSubSectors + 3); /* +3 because the first and last coordinate are both origin pairs and counters start at zero */
        // The radius is converted to degrees separately per axis, because a degree of longitude
        // shrinks with latitude; both scales use the origin's latitude, so the shape is an
        // approximation.
        double latitudeOfRadiusInGeowedgeVertexSpace = m_radius / GeoUtils.getLatitudinalMetersPerDegreeAtLatitude(originLatitude);
        double longitudeOfRadiusInGeowedgeVertexSpace = m_radius / GeoUtils.getLongitudinalMetersPerDegreeAtLatitude(originLatitude);

        int coordinateIndex = 0;

        //We start at the origin
        Coordinate currentCoordinate = coordinateArraySequence.getCoordinate(coordinateIndex++);
        currentCoordinate.x = originLongitude;
        currentCoordinate.y = originLatitude;

        //Lay out the first point
        double angleSum = m_direction - ((m_angle) / 2);
        currentCoordinate = coordinateArraySequence.getCoordinate(coordinateIndex++);
        currentCoordinate.x = originLongitude + (longitudeOfRadiusInGeowedgeVertexSpace * Math.cos(angleSum));
        currentCoordinate.y = originLatitude + (latitudeOfRadiusInGeowedgeVertexSpace * Math.sin(angleSum));

        //Find the vertices around the arc
        for (int count = 0; count < numberOfSubSectors - 1; count++) {
            angleSum = (m_direction - ((m_angle) / 2)) + (count + 1.0) *  SUBSECTOR_ANGLE;
            currentCoordinate = coordinateArraySequence.getCoordinate(coordinateIndex++);
            currentCoordinate.x = originLongitude + (longitudeOfRadiusInGeowedgeVertexSpace * Math.cos(angleSum));
            currentCoordinate.y = originLatitude + (latitudeOfRadiusInGeowedgeVertexSpace * Math.sin(angleSum));
        }

        //Lay out the last point
        angleSum = m_direction + ((m_angle) / 2);
        currentCoordinate = coordinateArraySequence.getCoordinate(coordinateIndex++);
        currentCoordinate.x = originLongitude + (longitudeOfRadiusInGeowedgeVertexSpace * Math.cos(angleSum));
        currentCoordinate.y = originLatitude + (latitudeOfRadiusInGeowedgeVertexSpace * Math.sin(angleSum));

        //The last point is the origin
        currentCoordinate = coordinateArraySequence.getCoordinate(coordinateIndex);
        currentCoordinate.x = originLongitude;
        currentCoordinate.y = originLatitude;


        LinearRing linearRing = new LinearRing(coordinateArraySequence, m_geometryFactory);
        return new Polygon(linearRing, null, m_geometryFactory);
    }

    /**
     * Generate a polygon to represent a circular sector
     * using many discrete edges.  This is used for intersection
     * testing.
     *
     * @return The circle as a polygon
     */
    private Polygon getCircle() {

        double originLatitude = m_originLocation.getLatitude();
        double originLongitude = m_originLocation.getLongitude();

        //Create a polygon so we can test whether it contains a point or another geometry
        int numberOfSubSectors = (int) Math.floor((2.0 * Math.PI) / SUBSECTOR_ANGLE);

        CoordinateArraySequence coordinateArraySequence = new CoordinateArraySequence(numberOfSubSectors + 1);  //+1 because we go full circle

        double latitudeOfRadiusInGeowedgeVertexSpace = m_radius / GeoUtils.getLatitudinalMetersPerDegreeAtLatitude(originLatitude);
        double longitudeOfRadiusInGeowedgeVertexSpace = m_radius / GeoUtils.getLongitudinalMetersPerDegreeAtLatitude(originLatitude);

        double angleSum = 0.0;

        //Find the vertices around the arc
        for (int count = 0; count < numberOfSubSectors; count++) {

            angleSum = count * SUBSECTOR_ANGLE;
            Coordinate currentCoordinate = coordinateArraySequence.getCoordinate(count);
            currentCoordinate.x = originLongitude + (longitudeOfRadiusInGeowedgeVertexSpace * Math.cos(angleSum));
            currentCoordinate.y = originLatitude + (latitudeOfRadiusInGeowedgeVertexSpace * Math.sin(angleSum));
        }

        // A LinearRing must end on its first coordinate, so the extra slot copies vertex 0, the
        // point at angle 0, not the origin.
        Coordinate originCoordinate = coordinateArraySequence.getCoordinate(0);
        Coordinate completedCircleCoordinate = coordinateArraySequence.getCoordinate(coordinateArraySequence.size() - 1);
        completedCircleCoordinate.setCoordinate(originCoordinate);

        LinearRing linearRing = new LinearRing(coordinateArraySequence, m_geometryFactory);
        return new Polygon(linearRing, null, m_geometryFactory);
    }

    /**
     * Get the internal representation of a lat/long pair
     *
     * @param latitude the latitude
     * @param longitude the longitude
     *
     * @return The point
     */
    private Point getInternalPointRepresentation(double latitude, double longitude) {

        // x is longitude and y is latitude, matching the polygon's axes.
        Coordinate[] coordinatesArray = new Coordinate[1];

        coordinatesArray[0] = new Coordinate(longitude, latitude);

        CoordinateArraySequence pointCoordinates = new CoordinateArraySequence(coordinatesArray);

        return  new Point(pointCoordinates, m_geometryFactory);
    }
}
