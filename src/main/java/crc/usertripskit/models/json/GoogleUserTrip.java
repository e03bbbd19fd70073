/*
 * Maps a Google Directions JSON response onto nested types, which Jackson fills straight into
 * their fields while skipping keys it does not know. getRoute is the gate: the first route counts
 * only when the status is "OK" and the route list is not empty. getDistanceMeters sums the leg
 * distances of that route. Each leg carries its steps, and each step carries an encoded polyline
 * that decode turns into a list of locations by adding up deltas.
 */
package crc.usertripskit.models.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * A Google Directions response: status, routes, and for each route its bounds and legs, each leg
 * with its steps. Only the first route is used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class GoogleUserTrip {

    @JsonProperty("status")
    private String m_status;
    @JsonProperty("routes")
    private ArrayList<GoogleRoute> m_routes = new ArrayList<>();

    /**
     * The first route, or null when Google found none.
     */
    @JsonIgnore
    public GoogleRoute getRoute() {
        // Any status other than "OK" hides the routes even if some were sent. A JSON "routes":
        // null replaces the default empty list with null, which is why null is checked too.
        return ("OK".equals(m_status) && m_routes != null && !m_routes.isEmpty()) ? m_routes.get(0) : null;
    }

    /**
     * The length of the first route in meters (the sum of its legs), or -1 when there is no route.
     */
    @JsonIgnore
    public double getDistanceMeters() {
        GoogleRoute route = getRoute();
        // An empty leg list also gives -1, so callers can tell that case apart from a computed
        // sum.
        if (route == null || route.getLegs().isEmpty()) {
            return -1;
        }
        double meters = 0;
        for (GoogleLeg leg : route.getLegs()) {
            // The value is in meters; legs of 1200 and 800 give 2000.0. A leg with no distance key
            // keeps its default GoogleValue and adds 0.
            meters += leg.getDistance().getValue();
        }
        return meters;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static class GoogleRoute {
        @JsonProperty("bounds")
        private GoogleBounds m_bounds;
        @JsonProperty("legs")
        private ArrayList<GoogleLeg> m_legs = new ArrayList<>();

        public GoogleBounds getBounds() {
            return m_bounds;
        }

        public ArrayList<GoogleLeg> getLegs() {
            return m_legs;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static class GoogleBounds {
        @JsonProperty("northeast")
        private GoogleLocation m_northeast;
        @JsonProperty("southwest")
        private GoogleLocation m_southwest;

        public GoogleLocation getNortheast() {
            return m_northeast;
        }

        public GoogleLocation getSouthwest() {
            return m_southwest;
        }
    }

    /**
     * A number with its display text, as Google gives distances (meters) and durations (seconds).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static class GoogleValue {
        /**
         * When the key is absent, the number stays 0 and the text stays empty, so callers can
         * append the text directly.
         */
        @JsonProperty("value")
        private double m_value;
        @JsonProperty("text")
        private String m_text = "";

        public double getValue() {
            return m_value;
        }

        public String getText() {
            return m_text;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static class GoogleLeg {
        /**
         * These defaults are used when the JSON has no distance or duration key, so getValue and
         * getText always have an object to read in that case.
         */
        @JsonProperty("distance")
        private GoogleValue m_distance = new GoogleValue();
        @JsonProperty("duration")
        private GoogleValue m_duration = new GoogleValue();
        @JsonProperty("start_address")
        private String m_startAddress = "";
        @JsonProperty("end_address")
        private String m_endAddress = "";
        @JsonProperty("start_location")
        private GoogleLocation m_startLocation;
        @JsonProperty("end_location")
        private GoogleLocation m_endLocation;
        @JsonProperty("steps")
        private ArrayList<GoogleStep> m_steps = new ArrayList<>();

        public GoogleValue getDistance() {
            return m_distance;
        }

        public GoogleValue getDuration() {
            return m_duration;
        }

        public String getStartAddress() {
            return m_startAddress;
        }

        public String getEndAddress() {
            return m_endAddress;
        }

        public GoogleLocation getStartLocation() {
            return m_startLocation;
        }

        public GoogleLocation getEndLocation() {
            return m_endLocation;
        }

        public ArrayList<GoogleStep> getSteps() {
            return m_steps;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static class GoogleStep {
        @JsonProperty("html_instructions")
        private String m_htmlInstructions = "";
        @JsonProperty("distance")
        private GoogleValue m_distance = new GoogleValue();
        @JsonProperty("end_location")
        private GoogleLocation m_endLocation;
        @JsonProperty("polyline")
        private GooglePolyline m_polyline;

        public String getHtmlInstructions() {
            return m_htmlInstructions;
        }

        public GoogleValue getDistance() {
            return m_distance;
        }

        public GoogleLocation getEndLocation() {
            return m_endLocation;
        }

        public GooglePolyline getPolyline() {
            return m_polyline;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
    public static class GooglePolyline {
        @JsonProperty("points")
        private String m_points;

        /**
         * Decodes Google's encoded polyline format (5-digit precision, zig-zag varints).
         */
        @JsonIgnore
        public ArrayList<GoogleLocation> decode() {
            // Each point is two signed numbers, latitude then longitude. Each number is the change
            // from the previous point in units of 1e-5 degrees.
            ArrayList<GoogleLocation> points = new ArrayList<>();
            if (m_points == null) {
                return points;
            }
            // lat and lng are running totals over all points. They are kept as integers of 1e-5
            // degrees, so no floating-point rounding builds up along the line.
            int index = 0, lat = 0, lng = 0;
            while (index < m_points.length()) {
                int[] delta = new int[2];
                for (int i = 0; i < 2; i++) {
                    int shift = 0, result = 0, b;
                    do {
                        // Each character, minus 63, holds 5 data bits in its low bits plus a
                        // continuation bit 0x20. Chunks come least significant first, so each is
                        // shifted 5 bits further than the one before.
                        b = m_points.charAt(index++) - 63;
                        result |= (b & 0x1f) << shift;
                        shift += 5;
                    } while (b >= 0x20 && index < m_points.length());
                    // This is zig-zag decoding: the lowest bit marks the sign. A result of 3 gives
                    // ~1 = -2, a result of 4 gives 2, and a result of 1 gives ~0 = -1.
                    delta[i] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
                }
                lat += delta[0];
                lng += delta[1];
                // Dividing by 1e5 turns the integer totals back into degrees, so a total of
                // 4490000 becomes 44.9.
                points.add(new GoogleLocation(lat / 1e5, lng / 1e5));
            }
            return points;
        }
    }
}
