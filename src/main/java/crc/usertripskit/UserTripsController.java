/*
 * Keeps the logged-in account's saved trips in a local cache and syncs them with the accounts
 * service, and routes a trip's waypoints through the Directions service. The constructor reads the
 * travel modes from XML once, and every mode question goes through findTravelMode. Each network
 * action builds its URL and body on the caller's thread and runs the request on one worker thread.
 * The result is then posted back to the main thread, where the trip, m_userTrips and the listener
 * are updated in that order. Because these methods change the cache only in those posted
 * callbacks, it is touched from the main thread.
 */
package crc.usertripskit;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiError;
import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;
import crc.publicaccountskit.models.PublicAccount;
import crc.usertripskit.collections.DrivingDirectionsRequest;
import crc.usertripskit.models.AlertSchedule;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.UserTripTravelMode;
import crc.usertripskit.models.Waypoint;
import crc.usertripskit.models.json.GoogleLocation;
import crc.usertripskit.models.json.GoogleUserTrip;

import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The user's saved trips, kept on the accounts service under the logged-in account, and the
 * routing of trips through the Directions service. Every action reports once to its listener, on
 * the main thread, with the HTTP status of the request that ended it (200 for any success).
 */
public class UserTripsController {

    private static final String LOG_TAG = "UserTripsController";

    /**
     * userTripId is 0 for RETRIEVE_TRIPS; for UPDATE_TRIP_GOOGLE the message is null when a route
     * was found and otherwise holds the validation, no-route or service error text.
     */
    public interface OnUserTripActionListener {
        void onUserTripActionComplete(UserTripsControllerAction action, boolean successful, int userTripId, String message, int httpCode);
    }

    /**
     * Each value names one method: UPDATE_TRIP_GOOGLE updateUserTripUsingWaypoints,
     * UPDATE_TRIP_TGWEB saveUserTrip, RETRIEVE_TRIPS fetchUserTrips, DELETE_TRIP deleteUserTrip,
     * SCHEDULE_ALERTS updateTripAlertSchedule.
     */
    public enum UserTripsControllerAction {
        UPDATE_TRIP_GOOGLE, UPDATE_TRIP_TGWEB, RETRIEVE_TRIPS, DELETE_TRIP, SCHEDULE_ALERTS
    }

    /**
     * Request codes of the trip screens; each fits the 16 bits a support fragment allows.
     */
    public enum UserTripActivityRequestCode {
        /**
         * The values run from 101 to 118 in declaration order, and each one is distinct.
         */
        EDIT_TRIP_VIA_WAYPOINTS(101), EDIT_TRIP_VIA_MAP(102), EDIT_WAYPOINT(103), PREVIEW_TRIP(104),
        YOUR511_CLOSE_ACTIVITY(105), USER_TRIP_SAVED(106), VIEW_TRIP_DETAILS(107), DELETE_TRIP(108), EDIT_TRIP(109),
        SCHEDULE_ALERTS(110), TURN_OFF_ALERTS(111), ALERTS_UPDATED(112), ALERT_START_TIME(113), ALERT_END_TIME(114),
        SET_DEPARTURE_TIME(115), DELETE_WAYPOINT(116), LOGIN_TO_YOUR511_ACTIVITY(117), EVENTS_ALONG_ROUTE_ACTIVITY(118);

        private final int m_value;

        UserTripActivityRequestCode(int value) {
            m_value = value;
        }

        public int getValue() {
            return m_value;
        }
    }

