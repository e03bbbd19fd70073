package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * One web service of the backend stand-in: answers every request whose path starts with
 * "/" + getName(). Its data is the data file's top-level section of the same name.
 */
public abstract class Service {
    protected final DataStore m_store;

    protected Service(DataStore store) {
        m_store = store;
    }

    /** The first path segment, e.g. "tgevents". */
    public abstract String getName();

    /**
     * Answers the request, or returns null when the path is not one of this service's
     * (the caller then answers 404). GET /version answers the section's "version" for every service.
     */
    public Response handle(Request request) throws Exception {
        if (request.is("GET", "version") && section().has("version")) {
            return Response.json(section().get("version"));
        }
        return null;
    }

    /** This service's section of the data file. */
    protected ObjectNode section() {
        return m_store.section(getName());
    }

    /** An array of the section (empty when missing). */
    protected ArrayNode list(String key) {
        return m_store.list(getName(), key);
    }

    /** The first element of the array whose field equals the value, or null. */
    protected static ObjectNode findBy(ArrayNode items, String field, String value) {
        for (JsonNode item : items) {
            if (value != null && value.equals(item.path(field).asText(null))) {
                return (ObjectNode) item;
            }
        }
        return null;
    }

    /**
     * A placeholder file below the data file's directory (e.g. "images/cam-101.png"), or 404.
     */
    protected Response file(String relativePath) throws IOException {
        File root = m_store.getDirectory().getCanonicalFile();
        File file = new File(root, relativePath).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            return Response.notFound("no such file: " + relativePath);
        }
        String name = file.getName().toLowerCase();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/octet-stream";
        return new Response(200, type, Files.readAllBytes(file.toPath()));
    }

    /**
     * Items whose position (lat, lon) lies within the request's geometryPadding (degrees) of its
     * GeoJSON geometry, each given distanceWeight = metres along that geometry, nearest first.
     */
    protected static ArrayNode alongGeometry(List<ObjectNode> items, List<double[]> positions, JsonNode body) {
        JsonNode geometry = body.path("geometry");
        if (!geometry.has("coordinates")) {
            throw new Response.Failure(Response.badRequest("body needs a GeoJSON geometry"));
        }
        double padding = body.path("geometryPadding").asDouble(0);
        List<ObjectNode> matches = new java.util.ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            double[] position = positions.get(i);
            if (position != null && Geo.distanceDegrees(position[0], position[1], geometry) <= padding) {
                ObjectNode match = items.get(i).deepCopy();
                match.put("distanceWeight", Geo.metersAlong(position[0], position[1], geometry));
                matches.add(match);
            }
        }
        matches.sort(java.util.Comparator.comparingDouble(item -> item.get("distanceWeight").asDouble()));
        ArrayNode result = DataStore.MAPPER.createArrayNode();
        result.addAll(matches);
        return result;
    }

    /** A copy of the item without the named fields (data-only fields the app does not read). */
    protected static ObjectNode without(JsonNode item, List<String> fields) {
        ObjectNode copy = ((ObjectNode) item).deepCopy();
        copy.remove(fields);
        return copy;
    }
}
