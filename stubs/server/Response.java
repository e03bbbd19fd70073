package server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;

/**
 * A status, a content type and a body.
 */
public class Response {
    private final int m_status;
    private final String m_contentType;
    private final byte[] m_body;

    public Response(int status, String contentType, byte[] body) {
        m_status = status;
        m_contentType = contentType;
        m_body = body;
    }

    public static Response json(int status, Object value) {
        try {
            return new Response(status, "application/json; charset=utf-8", DataStore.MAPPER.writeValueAsBytes(value));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Response json(Object value) {
        return json(200, value);
    }

    /** An error with a JSON body {status, message}. */
    public static Response error(int status, String message) {
        ObjectNode body = DataStore.MAPPER.createObjectNode();
        body.put("status", status);
        body.put("message", message);
        return json(status, body);
    }

    public static Response notFound(String message) {
        return error(404, message);
    }

    public static Response badRequest(String message) {
        return error(400, message);
    }

    public static Response text(int status, String text) {
        return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public int getStatus() {
        return m_status;
    }

    public String getContentType() {
        return m_contentType;
    }

    public byte[] getBody() {
        return m_body;
    }

    /** Thrown to answer at once with the response (e.g. a 400 from a malformed parameter). */
    public static class Failure extends RuntimeException {
        private final Response m_response;

        public Failure(Response response) {
            super(new String(response.getBody(), StandardCharsets.UTF_8));
            m_response = response;
        }

        public Response getResponse() {
            return m_response;
        }
    }
}
