package server;

/**
 * tgsigns: GET signs, the section's "signs" (TGRoadSign JSON).
 */
public class SignsService extends Service {
    public SignsService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "tgsigns";
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.is("GET", "signs")) {
            return Response.json(list("signs"));
        }
        if (request.isItem("GET", "images")) {
            return file("images/" + request.segment(1));
        }
        return super.handle(request);
    }
}
