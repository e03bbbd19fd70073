package server;

/**
 * icons (icon_base_path): GET /icons/{path}, placeholder PNGs under stubs/server/icons.
 */
public class IconsService extends Service {
    public IconsService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "icons";
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.getMethod().equals("GET") && !request.getPath().isEmpty()) {
            return file("icons/" + String.join("/", request.getPath()));
        }
        return super.handle(request);
    }
}
