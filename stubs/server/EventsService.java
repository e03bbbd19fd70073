package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * tgevents: traffic events. The section's "events" are TGEventReport JSON plus the data-only
 * fields eventClassification, geometry (GeoJSON), representation (TGEventRepresentation) and
 * detours (DetourInfo[]). Reports get their bounds from the geometry; map features
 * (TGEventMapFeature) are {id, key, priority, bounds, representation, computedGeometry, detours},
 * whose key changes with the report's updateTime.
 *
 * POST eventMapFeatures/updateMap, GET eventMapFeatures, eventMapFeatures/{id}, eventReports,
 * eventReports/{id}, POST eventReports/geometryFilter, GET eventCount, routeStatistics, version.
 * eventClassifications filters when given (an empty list matches none); maxBeginDateOffset (ms)
 * keeps the events that begin before now plus the offset.
 */
public class EventsService extends Service {
    public static final String NAME = "tgevents";
    private static final List<String> DATA_ONLY = Arrays.asList("eventClassification", "geometry", "representation", "detours");

    public EventsService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return NAME;
    }

    /** The event with the id, or null. */
    static ObjectNode findEvent(DataStore store, String id) {
        return findBy(store.list(NAME, "events"), "id", id);
    }

    /** TGLatLngRect JSON. */
    static ObjectNode latLngRect(Geo.Bounds bounds) {
        return bounds.toJson();
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.is("POST", "eventMapFeatures", "updateMap")) {
            return updateMap(request.json());
        }
        if (request.is("GET", "eventMapFeatures") || request.is("GET", "eventReports")) {
            boolean features = request.segment(0).equals("eventMapFeatures");
            Geo.Bounds bounds = Geo.Bounds.fromQuery(request.query("bounds"));
            ArrayNode items = DataStore.MAPPER.createArrayNode();
            for (ObjectNode event : matching(request.queryList("eventClassifications"), maxBegin(request))) {
                if (bounds == null || bounds.intersects(Geo.Bounds.of(event.get("geometry")))) {
                    items.add(features ? feature(event) : report(event));
                }
            }
            return Response.json(items);
        }
        if (request.is("POST", "eventReports", "geometryFilter")) {
            return geometryFilter(request.json());
        }
        if (request.isItem("GET", "eventMapFeatures") || request.isItem("GET", "eventReports")) {
            boolean features = request.segment(0).equals("eventMapFeatures");
            ObjectNode event = findEvent(m_store, request.segment(1));
            List<String> classifications = request.queryList("eventClassifications");
            if (event == null || (classifications != null && !classifications.contains(event.path("eventClassification").asText()))) {
                return Response.notFound("no event " + request.segment(1));
            }
            return Response.json(features ? feature(event) : report(event));
        }
        if (request.is("GET", "eventCount")) {
            return Response.json(matching(request.queryList("eventClassifications"), maxBegin(request)).size());
        }
        if (request.is("GET", "routeStatistics")) {
            List<String> keys = new ArrayList<>();
            for (ObjectNode event : matching(request.queryList("eventClassifications"), maxBegin(request))) {
                JsonNode location = event.path("location");
                if (!location.path("routeDesignator").asText().isEmpty()) {
                    keys.add(location.path("fipsCode").asInt() + ":" + location.path("routeDesignator").asText());
                }
            }
            return Response.json(LocationsService.routeStatistics(m_store, keys, request));
        }
        return super.handle(request);
    }

    private static Long maxBegin(Request request) {
        return request.query("maxBeginDateOffset") == null ? null
                : System.currentTimeMillis() + (long) request.queryDouble("maxBeginDateOffset", 0);
    }

    private static Long maxBegin(JsonNode body) {
        return body.has("maxBeginDateOffset") ? System.currentTimeMillis() + body.get("maxBeginDateOffset").asLong() : null;
    }

    private static List<String> strings(JsonNode array) {
        if (array == null || !array.isArray()) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (JsonNode value : array) {
            values.add(value.asText());
        }
        return values;
    }

    /** The events of the classifications (all when null) that begin before maxBegin (any when null). */
    private List<ObjectNode> matching(List<String> classifications, Long maxBegin) {
        List<ObjectNode> events = new ArrayList<>();
        for (JsonNode event : list("events")) {
            if (classifications != null && !classifications.contains(event.path("eventClassification").asText())) {
                continue;
            }
            if (maxBegin != null && event.path("beginTime").path("time").asLong() > maxBegin) {
                continue;
            }
            events.add((ObjectNode) event);
        }
        return events;
    }

    private static ObjectNode report(ObjectNode event) {
        ObjectNode report = without(event, DATA_ONLY);
        report.set("bounds", latLngRect(Geo.Bounds.of(event.get("geometry"))));
        return report;
    }

    private static String key(JsonNode event) {
        return event.path("id").asText() + "|" + event.path("updateTime").path("time").asLong();
    }

    private static ObjectNode feature(ObjectNode event) {
        ObjectNode feature = DataStore.MAPPER.createObjectNode();
        feature.put("id", event.path("id").asText());
        feature.put("key", key(event));
        feature.put("priority", event.path("priority").asInt());
        feature.set("bounds", latLngRect(Geo.Bounds.of(event.get("geometry"))));
        feature.set("representation", event.path("representation").deepCopy());
        feature.set("computedGeometry", event.get("geometry"));
        feature.set("detours", event.has("detours") ? event.get("detours") : DataStore.MAPPER.createArrayNode());
        return feature;
    }

    /**
     * TGEventMapFeatureCollection: the matching features in the bounds that the client lacks (add),
     * holds under an old key (updates), and the ids of the known keys no longer matching (removals).
     */
    private Response updateMap(JsonNode body) {
        Geo.Bounds bounds = Geo.Bounds.fromObject(body.get("bounds"));
        if (bounds == null) {
            return Response.badRequest("bounds {minLat, minLon, maxLat, maxLon} are required");
        }
        Set<String> knownKeys = new HashSet<>();
        Map<String, String> knownIds = new HashMap<>();
        for (String key : strings(body.get("knownKeys")) == null ? new ArrayList<String>() : strings(body.get("knownKeys"))) {
            knownKeys.add(key);
            int bar = key.lastIndexOf('|');
            knownIds.put(bar < 0 ? key : key.substring(0, bar), key);
        }
        ObjectNode collection = DataStore.MAPPER.createObjectNode();
        ArrayNode add = collection.putArray("add");
        ArrayNode updates = collection.putArray("updates");
        ArrayNode removals = collection.putArray("removals");
        Set<String> current = new HashSet<>();
        for (ObjectNode event : matching(strings(body.get("eventClassifications")), maxBegin(body))) {
            if (!bounds.intersects(Geo.Bounds.of(event.get("geometry")))) {
                continue;
            }
            String id = event.path("id").asText();
            current.add(id);
            if (!knownIds.containsKey(id)) {
                add.add(feature(event));
            } else if (!knownKeys.contains(key(event))) {
                updates.add(feature(event));
            }
        }
        for (String id : knownIds.keySet()) {
            if (!current.contains(id)) {
                removals.add(id);
            }
        }
        return Response.json(collection);
    }

    /** TGEventReport[] within geometryPadding of the posted geometry, in the priority range, ordered along it. */
    private Response geometryFilter(JsonNode body) {
        int minPriority = body.path("minPriority").asInt(Integer.MIN_VALUE);
        int maxPriority = body.path("maxPriority").asInt(Integer.MAX_VALUE);
        List<ObjectNode> reports = new ArrayList<>();
        List<double[]> positions = new ArrayList<>();
        for (ObjectNode event : matching(strings(body.get("eventClassifications")), maxBegin(body))) {
            int priority = event.path("priority").asInt();
            if (priority < minPriority || priority > maxPriority) {
                continue;
            }
            // The event's nearest vertex to the route stands for it.
            double[] position = null;
            double nearest = Double.MAX_VALUE;
            for (double[] point : Geo.points(event.get("geometry"))) {
                double distance = Geo.distanceDegrees(point[1], point[0], body.path("geometry"));
                if (distance < nearest) {
                    nearest = distance;
                    position = new double[]{point[1], point[0]};
                }
            }
            if (position != null && Geo.distanceDegrees(event.get("geometry"), body.path("geometry")) <= body.path("geometryPadding").asDouble(0)) {
                reports.add(report(event));
                positions.add(position);
            }
        }
        ObjectNode anywhere = body.deepCopy();
        anywhere.put("geometryPadding", Double.MAX_VALUE);
        return Response.json(alongGeometry(reports, positions, anywhere));
    }
}