    private final String m_baseUrl;
    /**
     * Keyed by googleName in XML order, which newUserTrip relies on. A repeated googleName
     * replaces the earlier mode but keeps the earlier position, because LinkedHashMap does not
     * reorder on re-insertion.
     */
    private final LinkedHashMap<String, UserTripTravelMode> m_travelModes = new LinkedHashMap<>();
    /**
     * The same list object is returned by getUserTrips, so callers see every later replace, add
     * and remove.
     */
    private final ArrayList<UserTrip> m_userTrips = new ArrayList<>();
    /**
     * A single thread runs the requests one at a time in the order they were submitted, so a save
     * followed by a delete reaches the server in that order.
     */
    private final ExecutorService m_executorService = Executors.newSingleThreadExecutor();
    /**
     * Every result and listener call is posted through this handler, so trip objects and the cache
     * change only on the main thread.
     */
    private final Handler m_mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * @param travelModes the travel-mode xml: travelMode elements with googleName, displayName,
     *                    enabled, requiresDepartureTime, maxDestinations and icon attributes
     * @param baseUrl     the accounts service, which also keeps the trips
     */
    public UserTripsController(XmlResourceParser travelModes, String baseUrl) {
        m_baseUrl = baseUrl;
        try {
            // Scans from the parser's current event to the end. Only travelMode start tags become
            // modes; other elements and their text are skipped. Missing attributes fall back to
            // disabled, no departure time, 2 destinations and icon 0.
            for (int event = travelModes.getEventType(); event != XmlPullParser.END_DOCUMENT; event = travelModes.next()) {
                if (event == XmlPullParser.START_TAG && "travelMode".equals(travelModes.getName())) {
                    String googleName = travelModes.getAttributeValue(null, "googleName");
                    m_travelModes.put(googleName, new UserTripTravelMode(googleName,
                            travelModes.getAttributeValue(null, "displayName"),
                            travelModes.getAttributeBooleanValue(null, "enabled", false),
                            travelModes.getAttributeBooleanValue(null, "requiresDepartureTime", false),
                            travelModes.getAttributeIntValue(null, "maxDestinations", 2),
                            travelModes.getAttributeResourceValue(null, "icon", 0)));
                }
            }
        } catch (Exception e) {
            // Modes read before the failure are kept. If none were read, findTravelMode hands out
            // disabled fallbacks for every name.
            CrcLogger.LOG_ERROR(LOG_TAG, "Unable to read the travel modes: " + e);
        } finally {
            // The parser is closed whether or not reading succeeded, so the caller must not use it
            // afterwards.
            travelModes.close();
        }
    }

    public UserTrip newUserTrip() {
        // The trip takes the first enabled mode in XML order. If none is enabled, this method sets
        // no travel mode.
        UserTrip trip = new UserTrip();
        for (UserTripTravelMode mode : m_travelModes.values()) {
            if (mode.isEnabled()) {
                trip.setTravelMode(mode.getGoogleName());
                break;
            }
        }
        return trip;
    }

    /**
     * The mode of that name; an unknown name gets a disabled two-point mode, never null.
     */
    public UserTripTravelMode findTravelMode(String googleName) {
        UserTripTravelMode mode = m_travelModes.get(googleName);
        // The fallback is built fresh on each call and never stored. An unknown "bicycling" shows
        // the display name "bicycling", is disabled, and allows 2 destinations.
        return (mode != null) ? mode : new UserTripTravelMode(googleName, googleName, false, false, 2, 0);
    }

    public boolean isGoogleTravelModeEnabled(String googleName) {
        return findTravelMode(googleName).isEnabled();
    }

    public String displayNameForGoogleTravelMode(String googleName) {
        return findTravelMode(googleName).getDisplayName();
    }

    public boolean doesGoogleTravelModeRequireDepartureTime(String googleName) {
        return findTravelMode(googleName).requiresDepartureTime();
    }

    public int getResourceIconIdForTravelMode(String googleName) {
        return findTravelMode(googleName).getIconResourceId();
    }

    public boolean multiModal() {
        // Counts the enabled modes. With driving and transit enabled and walking disabled, the
        // count is 2 and the method returns true; one enabled mode gives false.
        int enabled = 0;
        for (UserTripTravelMode mode : m_travelModes.values()) {
            enabled += mode.isEnabled() ? 1 : 0;
        }
        return enabled > 1;
    }

