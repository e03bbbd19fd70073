package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Collections;

/**
 * tgfloodgates: GET floodgates/{area} (e.g. statewide): the section's "floodgates" whose "area"
 * is that one, as FloodgateItem JSON {id, floodgatePk, floodgateTitle, floodgateMessage}.
 */
public class FloodgatesService extends Service {
    public FloodgatesService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "tgfloodgates";
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.isItem("GET", "floodgates")) {
            ArrayNode items = DataStore.MAPPER.createArrayNode();
            for (JsonNode item : list("floodgates")) {
                if (request.segment(1).equals(item.path("area").asText())) {
                    items.add(without(item, Collections.singletonList("area")));
                }
            }
            return Response.json(items);
        }
        return super.handle(request);
    }
}
