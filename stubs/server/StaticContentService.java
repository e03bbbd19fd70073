package server;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * staticcontent: GET /staticcontent/{layer}, the staticItemsURL of a static map layer:
 * the section's entry of that name, {displaySettings, records[StaticContentItem]}.
 */
public class StaticContentService extends Service {
    public StaticContentService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "staticcontent";
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.getMethod().equals("GET") && request.getPath().size() == 1) {
            JsonNode layer = section().get(request.segment(0));
            return layer != null ? Response.json(layer) : Response.notFound("no static layer " + request.segment(0));
        }
        return super.handle(request);
    }
}
