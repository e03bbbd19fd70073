package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry for the backend stand-in: GeoJSON coordinates ([lon, lat]), bounds, distances
 * (haversine metres, planar degrees for geometry padding), projection onto lines, and Google's
 * encoded polylines.
 */
public final class Geo {
    public static final double EARTH_RADIUS_METERS = 6371008.8;
    public static final double METERS_PER_MILE = 1609.344;

    private Geo() {
    }

    /** A latitude/longitude box. */
    public static final class Bounds {
        public double minLat = Double.POSITIVE_INFINITY;
        public double minLon = Double.POSITIVE_INFINITY;
        public double maxLat = Double.NEGATIVE_INFINITY;
        public double maxLon = Double.NEGATIVE_INFINITY;

        public Bounds() {
        }

        public Bounds(double minLat, double minLon, double maxLat, double maxLon) {
            this.minLat = minLat;
            this.minLon = minLon;
            this.maxLat = maxLat;
            this.maxLon = maxLon;
        }

        public void include(double lat, double lon) {
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }

        public boolean isEmpty() {
            return minLat > maxLat;
        }

        public boolean contains(double lat, double lon) {
            return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
        }

        public boolean intersects(Bounds other) {
            return !isEmpty() && !other.isEmpty() && other.minLat <= maxLat && other.maxLat >= minLat
                    && other.minLon <= maxLon && other.maxLon >= minLon;
        }

        /** The box as {minLat, minLon, maxLat, maxLon}. */
        public ObjectNode toJson() {
            ObjectNode node = DataStore.MAPPER.createObjectNode();
            node.put("minLat", minLat);
            node.put("minLon", minLon);
            node.put("maxLat", maxLat);
            node.put("maxLon", maxLon);
            return node;
        }

        /** Reads {minLat, minLon, maxLat, maxLon}; null when a value is missing. */
        public static Bounds fromObject(JsonNode node) {
            if (node == null || !node.has("minLat") || !node.has("minLon") || !node.has("maxLat") || !node.has("maxLon")) {
                return null;
            }
            return new Bounds(node.get("minLat").asDouble(), node.get("minLon").asDouble(),
                    node.get("maxLat").asDouble(), node.get("maxLon").asDouble());
        }

        /** Reads the query form "[minLon,minLat,maxLon,maxLat]"; null when absent, 400 when malformed. */
        public static Bounds fromQuery(String value) {
            if (value == null) {
                return null;
            }
            String[] parts = value.replace("[", "").replace("]", "").split(",");
            try {
                if (parts.length != 4) {
                    throw new NumberFormatException();
                }
                return new Bounds(Double.parseDouble(parts[1].trim()), Double.parseDouble(parts[0].trim()),
                        Double.parseDouble(parts[3].trim()), Double.parseDouble(parts[2].trim()));
            } catch (NumberFormatException e) {
                throw new Response.Failure(Response.badRequest("bounds must be [minLon,minLat,maxLon,maxLat]: " + value));
            }
        }

        public static Bounds of(JsonNode geometry) {
            Bounds bounds = new Bounds();
            for (double[] point : points(geometry)) {
                bounds.include(point[1], point[0]);
            }
            return bounds;
        }
    }

    /** Every vertex of a GeoJSON geometry as [lon, lat]. */
    public static List<double[]> points(JsonNode geometry) {
        List<double[]> points = new ArrayList<>();
        if (geometry != null) {
            collectPoints(geometry.path("coordinates"), points);
        }
        return points;
    }

    private static void collectPoints(JsonNode coordinates, List<double[]> points) {
        if (coordinates.isArray() && coordinates.size() >= 2 && coordinates.get(0).isNumber()) {
            points.add(new double[]{coordinates.get(0).asDouble(), coordinates.get(1).asDouble()});
        } else if (coordinates.isArray()) {
            for (JsonNode child : coordinates) {
                collectPoints(child, points);
            }
        }
    }

    /** The lines of a geometry (each a list of [lon, lat]); a point is a line of one vertex. */
    public static List<List<double[]>> lines(JsonNode geometry) {
        List<List<double[]>> lines = new ArrayList<>();
        if (geometry != null) {
            collectLines(geometry.path("coordinates"), lines);
        }
        return lines;
    }

    private static void collectLines(JsonNode coordinates, List<List<double[]>> lines) {
        if (!coordinates.isArray() || coordinates.size() == 0) {
            return;
        }
        if (coordinates.get(0).isNumber()) {
            List<double[]> single = new ArrayList<>();
            single.add(new double[]{coordinates.get(0).asDouble(), coordinates.get(1).asDouble()});
            lines.add(single);
        } else if (coordinates.get(0).isArray() && coordinates.get(0).size() > 0 && coordinates.get(0).get(0).isNumber()) {
            List<double[]> line = new ArrayList<>();
            for (JsonNode point : coordinates) {
                line.add(new double[]{point.get(0).asDouble(), point.get(1).asDouble()});
            }
            lines.add(line);
        } else {
            for (JsonNode child : coordinates) {
                collectLines(child, lines);
            }
        }
    }

    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Planar distance in degrees from point p to segment ab (all [lon, lat]). */
    public static double pointSegmentDegrees(double[] p, double[] a, double[] b) {
        double t = projection(p, a, b);
        double x = a[0] + t * (b[0] - a[0]);
        double y = a[1] + t * (b[1] - a[1]);
        return Math.hypot(p[0] - x, p[1] - y);
    }

