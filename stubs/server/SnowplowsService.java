package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/**
 * tgsnowplows: GET plows, plows/{id}, POST plows/geometryFilter, GET images/{file}, from the
 * section's "plows" (TGSnowplow JSON: {id, statuses[PlowStatusEntity]}). With
 * lastUpdatedLocationPlowOffset (ms) only statuses that recent are kept (GET plows leaves out a
 * plow with none); with
 * lastUpdatedImagePlowOffset (ms) older statuses lose their imageRef. The plows keep reporting:
 * a status is as old at every request as the data file says it was when loaded.
 */
public class SnowplowsService extends Service {
    public SnowplowsService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "tgsnowplows";
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.is("GET", "plows")) {
            ArrayNode plows = DataStore.MAPPER.createArrayNode();
            for (JsonNode plow : list("plows")) {
                ObjectNode current = current(plow, request);
                // a plow that has not reported within the location offset is not current
                if (current.path("statuses").size() > 0) {
                    plows.add(current);
                }
            }
            return Response.json(plows);
        }
        if (request.is("POST", "plows", "geometryFilter")) {
            List<ObjectNode> plows = new ArrayList<>();
            List<double[]> positions = new ArrayList<>();
            for (JsonNode plow : list("plows")) {
                ObjectNode current = current(plow, request);
                JsonNode latest = latest(current);
                if (latest != null) {
                    plows.add(current);
                    positions.add(new double[]{latest.path("latitude").asDouble(), latest.path("longitude").asDouble()});
                }
            }
            return Response.json(alongGeometry(plows, positions, request.json()));
        }
        if (request.isItem("GET", "plows")) {
            ObjectNode plow = findBy(list("plows"), "id", request.segment(1));
            return plow != null ? Response.json(current(plow, request)) : Response.notFound("no plow " + request.segment(1));
        }
        if (request.isItem("GET", "images")) {
            return file("images/" + request.segment(1));
        }
        return super.handle(request);
    }

    /** A copy of the plow with the statuses the request's offsets keep. */
    private ObjectNode current(JsonNode plow, Request request) {
        long now = System.currentTimeMillis();
        long sinceLoad = now - m_store.getLoadTime();
        double locationOffset = request.queryDouble("lastUpdatedLocationPlowOffset", -1);
        double imageOffset = request.queryDouble("lastUpdatedImagePlowOffset", -1);
        ObjectNode copy = plow.deepCopy();
        ArrayNode statuses = copy.putArray("statuses");
        for (JsonNode status : plow.path("statuses")) {
            long timestamp = status.path("timestamp").asLong() + sinceLoad;
            long age = now - timestamp;
            if (locationOffset >= 0 && age > locationOffset) {
                continue;
            }
            ObjectNode kept = status.deepCopy();
            kept.put("timestamp", timestamp);
            if (imageOffset >= 0 && age > imageOffset) {
                kept.put("imageRef", "");
            }
            statuses.add(kept);
        }
        return copy;
    }

    private static JsonNode latest(JsonNode plow) {
        JsonNode latest = null;
        for (JsonNode status : plow.path("statuses")) {
            if (latest == null || status.path("timestamp").asLong() > latest.path("timestamp").asLong()) {
                latest = status;
            }
        }
        return latest;
    }
}
