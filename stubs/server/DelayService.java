package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * tgdelay: GET eventDelays: the current delay of traffic at events, as EventDelay JSON
 * {eventId, currentDelayInMinutes}. The section's "queues" are {eventId, speedMph, queueMiles?}:
 * traffic crawls at speedMph along the event's line (or queueMiles of road, for an event without
 * a line), where it would flow at the section's freeFlowSpeedMph. The delay is the extra time
 * through that stretch, in whole minutes; only events of tgevents that have begun are reported.
 */
public class DelayService extends Service {
    private static final double DEFAULT_FREE_FLOW_MPH = 65;

    public DelayService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "tgdelay";
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (request.is("GET", "eventDelays")) {
            double freeFlowMph = section().path("freeFlowSpeedMph").asDouble(DEFAULT_FREE_FLOW_MPH);
            long now = System.currentTimeMillis();
            ArrayNode delays = DataStore.MAPPER.createArrayNode();
            for (JsonNode queue : list("queues")) {
                ObjectNode event = EventsService.findEvent(m_store, queue.path("eventId").asText());
                if (event == null || event.path("beginTime").path("time").asLong() > now) {
                    continue;
                }
                double miles = queue.has("queueMiles") ? queue.get("queueMiles").asDouble() : lineMiles(event.get("geometry"));
                double speedMph = queue.path("speedMph").asDouble(freeFlowMph);
                double delayMinutes = speedMph <= 0 ? 0 : Math.max(0, 60 * miles / speedMph - 60 * miles / freeFlowMph);
                ObjectNode delay = delays.addObject();
                delay.put("eventId", event.path("id").asText());
                delay.put("currentDelayInMinutes", (int) Math.round(delayMinutes));
            }
            return Response.json(delays);
        }
        return super.handle(request);
    }

    private static double lineMiles(JsonNode geometry) {
        double meters = 0;
        for (List<double[]> line : Geo.lines(geometry)) {
            meters += Geo.length(line);
        }
        return meters / Geo.METERS_PER_MILE;
    }
}