    /** Where p falls along ab, 0..1. */
    private static double projection(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double lengthSquared = dx * dx + dy * dy;
        if (lengthSquared == 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / lengthSquared));
    }

    private static boolean segmentsCross(double[] a, double[] b, double[] c, double[] d) {
        double d1 = cross(c, d, a);
        double d2 = cross(c, d, b);
        double d3 = cross(a, b, c);
        double d4 = cross(a, b, d);
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    private static double lineLineDegrees(List<double[]> first, List<double[]> second) {
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < Math.max(1, first.size() - 1); i++) {
            double[] a = first.get(i);
            double[] b = first.get(Math.min(i + 1, first.size() - 1));
            for (int j = 0; j < Math.max(1, second.size() - 1); j++) {
                double[] c = second.get(j);
                double[] d = second.get(Math.min(j + 1, second.size() - 1));
                if (segmentsCross(a, b, c, d)) {
                    return 0;
                }
                best = Math.min(best, Math.min(Math.min(pointSegmentDegrees(a, c, d), pointSegmentDegrees(b, c, d)),
                        Math.min(pointSegmentDegrees(c, a, b), pointSegmentDegrees(d, a, b))));
            }
        }
        return best;
    }

    /** The least planar distance in degrees between two GeoJSON geometries (their lines and points). */
    public static double distanceDegrees(JsonNode first, JsonNode second) {
        double best = Double.POSITIVE_INFINITY;
        for (List<double[]> a : lines(first)) {
            for (List<double[]> b : lines(second)) {
                best = Math.min(best, lineLineDegrees(a, b));
            }
        }
        return best;
    }

    /** The least planar distance in degrees from a point to a geometry. */
    public static double distanceDegrees(double lat, double lon, JsonNode geometry) {
        ObjectNode point = DataStore.MAPPER.createObjectNode();
        point.put("type", "Point");
        point.putArray("coordinates").add(lon).add(lat);
        return distanceDegrees(point, geometry);
    }

    /** The nearest point of a line to (lat, lon): [lat, lon, metres away, metres along the line from its start]. */
    public static double[] nearestOnLine(double lat, double lon, List<double[]> line) {
        double[] best = null;
        double along = 0;
        double[] p = {lon, lat};
        for (int i = 0; i < line.size(); i++) {
            double[] a = line.get(i);
            double[] b = line.get(Math.min(i + 1, line.size() - 1));
            double t = projection(p, a, b);
            double nearLon = a[0] + t * (b[0] - a[0]);
            double nearLat = a[1] + t * (b[1] - a[1]);
            double away = haversineMeters(lat, lon, nearLat, nearLon);
            if (best == null || away < best[2]) {
                best = new double[]{nearLat, nearLon, away, along + haversineMeters(a[1], a[0], nearLat, nearLon)};
            }
            along += haversineMeters(a[1], a[0], b[1], b[0]);
        }
        return best;
    }

    /** The metres along a geometry's lines (taken one after another) to the point nearest (lat, lon). */
    public static double metersAlong(double lat, double lon, JsonNode geometry) {
        double offset = 0;
        double[] best = null;
        double bestAlong = 0;
        for (List<double[]> line : lines(geometry)) {
            double[] near = nearestOnLine(lat, lon, line);
            if (near != null && (best == null || near[2] < best[2])) {
                best = near;
                bestAlong = offset + near[3];
            }
            offset += length(line);
        }
        return bestAlong;
    }

    public static double length(List<double[]> line) {
        double meters = 0;
        for (int i = 1; i < line.size(); i++) {
            meters += haversineMeters(line.get(i - 1)[1], line.get(i - 1)[0], line.get(i)[1], line.get(i)[0]);
        }
        return meters;
    }

    /** A GeoJSON LineString through the [lon, lat] points. */
    public static ObjectNode lineString(List<double[]> points) {
        ObjectNode node = DataStore.MAPPER.createObjectNode();
        node.put("type", "LineString");
        ArrayNode coordinates = node.putArray("coordinates");
        for (double[] point : points) {
            coordinates.addArray().add(point[0]).add(point[1]);
        }
        return node;
    }

    /** Google's encoded polyline of [lon, lat] points. */
    public static String encodePolyline(List<double[]> points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] point : points) {
            long lat = Math.round(point[1] * 1e5);
            long lon = Math.round(point[0] * 1e5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lon - lastLon, encoded);
            lastLat = lat;
            lastLon = lon;
        }
        return encoded.toString();
    }

    private static void encodeValue(long value, StringBuilder encoded) {
        long shifted = value < 0 ? ~(value << 1) : value << 1;
        while (shifted >= 0x20) {
            encoded.append((char) ((0x20 | (shifted & 0x1f)) + 63));
            shifted >>= 5;
        }
        encoded.append((char) (shifted + 63));
    }
}