    public boolean canAddWaypointToUserTrip(ArrayList<Waypoint> waypoints, String googleTravelMode) {
        // The comparison is strict, so with maxDestinations 2 a trip of one waypoint may add
        // another and a trip of two may not.
        return waypoints.size() < findTravelMode(googleTravelMode).getMaxDestinations();
    }

    /**
     * Null when the trip may use the mode, else why not.
     */
    public String canSwitchToTravelMode(String googleMode, ArrayList<Waypoint> waypoints, Context context) {
        UserTripTravelMode mode = findTravelMode(googleMode);
        // The enabled check comes first, so a disabled mode reports its unavailability even when
        // there are also too many waypoints.
        if (!mode.isEnabled()) {
            return context.getString(R.string.your511_travel_mode_not_available_error, mode.getDisplayName());
        }
        // Exactly maxDestinations waypoints still passes here, although canAddWaypointToUserTrip
        // would refuse another one.
        if (waypoints.size() > mode.getMaxDestinations()) {
            return context.getString(R.string.your511_too_many_destinations_error, mode.getDisplayName(), mode.getMaxDestinations());
        }
        return null;
    }

    /**
     * Null when every waypoint has a location, else which ones do not.
     */
    public String areWaypointsValid(ArrayList<Waypoint> waypoints, Context context) {
        StringBuilder reasons = new StringBuilder();
        for (int i = 0; i < waypoints.size(); i++) {
            // A null entry counts as a waypoint without a location. Each bad waypoint adds one
            // newline-separated line naming the letter of its index, so indexes 1 and 3 missing
            // give two lines.
            if (waypoints.get(i) == null || waypoints.get(i).getCoordinate() == null) {
                if (reasons.length() > 0) {
                    reasons.append('\n');
                }
                reasons.append(context.getString(R.string.your511_waypoint_without_location_error, UserTripViewHelper.letterForWaypoint(i)));
            }
        }
        return (reasons.length() == 0) ? null : reasons.toString();
    }

    public void clearRouteOnUserTrip(UserTrip userTrip) {
        // Clears the legs, the bounds and the route geometry together, the same three values a
        // found route sets.
        userTrip.setRoute(null, null, null);
    }

