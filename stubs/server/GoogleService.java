/*
 * Answers the Google Maps web-service paths from the data file rather than from Google. Unlike
 * Google, each response carries only a few of the real fields, and stops, places and addresses
 * come only from the data or from coordinates.
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * maps/api (google_api_base): stands in for the Google web services the app calls, on their own
 * paths and in their JSON forms, from the data's "google" section, "places" [{place_id, name,
 * formatted_address, lat, lng}]: maps/api/place/autocomplete/json (places whose name contains the input, within radius of
 * location when given), maps/api/place/details/json (by placeid, with location and viewport),
 * maps/api/directions/json ("lat,lng" stops: straight legs from origin through the waypoints to
 * destination, haversine distances, durations by travel mode, one step a leg) and
 * maps/api/geocode/json (latlng: the nearest place within GEOCODE_REACH_METERS).
 * Every call needs a key.
 */
public class GoogleService extends Service {
    /** Metres per second by travel mode. */
    private static final double DRIVING_SPEED = 24.6;
    private static final double TRANSIT_SPEED = 11.0;
    private static final double BICYCLING_SPEED = 4.5;
    private static final double WALKING_SPEED = 1.4;
    /** Half the size of a place's viewport, in metres. */
    private static final double VIEWPORT_HALF_METERS = 500;
    /** Reverse geocoding finds no place farther than this from the point. */
    private static final double GEOCODE_REACH_METERS = 50000;

    public GoogleService(DataStore store) {
        super(store);
    }

    @Override
    public String getName() {
        return "maps";
    }

    /** The data file's section, named for the service it stands in for. */
    @Override
    protected ObjectNode section() {
        return m_store.section("google");
    }

    @Override
    protected ArrayNode list(String key) {
        return m_store.list("google", key);
    }

    @Override
    public Response handle(Request request) throws Exception {
        if (!request.getMethod().equals("GET") || request.getPath().size() < 2 || !request.segment(0).equals("api")) {
            return super.handle(request);
        }
        String api = String.join("/", request.getPath().subList(1, request.getPath().size()));
        if (!api.equals("place/autocomplete/json") && !api.equals("place/details/json")
                && !api.equals("directions/json") && !api.equals("geocode/json")) {
            return null;
        }
        if (request.query("key") == null || request.query("key").isEmpty()) {
            return status("REQUEST_DENIED", "The request needs an API key.");
        }
        switch (api) {
            case "place/autocomplete/json":
                return autocomplete(request);
            case "place/details/json":
                return details(request);
            case "directions/json":
                return directions(request);
            default:
                return geocode(request);
        }
    }

    private static Response status(String status, String message) {
        ObjectNode body = DataStore.MAPPER.createObjectNode();
        body.put("status", status);
        if (message != null) {
            body.put("error_message", message);
        }
        return Response.json(body);
    }

    private static boolean containsIgnoreCase(String text, String part) {
        return text.toLowerCase(Locale.US).contains(part.toLowerCase(Locale.US));
    }

    private static ObjectNode latLng(double lat, double lng) {
        ObjectNode node = DataStore.MAPPER.createObjectNode();
        node.put("lat", lat);
        node.put("lng", lng);
        return node;
    }

