package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * tglocations: route shapes (GET shapes/routes/{fips:routeDesignator}) and the nearest route point
 * (POST snapToRoutePoint?latitude&longitude&maxDistanceMiles), from the section's "routes":
 * [{routeId, fips, routeDesignator, routeName, routeClassification, routeNameOverride,
 * startMilepost, geometry}]. Also counts items by route for the routeStatistics endpoints.
 */
public class LocationsService extends Service {
    public static final String NAME = "tglocations";

    public LocationsService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.isItem("GET", "shapes", "routes")) {
            ObjectNode route = findRoute(m_store, request.segment(2));
            if (route == null) {
                return Response.notFound("no route " + request.segment(2));
            }
            ObjectNode shape = DataStore.MAPPER.createObjectNode();
            shape.put("id", routeKey(route));
            shape.set("bounds", EventsService.latLngRect(Geo.Bounds.of(route.get("geometry"))));
            shape.set("geometry", route.get("geometry"));
            return Response.json(shape);
        }
        if (request.is("POST", "snapToRoutePoint")) {
            if (request.query("latitude") == null || request.query("longitude") == null) {
                return Response.badRequest("latitude and longitude are required");
            }
            double latitude = request.queryDouble("latitude", 0);
            double longitude = request.queryDouble("longitude", 0);
            double maxMeters = request.queryDouble("maxDistanceMiles", 0.05) * Geo.METERS_PER_MILE;
            ObjectNode best = null;
            double[] bestNear = null;
            for (JsonNode route : list("routes")) {
                for (List<double[]> line : Geo.lines(route.get("geometry"))) {
                    double[] near = Geo.nearestOnLine(latitude, longitude, line);
                    if (near != null && near[2] <= maxMeters && (bestNear == null || near[2] < bestNear[2])) {
                        best = (ObjectNode) route;
                        bestNear = near;
                    }
                }
            }
            if (best == null) {
                return Response.notFound("no route within " + request.query("maxDistanceMiles") + " miles");
            }
            // the route's measure runs from its start milepost, as the events' and rest areas'
            // linear references in the data do (Tell Me compares a rest area's dotMiles with it)
            double milepost = best.path("startMilepost").asDouble(0) + bestNear[3] / Geo.METERS_PER_MILE;
            ObjectNode point = DataStore.MAPPER.createObjectNode();
            point.put("latitude", bestNear[0]);
            point.put("longitude", bestNear[1]);
            point.put("linearReference", milepost);
            point.put("dotLinearReference", milepost);
            point.put("routeId", best.path("routeId").asInt());
            point.put("routeName", best.path("routeName").asText(best.path("routeDesignator").asText()));
            return Response.json(point);
        }
        return super.handle(request);
    }

    static String routeKey(JsonNode route) {
        return String.format(Locale.US, "%d:%s", route.path("fips").asInt(), route.path("routeDesignator").asText());
    }

    /** The route with key "fips:routeDesignator", or null. */
    static ObjectNode findRoute(DataStore store, String key) {
        for (JsonNode route : store.list(NAME, "routes")) {
            if (routeKey(route).equals(key)) {
                return (ObjectNode) route;
            }
        }
        return null;
    }

    /**
     * RouteStatisticsModel[]: the items counted by route ("fips:routeDesignator" keys), keeping
     * routes whose classification is at most maxRoadClassification and whose designator or name
     * contains searchText (any case). Routes missing from the route table have classification 0.
     */
    static ArrayNode routeStatistics(DataStore store, List<String> itemRouteKeys, Request request) {
        String searchText = request.query("searchText");
        double maxClassification = request.queryDouble("maxRoadClassification", Double.MAX_VALUE);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String key : itemRouteKeys) {
            counts.merge(key, 1, Integer::sum);
        }
        ArrayNode statistics = DataStore.MAPPER.createArrayNode();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            String[] parts = entry.getKey().split(":", 2);
            ObjectNode route = findRoute(store, entry.getKey());
            int classification = route == null ? 0 : route.path("routeClassification").asInt();
            String name = route == null ? parts[1] : route.path("routeName").asText(parts[1]);
            if (classification > maxClassification) {
                continue;
            }
            if (searchText != null && !parts[1].toLowerCase(Locale.US).contains(searchText.toLowerCase(Locale.US))
                    && !name.toLowerCase(Locale.US).contains(searchText.toLowerCase(Locale.US))) {
                continue;
            }
            ObjectNode model = statistics.addObject();
            ObjectNode routeKey = model.putObject("routeKey");
            routeKey.put("fips", Integer.parseInt(parts[0]));
            routeKey.put("routeDesignator", parts[1]);
            model.put("routeClassification", classification);
            model.put("routeNameOverride", route == null ? 0 : route.path("routeNameOverride").asInt());
            model.put("totalCount", entry.getValue());
        }
        return statistics;
    }
}
