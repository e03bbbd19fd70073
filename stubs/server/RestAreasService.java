package server;

/**
 * tgrestareas (tg_rest_area_api_base): GET restAreas (RestArea[]) and GET images/{file}, from the
 * section's "restAreas".
 */
public class RestAreasService extends Service {
    public RestAreasService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "tgrestareas";
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.is("GET", "restAreas")) {
            return Response.json(list("restAreas"));
        }
        if (request.isItem("GET", "images")) {
            return file("images/" + request.segment(1));
        }
        return super.handle(request);
    }
}
