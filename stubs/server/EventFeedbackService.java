package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * eventfeedback: feedback on events. GET config/feedbackSummaryFormats (the section's
 * "summaryFormats"); GET eventReports/{id}/feedbackTree (the section's "trees" entry for the
 * event's classification, with the event's id); GET eventReports/{id}/feedbackSummary (the
 * submissions counted by responseId); POST eventReports/{id}/feedback, a JSON {responseId,
 * userFreeText} or, with ?responseId=, an audio upload. Submissions are kept in memory in the
 * section's "submissions".
 */
public class EventFeedbackService extends Service {
    public EventFeedbackService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "eventfeedback";
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.is("GET", "config", "feedbackSummaryFormats")) {
            return Response.json(section().path("summaryFormats"));
        }
        if (request.getPath().size() == 3 && "eventReports".equals(request.segment(0))) {
            String eventId = request.segment(1);
            ObjectNode tree = treeFor(eventId);
            if (tree == null) {
                return Response.notFound("no feedback for event " + eventId);
            }
            String action = request.segment(2);
            if (request.getMethod().equals("GET") && action.equals("feedbackTree")) {
                return Response.json(tree);
            }
            if (request.getMethod().equals("GET") && action.equals("feedbackSummary")) {
                return Response.json(summary(eventId));
            }
            if (request.getMethod().equals("POST") && action.equals("feedback")) {
                return submit(eventId, tree, request);
            }
        }
        return super.handle(request);
    }

    /** The feedback tree for the event's classification, with the event's id; null when none. */
    private ObjectNode treeFor(String eventId) {
        ObjectNode event = EventsService.findEvent(m_store, eventId);
        if (event == null) {
            return null;
        }
        JsonNode tree = section().path("trees").get(event.path("eventClassification").asText());
        if (tree == null) {
            return null;
        }
        ObjectNode copy = tree.deepCopy();
        copy.put("id", eventId);
        return copy;
    }

    private ArrayNode summary(String eventId) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        synchronized (m_store) {
            for (JsonNode submission : list("submissions")) {
                if (eventId.equals(submission.path("situationId").asText())) {
                    counts.merge(submission.path("responseId").asText(), 1, Integer::sum);
                }
            }
        }
        ArrayNode summaries = DataStore.MAPPER.createArrayNode();
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            ObjectNode summary = summaries.addObject();
            summary.put("responseId", count.getKey());
            summary.put("situationId", eventId);
            summary.put("count", count.getValue());
        }
        return summaries;
    }

    private Response submit(String eventId, ObjectNode tree, Request request) {
        boolean audio = request.query("responseId") != null;
        String responseId = audio ? request.query("responseId") : request.json().path("responseId").asText(null);
        JsonNode node = findNode(tree.path("nodes"), responseId);
        if (node == null) {
            return Response.badRequest("responseId " + responseId + " is not a node of the event's feedback tree");
        }
        ObjectNode submission = DataStore.MAPPER.createObjectNode();
        submission.put("situationId", eventId);
        submission.put("responseId", responseId);
        if (audio) {
            if (request.getBody().length == 0) {
                return Response.badRequest("the audio upload is empty");
            }
            submission.put("audioBytes", request.getBody().length);
        } else {
            String text = request.json().path("userFreeText").asText("");
            if (!text.isEmpty() && !node.path("allowUserText").asBoolean(false)) {
                return Response.badRequest("node " + responseId + " takes no free text");
            }
            submission.put("userFreeText", text);
        }
        synchronized (m_store) {
            list("submissions").add(submission);
        }
        BackendServer.log("feedback on " + eventId + ": " + submission);
        return Response.json(without(submission, java.util.Collections.singletonList("audioBytes")));
    }

    private static JsonNode findNode(JsonNode nodes, String id) {
        for (JsonNode node : nodes) {
            if (node.path("id").asText().equals(id)) {
                return node;
            }
            JsonNode child = findNode(node.path("childNodes"), id);
            if (child != null) {
                return child;
            }
        }
        return null;
    }
}
