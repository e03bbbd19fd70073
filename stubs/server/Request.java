package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to a Service: method, the decoded path segments after the service's name, the
 * decoded query, the headers and the body.
 */
public class Request {
    private final HttpExchange m_exchange;
    private final String m_method;
    private final List<String> m_path = new ArrayList<>();
    private final Map<String, String> m_query = new LinkedHashMap<>();
    private final byte[] m_body;
    private JsonNode m_json;

    Request(HttpExchange exchange, String serviceName, byte[] body) {
        m_exchange = exchange;
        m_method = exchange.getRequestMethod().toUpperCase();
        m_body = body;
        String rawPath = exchange.getRequestURI().getRawPath();
        String[] segments = rawPath.split("/");
        // segments[0] is "" and segments[1] the service's name
        for (int i = 2; i < segments.length; i++) {
            if (!segments[i].isEmpty()) {
                m_path.add(URLDecoder.decode(segments[i].replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                m_query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    public String getMethod() {
        return m_method;
    }

    /** Decoded path segments after the service name: /tgcameras/cameras/7 gives [cameras, 7]. */
    public List<String> getPath() {
        return Collections.unmodifiableList(m_path);
    }

    public String segment(int index) {
        return index < m_path.size() ? m_path.get(index) : null;
    }

    /** True when the method matches and the path equals the given segments. */
    public boolean is(String method, String... path) {
        return m_method.equals(method) && m_path.equals(Arrays.asList(path));
    }

    /** True when the method matches and the path has the given segments followed by exactly one more. */
    public boolean isItem(String method, String... path) {
        return m_method.equals(method) && m_path.size() == path.length + 1
                && m_path.subList(0, path.length).equals(Arrays.asList(path));
    }

    public Map<String, String> getQuery() {
        return Collections.unmodifiableMap(m_query);
    }

    public String query(String name) {
        return m_query.get(name);
    }

    /** A comma-separated query value as a list; null when the parameter is absent. */
    public List<String> queryList(String name) {
        String value = m_query.get(name);
        if (value == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                values.add(item.trim());
            }
        }
        return values;
    }

    /** A numeric query value, or the default when absent; a malformed number answers 400. */
    public double queryDouble(String name, double defaultValue) {
        String value = m_query.get(name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new Response.Failure(Response.badRequest(name + " is not a number: " + value));
        }
    }

    public String header(String name) {
        return m_exchange.getRequestHeaders().getFirst(name);
    }

    public byte[] getBody() {
        return m_body;
    }

    /** The body parsed as JSON (NullNode when empty); malformed JSON answers 400. */
    public JsonNode json() {
        if (m_json == null) {
            try {
                m_json = m_body.length == 0 ? NullNode.getInstance() : DataStore.MAPPER.readTree(m_body);
            } catch (IOException e) {
                throw new Response.Failure(Response.badRequest("body is not JSON: " + e.getMessage()));
            }
        }
        return m_json;
    }
}