    private Response autocomplete(Request request) {
        String input = request.query("input");
        if (input == null || input.trim().isEmpty()) {
            return status("INVALID_REQUEST", "input is required");
        }
        // Google's autocomplete treats location and radius only as a bias unless strictbounds is
        // given; here places farther than radius are dropped.
        double[] centre = request.query("location") != null ? parseLatLng(request.query("location")) : null;
        double radius = request.queryDouble("radius", Double.MAX_VALUE);
        ObjectNode body = DataStore.MAPPER.createObjectNode();
        ArrayNode predictions = body.putArray("predictions");
        for (JsonNode place : list("places")) {
            if (!containsIgnoreCase(place.path("name").asText(), input.trim())) {
                continue;
            }
            if (centre != null && Geo.haversineMeters(centre[0], centre[1], place.path("lat").asDouble(), place.path("lng").asDouble()) > radius) {
                continue;
            }
            // Google's predictions also carry fields such as terms, matched_substrings and
            // structured_formatting; these give only description and place_id.
            ObjectNode prediction = predictions.addObject();
            prediction.put("description", place.path("name").asText() + ", " + place.path("formatted_address").asText());
            prediction.put("place_id", place.path("place_id").asText());
        }
        body.put("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return Response.json(body);
    }

    /**
     * Google's details result also holds name, place_id and address_components among others; this
     * one has only formatted_address and geometry.
     */
    private ObjectNode placeResult(JsonNode place) {
        double lat = place.path("lat").asDouble();
        double lng = place.path("lng").asDouble();
        double dLat = Math.toDegrees(VIEWPORT_HALF_METERS / Geo.EARTH_RADIUS_METERS);
        double dLng = dLat / Math.cos(Math.toRadians(lat));
        ObjectNode result = DataStore.MAPPER.createObjectNode();
        result.put("formatted_address", place.path("formatted_address").asText());
        ObjectNode geometry = result.putObject("geometry");
        geometry.set("location", latLng(lat, lng));
        ObjectNode viewport = geometry.putObject("viewport");
        viewport.set("northeast", latLng(lat + dLat, lng + dLng));
        viewport.set("southwest", latLng(lat - dLat, lng - dLng));
        return result;
    }

    private Response details(Request request) {
        String placeId = request.query("placeid");
        if (placeId == null) {
            return status("INVALID_REQUEST", "placeid is required");
        }
        ObjectNode place = findBy(list("places"), "place_id", placeId);
        if (place == null) {
            return status("NOT_FOUND", null);
        }
        ObjectNode body = DataStore.MAPPER.createObjectNode();
        body.put("status", "OK");
        body.set("result", placeResult(place));
        return Response.json(body);
    }

    private static double[] parseLatLng(String text) {
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static ObjectNode valueText(long value, String text) {
        ObjectNode node = DataStore.MAPPER.createObjectNode();
        node.put("text", text);
        node.put("value", value);
        return node;
    }

    /**
     * Always miles with one decimal, whereas Google picks the unit from the region or the units
     * parameter.
     */
    private static String distanceText(double meters) {
        return String.format(Locale.US, "%.1f mi", meters / Geo.METERS_PER_MILE);
    }

    private static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : (minutes / 60) + (minutes / 60 == 1 ? " hour " : " hours ") + (minutes % 60) + " mins";
    }

    private static String compass(double[] from, double[] to) {
        double y = Math.sin(Math.toRadians(to[1] - from[1])) * Math.cos(Math.toRadians(to[0]));
        double x = Math.cos(Math.toRadians(from[0])) * Math.sin(Math.toRadians(to[0]))
                - Math.sin(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.cos(Math.toRadians(to[1] - from[1]));
        double bearing = (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
        String[] names = {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"};
        return names[(int) Math.round(bearing / 45) % 8];
    }

    private Response directions(Request request) {
        String mode = request.query("mode") == null ? "driving" : request.query("mode").toLowerCase(Locale.US);
        double speed;
        switch (mode) {
            case "driving": speed = DRIVING_SPEED; break;
            case "transit": speed = TRANSIT_SPEED; break;
            case "bicycling": speed = BICYCLING_SPEED; break;
            case "walking": speed = WALKING_SPEED; break;
            default: return status("INVALID_REQUEST", "unknown mode " + mode);
        }
        if (request.query("origin") == null || request.query("destination") == null) {
            return status("INVALID_REQUEST", "origin and destination are required");
        }
        List<String> stops = new ArrayList<>();
        stops.add(request.query("origin"));
        if (request.query("waypoints") != null) {
            Collections.addAll(stops, request.query("waypoints").split("\\|"));
        }
        stops.add(request.query("destination"));
        List<double[]> points = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String stop : stops) {
            // Google also takes addresses and place IDs as stops; here any stop that is not
            // "lat,lng" gives INVALID_REQUEST.
            double[] point = parseLatLng(stop);
            if (point == null) {
                return status("INVALID_REQUEST", "stops must be lat,lng: " + stop);
            }
            points.add(point);
            names.add(String.format(Locale.US, "%.5f,%.5f", point[0], point[1]));
        }
        ObjectNode body = DataStore.MAPPER.createObjectNode();
        // Google's route also has overview_polyline, summary and more; this one has only legs and
        // bounds.
        ObjectNode route = body.putArray("routes").addObject();
        ArrayNode legs = route.putArray("legs");
        Geo.Bounds bounds = new Geo.Bounds();
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] from = points.get(i);
            double[] to = points.get(i + 1);
            double meters = Geo.haversineMeters(from[0], from[1], to[0], to[1]);
            long seconds = Math.round(meters / speed);
            bounds.include(from[0], from[1]);
            bounds.include(to[0], to[1]);
            ObjectNode leg = legs.addObject();
            leg.set("distance", valueText(Math.round(meters), distanceText(meters)));
            leg.set("duration", valueText(seconds, durationText(seconds)));
            leg.put("start_address", names.get(i));
            leg.put("end_address", names.get(i + 1));
            leg.set("start_location", latLng(from[0], from[1]));
            leg.set("end_location", latLng(to[0], to[1]));
            ObjectNode step = leg.putArray("steps").addObject();
            step.put("html_instructions", "Head <b>" + compass(from, to) + "</b> toward <b>" + names.get(i + 1) + "</b>");
            step.set("distance", valueText(Math.round(meters), distanceText(meters)));
            step.set("start_location", latLng(from[0], from[1]));
            step.set("end_location", latLng(to[0], to[1]));
            step.putObject("polyline").put("points", Geo.encodePolyline(List.of(new double[]{from[1], from[0]}, new double[]{to[1], to[0]})));
        }
        ObjectNode boundsNode = route.putObject("bounds");
        boundsNode.set("northeast", latLng(bounds.maxLat, bounds.maxLon));
        boundsNode.set("southwest", latLng(bounds.minLat, bounds.minLon));
        body.put("status", "OK");
        return Response.json(body);
    }

    private Response geocode(Request request) {
        ObjectNode body = DataStore.MAPPER.createObjectNode();
        ArrayNode results = body.putArray("results");
        // Google also geocodes an address parameter; here a missing latlng is INVALID_REQUEST, and
        // reverse geocoding yields at most one result where Google may give several.
        if (request.query("latlng") != null) {
            double[] point = parseLatLng(request.query("latlng"));
            if (point == null) {
                return status("INVALID_REQUEST", "latlng must be lat,lng");
            }
            JsonNode nearest = null;
            double nearestMeters = GEOCODE_REACH_METERS;
            for (JsonNode place : list("places")) {
                double meters = Geo.haversineMeters(point[0], point[1], place.path("lat").asDouble(), place.path("lng").asDouble());
                if (meters < nearestMeters) {
                    nearest = place;
                    nearestMeters = meters;
                }
            }
            if (nearest != null) {
                results.add(placeResult(nearest));
            }
        } else {
            return status("INVALID_REQUEST", "latlng is required");
        }
        body.put("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return Response.json(body);
    }
}
