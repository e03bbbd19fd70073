package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * tgcameras: GET cameras, cameras/{id}, POST cameras/geometryFilter, GET routeStatistics,
 * GET images/{file} and streams/{view}/playlist.m3u8 (placeholders), from the section's "cameras" (TGCamera JSON).
 */
public class CamerasService extends Service {
    public CamerasService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "tgcameras";
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.is("GET", "cameras")) {
            return Response.json(list("cameras"));
        }
        if (request.is("POST", "cameras", "geometryFilter")) {
            List<ObjectNode> cameras = new ArrayList<>();
            List<double[]> positions = new ArrayList<>();
            for (JsonNode camera : list("cameras")) {
                cameras.add((ObjectNode) camera);
                positions.add(new double[]{camera.path("location").path("latitude").asDouble(),
                        camera.path("location").path("longitude").asDouble()});
            }
            return Response.json(alongGeometry(cameras, positions, request.json()));
        }
        if (request.isItem("GET", "cameras")) {
            ObjectNode camera = findBy(list("cameras"), "id", request.segment(1));
            return camera != null ? Response.json(camera) : Response.notFound("no camera " + request.segment(1));
        }
        if (request.is("GET", "routeStatistics")) {
            List<String> keys = new ArrayList<>();
            for (JsonNode camera : list("cameras")) {
                JsonNode location = camera.path("location");
                if (camera.path("public").asBoolean(true) && !location.path("routeId").asText().isEmpty()) {
                    keys.add(String.format(Locale.US, "%d:%s", location.path("fips").asInt(), location.path("routeId").asText()));
                }
            }
            return Response.json(LocationsService.routeStatistics(m_store, keys, request));
        }
        if (request.isItem("GET", "images")) {
            return file("images/" + request.segment(1));
        }
        if (request.getMethod().equals("GET") && request.getPath().size() == 3 && request.segment(0).equals("streams")) {
            // A stream's playlist: streams/{camera view}/playlist.m3u8
            return file("images/" + request.segment(1) + ".m3u8");
        }
        return super.handle(request);
    }
}
