package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's web services (the *_api_base strings, http://localhost:8585/<service>),
 * the icon host and the Google web services the app calls. One JDK HttpServer; one Service per
 * first path segment; every answer is computed from the data file (DataStore) and the request.
 *
 * Start: java -cp target/classes:<jackson jars> server.BackendServer [dataFile] [port]
 */
public class BackendServer {
    public static final int DEFAULT_PORT = 8585;
    public static final String DEFAULT_DATA_FILE = "stubs/server/sample-data.json";

    private final HttpServer m_server;
    private final DataStore m_store;

    private BackendServer(HttpServer server, DataStore store) {
        m_server = server;
        m_store = store;
    }

    /**
     * The services, one per first path segment. Add new ones here.
     */
    static List<Service> createServices(DataStore store) {
        List<Service> services = new ArrayList<>();
        services.add(new EventsService(store));
        services.add(new CamerasService(store));
        services.add(new SnowplowsService(store));
        services.add(new LocationsService(store));
        services.add(new SignsService(store));
        services.add(new RwisService(store));
        services.add(new RestAreasService(store));
        services.add(new FloodgatesService(store));
        services.add(new EventFeedbackService(store));
        services.add(new StaticContentService(store));
        services.add(new IconsService(store));
        services.add(new GoogleService(store));
        AccountsService accounts = new AccountsService(store);
        accounts.addResource("trips", new TripsResource(store));
        services.add(accounts);
        services.add(new DelayService(store));
        return services;
    }

    public static BackendServer start(int port, File dataFile) throws IOException {
        DataStore store = new DataStore(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        for (Service service : createServices(store)) {
            server.createContext("/" + service.getName(), exchange -> dispatch(service, exchange));
        }
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        log("started on port " + port + " with " + dataFile);
        return new BackendServer(server, store);
    }

    public void stop() {
        m_server.stop(0);
        log("stopped");
    }

    public DataStore getStore() {
        return m_store;
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    private static void dispatch(Service service, HttpExchange exchange) throws IOException {
        Response response;
        try (InputStream in = exchange.getRequestBody()) {
            Request request = new Request(exchange, service.getName(), in.readAllBytes());
            response = service.handle(request);
            if (response == null) {
                response = Response.notFound("no such path: " + request.getPath());
            }
        } catch (Response.Failure failure) {
            response = failure.getResponse();
        } catch (Exception e) {
            log("error: " + e);
            response = Response.error(500, e.toString());
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + response.getStatus());
        exchange.getResponseHeaders().set("Content-Type", response.getContentType());
        byte[] body = response.getBody();
        exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The server's log: codes and tokens that would reach a person by mail or text go here too. */
    public static void log(String message) {
        System.out.println("[backend] " + message);
    }

    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 0 ? args[0] : DEFAULT_DATA_FILE);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        start(port, dataFile);
        // The server's threads are daemons: keep the JVM alive until it is killed.
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }
}
