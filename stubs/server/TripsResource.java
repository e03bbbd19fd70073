package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The saved-trips part of the accounts service (stands in for the backend's trips store), served
 * under tgpublicaccounts/accounts/{id}/trips after AccountsService has checked the authToken (401
 * otherwise). Trips live in memory per account, seeded from the tgpublicaccounts section's "trips"
 * [{accountId, id, name, travelMode, departureTime, waypoints, alertSchedule}].
 *
 * A trip is {id, name, travelMode (DRIVING, TRANSIT, BICYCLING, WALKING), departureTime (seconds
 * since midnight or null), waypoints [{displayName, address, latitude, longitude, major}] (two or
 * more), alertSchedule (null, or {sendEmail, sendSms, startTime, endTime (ms since midnight,
 * start before end), days [MONDAY..SUNDAY]})}; other fields of a request are not kept.
 *
 * GET trips, POST trips (answers the new trip with its id), GET/PUT/DELETE trips/{tripId},
 * PUT/DELETE trips/{tripId}/alertSchedule (delete turns the trip's alerts off).
 * Errors answer a plain-text message the app shows as it is.
 */
public class TripsResource implements AccountsService.AccountResource {
    private static final List<String> TRAVEL_MODES = Arrays.asList("DRIVING", "TRANSIT", "BICYCLING", "WALKING");
    private static final List<String> DAYS = Arrays.asList("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY");
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    /** Trips by account id, each by trip id in the order they were made. */
    private final Map<Integer, Map<Integer, ObjectNode>> m_trips = new LinkedHashMap<>();
    private int m_nextId = 1;

    public TripsResource(DataStore store) {
        for (JsonNode item : store.list("tgpublicaccounts", "trips")) {
            ObjectNode trip = trip(item, item.path("id").asInt());
            tripsOf(item.path("accountId").asInt()).put(trip.get("id").asInt(), trip);
            m_nextId = Math.max(m_nextId, trip.get("id").asInt() + 1);
        }
    }

    @Override
    public synchronized Response handle(Request request, int accountId) {
        Map<Integer, ObjectNode> trips = tripsOf(accountId);
        List<String> path = request.getPath().subList(2, request.getPath().size());
        String method = request.getMethod();
        if (path.size() == 1) {
            if (method.equals("GET")) {
                ArrayNode all = DataStore.MAPPER.createArrayNode();
                trips.values().forEach(all::add);
                return Response.json(all);
            }
            if (method.equals("POST")) {
                ObjectNode trip = trip(request.json(), m_nextId);
                m_nextId++;
                trips.put(trip.get("id").asInt(), trip);
                return Response.json(201, trip);
            }
            return null;
        }
        ObjectNode trip;
        try {
            trip = trips.get(Integer.parseInt(path.get(1)));
        } catch (NumberFormatException e) {
            trip = null;
        }
        if (trip == null) {
            return Response.text(404, "No such trip.");
        }
        if (path.size() == 2) {
            switch (method) {
                case "GET":
                    return Response.json(trip);
                case "PUT":
                    ObjectNode replaced = trip(request.json(), trip.get("id").asInt());
                    trips.put(replaced.get("id").asInt(), replaced);
                    return Response.json(replaced);
                case "DELETE":
                    trips.remove(trip.get("id").asInt());
                    return Response.json(trip);
                default:
                    return null;
            }
        }
        if (path.size() == 3 && path.get(2).equals("alertSchedule")) {
            if (method.equals("PUT")) {
                trip.set("alertSchedule", alertSchedule(request.json()));
                return Response.json(trip);
            }
            if (method.equals("DELETE")) {
                trip.putNull("alertSchedule");
                return Response.json(trip);
            }
        }
        return null;
    }

    private Map<Integer, ObjectNode> tripsOf(int accountId) {
        return m_trips.computeIfAbsent(accountId, id -> new LinkedHashMap<>());
    }

    /** The trip of a request body, checked, with the given id. */
    private static ObjectNode trip(JsonNode body, int id) {
        ObjectNode trip = DataStore.MAPPER.createObjectNode();
        trip.put("id", id);
        String name = body.path("name").asText("").trim();
        if (name.isEmpty()) {
            throw failure("A trip name is required.");
        }
        trip.put("name", name);
        String mode = body.path("travelMode").asText("");
        if (!TRAVEL_MODES.contains(mode)) {
            throw failure("Unknown travel mode " + mode + ".");
        }
        trip.put("travelMode", mode);
        JsonNode departure = body.path("departureTime");
        if (departure.isNumber() && departure.asLong() >= 0 && departure.asLong() < 24 * 3600) {
            trip.put("departureTime", departure.asLong());
        } else if (departure.isMissingNode() || departure.isNull()) {
            trip.putNull("departureTime");
        } else {
            throw failure("The departure time must be seconds since midnight.");
        }
        ArrayNode waypoints = trip.putArray("waypoints");
        for (JsonNode item : body.path("waypoints")) {
            if (!item.path("latitude").isNumber() || !item.path("longitude").isNumber()) {
                throw failure("Every destination needs a location.");
            }
            ObjectNode waypoint = waypoints.addObject();
            waypoint.put("displayName", item.path("displayName").asText(""));
            waypoint.put("address", item.path("address").asText(""));
            waypoint.put("latitude", item.path("latitude").asDouble());
            waypoint.put("longitude", item.path("longitude").asDouble());
            waypoint.put("major", item.path("major").asBoolean(false));
        }
        if (waypoints.size() < 2) {
            throw failure("A trip needs a start and a destination.");
        }
        JsonNode schedule = body.path("alertSchedule");
        if (schedule.isObject()) {
            trip.set("alertSchedule", alertSchedule(schedule));
        } else {
            trip.putNull("alertSchedule");
        }
        return trip;
    }

    private static ObjectNode alertSchedule(JsonNode body) {
        long start = body.path("startTime").asLong(-1);
        long end = body.path("endTime").asLong(-1);
        if (start < 0 || end > DAY_MILLIS || start >= end) {
            throw failure("The alerts must start before they end, within one day.");
        }
        ObjectNode schedule = DataStore.MAPPER.createObjectNode();
        schedule.put("sendEmail", body.path("sendEmail").asBoolean(false));
        schedule.put("sendSms", body.path("sendSms").asBoolean(false));
        schedule.put("startTime", start);
        schedule.put("endTime", end);
        List<String> days = new ArrayList<>();
        for (JsonNode day : body.path("days")) {
            if (!DAYS.contains(day.asText())) {
                throw failure("Unknown day " + day.asText() + ".");
            }
            if (!days.contains(day.asText())) {
                days.add(day.asText());
            }
        }
        ArrayNode dayArray = schedule.putArray("days");
        days.forEach(dayArray::add);
        return schedule;
    }

    private static Response.Failure failure(String message) {
        return new Response.Failure(Response.text(400, message));
    }
}
