package server;

/**
 * tgrwis: GET config/fieldsDisplay (RwisDisplayField[]) and GET stationReports (StationReport[]),
 * the section's "fieldsDisplay" and "stationReports".
 */
public class RwisService extends Service {
    public RwisService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "tgrwis";
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.is("GET", "config", "fieldsDisplay")) {
            return Response.json(list("fieldsDisplay"));
        }
        if (request.is("GET", "stationReports")) {
            return Response.json(list("stationReports"));
        }
        return super.handle(request);
    }
}