    /**
     * The route's bounds, else the bounds of two or more located waypoints, else null.
     */
    public LatLngBounds boundsForUserTripOrWaypoints(UserTrip userTrip, ArrayList<Waypoint> waypoints) {
        // The stored route bounds win only when the trip has at least one leg and bounds.
        // Otherwise the bounds come from the waypoints themselves.
        if (userTrip.getTripLegs() != null && !userTrip.getTripLegs().isEmpty() && userTrip.getTripBounds() != null) {
            return userTrip.getTripBounds();
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int located = 0;
        for (Waypoint waypoint : waypoints) {
            if (waypoint != null && waypoint.getCoordinate() != null) {
                builder.include(waypoint.getCoordinate());
                located++;
            }
        }
        // Returns null rather than building bounds from zero or one located point.
        return (located < 2) ? null : builder.build();
    }

    /**
     * Asks the Directions service for a route through the waypoints, in order, and on success puts
     * the route, the waypoints and the departure time into the trip (UPDATE_TRIP_GOOGLE). A failure
     * leaves the trip's previous route alone.
     */
    public void updateUserTripUsingWaypoints(final UserTrip userTrip, ArrayList<Waypoint> waypoints, final Date departureTime,
                                             final OnUserTripActionListener listener, Context context, String googleApiKey,
                                             String googleChannelId) {
        // The copy is validated, routed and stored in the trip, so later in-place edits to the
        // caller's list do not change it.
        final ArrayList<Waypoint> routeWaypoints = new ArrayList<>(waypoints);
        // The count is checked before the locations, so a single unlocated waypoint reports too
        // few destinations, not a missing location.
        String validationError = (routeWaypoints.size() < 2) ? context.getString(R.string.your511_too_few_destinations_error)
                : areWaypointsValid(routeWaypoints, context);
        if (validationError != null) {
            // Posting through report means even this immediate failure reaches the listener on the
            // main thread, as network results do.
            report(listener, UserTripsControllerAction.UPDATE_TRIP_GOOGLE, false, userTrip.getTripId(), validationError, ApiError.NO_RESPONSE_CODE);
            return;
        }

        ArrayList<LatLng> points = new ArrayList<>();
        // Every coordinate is non-null here because validation passed.
        for (Waypoint waypoint : routeWaypoints) {
            points.add(waypoint.getCoordinate());
        }
        // The URL is built now because it needs the Context. The first point is the origin, the
        // last the destination, and any between become via waypoints.
        final String url = DrivingDirectionsRequest.url(context, points, userTrip.getTravelMode(), departureTime, googleApiKey, googleChannelId);
        // The message is read from the Context on this thread, so the worker needs no Context.
        final String noRouteMessage = context.getString(R.string.your511_no_route_found_error);

        m_executorService.execute(new Runnable() {
            public void run() {
                final ApiResponseWrapper<GoogleUserTrip> response = NetworkingHelper.jsonGETRequest(url, GoogleUserTrip.class);
                // There is no route when the answer has no first instance or that instance has no
                // route.
                final GoogleUserTrip.GoogleRoute route = (response.getFirstInstance() == null) ? null : response.getFirstInstance().getRoute();
                // The message is null for a route. A successful request without a route gives the
                // no-route text; a failed request gives the service's error.
                final String message = (route != null) ? null : (response.wasRequestSuccessful() ? noRouteMessage : response.getErrorMessage());
                m_mainThreadHandler.post(new Runnable() {
                    public void run() {
                        if (route != null) {
                            // The route, the waypoints and the departure time change only together
                            // and only on success, so a failure leaves the previous route in
                            // place.
                            userTrip.setRoute(route.getLegs(), route.getBounds(), multiLineForLegs(route.getLegs()));
                            userTrip.setWaypoints(routeWaypoints);
                            userTrip.setDepartureTimeInSecondsSinceMidnight(
                                    (departureTime == null) ? null : UserTripViewHelper.secondsSinceMidnight(departureTime));
                        }
                        // A successful request that found no route reports successful false with
                        // code 200, because status looks only at the request.
                        listener.onUserTripActionComplete(UserTripsControllerAction.UPDATE_TRIP_GOOGLE, route != null,
                                userTrip.getTripId(), message, status(response));
                    }
                });
            }
        });
    }

    /**
     * The route as a GeoJSON MultiLineString, one line per leg from its steps' polylines (or
     * their end points where a step has none).
     */
    private static ObjectNode multiLineForLegs(List<GoogleUserTrip.GoogleLeg> legs) {
        // Builds a GeoJSON object, whose positions are [longitude, latitude], which is why each
        // point is added lng first below.
        ObjectNode multiLine = JsonNodeFactory.instance.objectNode();
        multiLine.put("type", "MultiLineString");
        ArrayNode lines = multiLine.putArray("coordinates");
        for (GoogleUserTrip.GoogleLeg leg : legs) {
            ArrayList<GoogleLocation> points = new ArrayList<>();
            // Each leg's line is its start, then every step's points, then its end, so the leg
            // start and end can repeat a neighbouring point.
            points.add(leg.getStartLocation());
            for (GoogleUserTrip.GoogleStep step : leg.getSteps()) {
                // A step with no polyline, or one that decodes to nothing, contributes just its
                // end location. A leg whose first step decodes to 3 points and whose second has
                // none gives 6 positions: start, 3, step end and leg end.
                ArrayList<GoogleLocation> stepPoints = (step.getPolyline() != null) ? step.getPolyline().decode() : new ArrayList<GoogleLocation>();
                if (stepPoints.isEmpty()) {
                    stepPoints.add(step.getEndLocation());
                }
                points.addAll(stepPoints);
            }
            points.add(leg.getEndLocation());
            ArrayNode line = lines.addArray();
            for (GoogleLocation point : points) {
                // Null locations are skipped, so a line can have fewer positions than points
                // gathered.
                if (point != null) {
                    line.addArray().add(point.getLng()).add(point.getLat());
                }
            }
        }
        return multiLine;
    }

    /**
     * The cached trips of the account, filled by fetchUserTrips and kept in step by save and delete.
     */
    public ArrayList<UserTrip> getUserTrips() {
        // Returns the live list, not a copy, so a caller's changes alter the cache itself.
        return m_userTrips;
    }

    public void fetchUserTrips(final PublicAccount account, final OnUserTripActionListener listener, Context context) {
        // Trip id 0 selects the account's whole trips collection.
        final String url = tripsUrl(account, 0, "");
        m_executorService.execute(new Runnable() {
            public void run() {
                final ApiResponseWrapper<UserTrip> response = NetworkingHelper.jsonGETRequest(url, UserTrip.class);
                final List<UserTrip> fetched = response.getObjectArray();
                m_mainThreadHandler.post(new Runnable() {
                    public void run() {
                        // The cache is replaced only when a list came back. A failed fetch keeps
                        // the previous trips, while an empty list clears them.
                        if (fetched != null) {
                            m_userTrips.clear();
                            m_userTrips.addAll(fetched);
                        }
                        listener.onUserTripActionComplete(UserTripsControllerAction.RETRIEVE_TRIPS, fetched != null, 0,
                                response.getErrorMessage(), status(response));
                    }
                });
            }
        });
    }

    /**
     * Creates the trip on the server when it has no id yet, else replaces it; the trip then carries
     * the server's id (UPDATE_TRIP_TGWEB).
     */
    public void saveUserTrip(final UserTrip userTrip, final PublicAccount account, final OnUserTripActionListener listener) {
        // Id 0 means the server does not have the trip yet. The trip is then POSTed to the
        // collection URL; otherwise it is PUT to its own URL.
        final boolean isNew = userTrip.getTripId() == 0;
        final String url = tripsUrl(account, userTrip.getTripId(), "");
        // Serialized now on the caller's thread, so edits made to the trip before the request runs
        // are not sent.
        final JsonNode body = NetworkingHelper.mapper.valueToTree(userTrip);
        m_executorService.execute(new Runnable() {
            public void run() {
                final ApiResponseWrapper<UserTrip> response = NetworkingHelper.jsonRequest(isNew ? "POST" : "PUT", url, body, UserTrip.class);
                final UserTrip saved = response.getFirstInstance();
                m_mainThreadHandler.post(new Runnable() {
                    public void run() {
                        if (saved != null) {
                            // The server's id is copied back, so a new trip gets its id. A cached
                            // entry with the same id is then replaced by userTrip.copy() rather
                            // than by the caller's object.
                            userTrip.setTripId(saved.getTripId());
                            replaceCachedTrip(userTrip.copy());
                        }
                        // The trip id reported is the one after the update, so a failed new trip
                        // reports 0.
                        listener.onUserTripActionComplete(UserTripsControllerAction.UPDATE_TRIP_TGWEB, saved != null,
                                userTrip.getTripId(), response.getErrorMessage(), status(response));
                    }
                });
            }
        });
    }

    public void deleteUserTrip(final UserTrip userTrip, PublicAccount account, final OnUserTripActionListener listener) {
        final String url = tripsUrl(account, userTrip.getTripId(), "");
        m_executorService.execute(new Runnable() {
            public void run() {
                final ApiResponseWrapper<JsonNode> response = NetworkingHelper.jsonRequest("DELETE", url, null, JsonNode.class);
                m_mainThreadHandler.post(new Runnable() {
                    public void run() {
                        // The cache changes only on success, and every cached entry with this id
                        // is removed.
                        if (response.wasRequestSuccessful()) {
                            removeCachedTrip(userTrip.getTripId());
                        }
                        listener.onUserTripActionComplete(UserTripsControllerAction.DELETE_TRIP, response.wasRequestSuccessful(),
                                userTrip.getTripId(), response.getErrorMessage(), status(response));
                    }
                });
            }
        });
    }

    /**
     * Sets the trip's alert schedule on the server; a null schedule turns its alerts off
     * (SCHEDULE_ALERTS).
     */
    public void updateTripAlertSchedule(final AlertSchedule alertSchedule, final UserTrip userTrip, PublicAccount account,
                                        final OnUserTripActionListener listener) {
        final String url = tripsUrl(account, userTrip.getTripId(), "/alertSchedule");
        // A null schedule sends no body and turns into a DELETE of the schedule.
        final JsonNode body = (alertSchedule == null) ? null : NetworkingHelper.mapper.valueToTree(alertSchedule);
        m_executorService.execute(new Runnable() {
            public void run() {
                final ApiResponseWrapper<JsonNode> response = NetworkingHelper.jsonRequest((alertSchedule == null) ? "DELETE" : "PUT", url, body, JsonNode.class);
                m_mainThreadHandler.post(new Runnable() {
                    public void run() {
                        if (response.wasRequestSuccessful()) {
                            // The caller's trip gets this schedule object itself, while each
                            // cached trip with the same id gets its own copy, so the two never
                            // share one schedule.
                            userTrip.setTripAlertSchedule(alertSchedule);
                            for (UserTrip cached : m_userTrips) {
                                if (cached.getTripId() == userTrip.getTripId()) {
                                    cached.setTripAlertSchedule((alertSchedule == null) ? null : alertSchedule.copy());
                                }
                            }
                        }
                        listener.onUserTripActionComplete(UserTripsControllerAction.SCHEDULE_ALERTS, response.wasRequestSuccessful(),
                                userTrip.getTripId(), response.getErrorMessage(), status(response));
                    }
                });
            }
        });
    }

    private void replaceCachedTrip(UserTrip trip) {
        // Replaces the first entry with the same id, else appends, so a newly created trip lands
        // at the end.
        for (int i = 0; i < m_userTrips.size(); i++) {
            if (m_userTrips.get(i).getTripId() == trip.getTripId()) {
                m_userTrips.set(i, trip);
                return;
            }
        }
        m_userTrips.add(trip);
    }

    private void removeCachedTrip(int tripId) {
        // Removing through the iterator skips no elements, so every entry with the id goes.
        for (Iterator<UserTrip> it = m_userTrips.iterator(); it.hasNext(); ) {
            if (it.next().getTripId() == tripId) {
                it.remove();
            }
        }
    }

    /**
     * The account's trips (trip id 0), one trip, or a part of one, with the log-in token as the
     * "authToken" query parameter the accounts service takes.
     */
    private String tripsUrl(PublicAccount account, int tripId, String path) {
        // For account id "abc", trip 42 and path "/alertSchedule" the path becomes
        // accounts/abc/trips/42/alertSchedule. When the trip id is 0 the path argument is dropped.
        // appendEncodedPath keeps the slashes as separators, while appendPath encodes the account
        // id.
        return Uri.parse(m_baseUrl).buildUpon().appendPath("accounts").appendPath(account.getAuthToken().getId())
                .appendEncodedPath((tripId == 0) ? "trips" : "trips/" + tripId + path)
                .appendQueryParameter("authToken", account.getAuthToken().getToken()).build().toString();
    }

    private void report(final OnUserTripActionListener listener, final UserTripsControllerAction action, final boolean ok,
                        final int tripId, final String message, final int code) {
        // Posted rather than called directly, so when called on the main thread the listener runs
        // only after the calling method has returned.
        m_mainThreadHandler.post(new Runnable() {
            public void run() {
                listener.onUserTripActionComplete(action, ok, tripId, message, code);
            }
        });
    }

    /** The HTTP status of a failed request (ApiError's code: -1 when no answer came), else 200. */
    private static int status(ApiResponseWrapper<?> response) {
        return response.wasRequestSuccessful() ? HttpURLConnection.HTTP_OK : response.getError().getErrorCode();
    }
}
