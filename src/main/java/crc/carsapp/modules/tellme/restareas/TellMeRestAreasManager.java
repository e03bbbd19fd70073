/*
 * Announces upcoming rest areas by voice during a TellMe session. A location update that moves at
 * least 402 meters is snapped to a route point through an asynchronous fetch. When the point
 * arrives, its direction relative to the previous point selects rest areas within a 5 mile window,
 * already announced ones are dropped, and the rest become spoken sentences. start resets
 * per-session state and refreshes rest-area data every three minutes. stop cancels that timer and
 * discards the cached data.
 */
package crc.carsapp.modules.tellme.restareas;

import android.location.Location;

import crc.apikit.Fetchable;
import crc.carsapp.R;
import crc.carsapp.models.routes.RoutePoint;
import crc.carsapp.modules.restAreas.collections.RestAreaCollection;
import crc.carsapp.modules.restAreas.models.RestArea;
import crc.carsapp.modules.tellme.TellMeSessionService;
import crc.carsapp.modules.tellme.TellMeStringHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TellMeRestAreasManager implements Fetchable.FetchableListener {

    private static final double REST_AREAS_DISTANCE_AWAY_MILES = 5;
    private static final double ROUTE_SNAP_THRESHOLD_MILES = 0.05;
    /**
     * The threshold is in meters, since Location.distanceTo reports meters. Smaller moves do not
     * trigger a new route lookup.
     */
    private static final double DISTANCE_CHANGE_MIN_THRESHOLD = 402;
    /**
     * Key into a rest area's additional information that names the nearest town in sentences.
     */
    private static final String NEAREST_TOWN_KEY = "Nearest Town";

    public TellMeRestAreasManager(TellMeSessionService tellMeSessionService) {
        m_tellMeSessionService = tellMeSessionService;
    }

    /**
     * The collection is created on demand because stop discards it, so the next use after stop
     * builds a new one.
     */
    private RestAreaCollection getRestAreaCollection() {
        if (m_restAreaCollection == null) {
            m_restAreaCollection = new RestAreaCollection();
        }


        return m_restAreaCollection;
    }

    public void setCurrentRoutePoint(RoutePoint routePoint) {

        RoutePoint previousRoutePoint = m_currentRoutePoint;
        m_currentRoutePoint = routePoint;

        RoutePoint.RoutePointDirectionComparison directionComparison = m_currentRoutePoint.linearDirectionFrom(previousRoutePoint);

        // Any comparison other than ASCENDING or DESCENDING leaves this null, so nothing is
        // announced for that update.
        ApproachingRestAreasCollection approachingRestAreas = null;
        switch (directionComparison) {
            case ASCENDING:
                approachingRestAreas = getRestAreaCollection().getRestAreasAfterLinearRefOnRoute(
                        m_currentRoutePoint.getRouteName(),
                        m_currentRoutePoint.getLinearReference(),
                        REST_AREAS_DISTANCE_AWAY_MILES);
                break;
            case DESCENDING:
                approachingRestAreas = getRestAreaCollection().getRestAreasBeforeLinearRefOnRoute(
                        m_currentRoutePoint.getRouteName(),
                        m_currentRoutePoint.getLinearReference(),
                        REST_AREAS_DISTANCE_AWAY_MILES);
                break;
            default:
                break;
        }

        if (approachingRestAreas != null) {
            // Removing ids announced earlier in the session keeps a rest area from being spoken
            // twice. The ids are recorded after speaking, in announceNextRestAreas.
            approachingRestAreas.rejectRestAreasWithIds(m_announcedRestAreaIds);

            if (approachingRestAreas.size() > 0) {
                announceNextRestAreas(approachingRestAreas, directionComparison);
            }
        }
    }

    public void setCurrentLocation(Location location) {
        // The first fix is always accepted. Later fixes replace it only after moving at least the
        // threshold, so distance is measured from the last accepted fix, not the last received
        // one.
        if (m_currentLocation == null || location.distanceTo(m_currentLocation) >= DISTANCE_CHANGE_MIN_THRESHOLD) {
            m_currentLocation = location;
            updateRoutePoint();
        }
    }

    @Override
    public void onFetchableUpdate(Fetchable fetchable, Object o) {
        // Route points fetched by updateRoutePoint report back here, because this manager is their
        // listener.
        if (fetchable instanceof RoutePoint) {
            setCurrentRoutePoint((RoutePoint) fetchable);
        }
    }

    /**
     * Failures are ignored, which leaves the stored location, route point and announced ids
     * unchanged.
     */
    @Override
    public void onFetchableFailure(Fetchable fetchable, int i) {

    }

    public void start() {
        m_currentLocation = null;
        m_currentRoutePoint = null;
        m_announcedRestAreaIds = new HashSet<>();

        // The timer is non-daemon. Its task runs on the timer's own thread, first immediately and
        // then every three minutes.
        m_restAreaUpdateTimer = new Timer(false);
        m_restAreaUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateRestAreas();
            }
        }, 0, TimeUnit.MINUTES.toMillis(3));
    }

    public void stop() {
        m_restAreaCollection = null;
        // Clearing the announced ids means a later session may announce the same rest areas again.
        m_announcedRestAreaIds = new HashSet<>();

        if (m_restAreaUpdateTimer != null) {
            m_restAreaUpdateTimer.cancel();
            m_restAreaUpdateTimer = null;
        }
    }

    //region Private

    public static final String REST_AREA_UTTERANCE_ID = "RestArea";

    private TellMeSessionService m_tellMeSessionService;

    private Location m_currentLocation;
    private RoutePoint m_currentRoutePoint;
    private Set<Integer> m_announcedRestAreaIds = new HashSet<>();

    private RestAreaCollection m_restAreaCollection;

    private Timer m_restAreaUpdateTimer;

    private void updateRestAreas() {
        getRestAreaCollection().fetch(m_tellMeSessionService);
    }

    private void updateRoutePoint() {
        if (m_currentLocation == null) {
            return;
        }

        RoutePoint routePoint = new RoutePoint();
        routePoint.addListener(this);
        // The snap tolerance is 0.05 miles, and the result arrives later through
        // onFetchableUpdate.
        routePoint.fetchNear(m_tellMeSessionService, m_currentLocation.getLatitude(),
                m_currentLocation.getLongitude(), ROUTE_SNAP_THRESHOLD_MILES);
    }

    private void announceNextRestAreas(ApproachingRestAreasCollection approachingRestAreas,
                                       RoutePoint.RoutePointDirectionComparison directionComparison) {
        List<String> speechUtterances = convertToSpeechUtterances(approachingRestAreas, directionComparison);
        for (String text : speechUtterances) {
            String escapedText = TellMeStringHelper.getEscapedStringForSpeech(m_tellMeSessionService, text);
            m_tellMeSessionService.speakText(
                    escapedText,
                    REST_AREA_UTTERANCE_ID
            );
        }
        // Ids are recorded only after every sentence for the collection has been queued.
        m_announcedRestAreaIds.addAll(approachingRestAreas.allRestAreaIds());
    }

    private List<String> convertToSpeechUtterances(ApproachingRestAreasCollection approachingRestAreas,
                                                   RoutePoint.RoutePointDirectionComparison directionComparison) {
        List<String> result = new ArrayList<>();

        int size = approachingRestAreas.size();
        // Only the last group in the collection's order gets the extra sentence about the stop
        // beyond it. For example, three groups produce that sentence only after the third.
        for (int i = 0; i < size; i++) {
            result.addAll(convertToSpeechUtterances(
                    approachingRestAreas.getApproachingRestAreas().get(i),
                    i == size - 1,
                    directionComparison));
        }

        return result;
    }

    private List<String> convertToSpeechUtterances(ApproachingRestAreasModel approachingRestArea, boolean showNextRestArea,
                                                   RoutePoint.RoutePointDirectionComparison directionComparison) {
        // Each group yields up to three sentences: the approach, spaces when available, and the
        // next stop when requested.
        List<String> result = new ArrayList<>(3);

        String upcomingRestArea = createUtteranceForUpcomingRestArea(approachingRestArea);
        result.add(upcomingRestArea);

        String spacesAvailable = createUtteranceForSpacesAvailable(approachingRestArea);
        if (spacesAvailable != null) {
            result.add(spacesAvailable);
        }

        if (showNextRestArea) {
            String nextUpcomingRestArea = createUtteranceForNextRestArea(approachingRestArea, directionComparison);
            result.add(nextUpcomingRestArea);
        }

        return result;
    }

    private String createUtteranceForUpcomingRestArea(ApproachingRestAreasModel approachingRestArea) {
        String distanceToRestAreaString = createMilesAwayString(approachingRestArea);
        // A group names all of its titles. A single area uses the nearest town for rest and
        // parking areas, but its title for private ones.
        if (approachingRestArea.hasMultiple()) {

            return m_tellMeSessionService.getString(
                    R.string.tellme_rest_area_template_approaching_multiple,
                    approachingRestArea.getLocationDescriptions(),
                    distanceToRestAreaString
            );
        } else {
            RestArea restArea = approachingRestArea.getRestAreas().get(0);
            switch (restArea.getType()) {
                case REST_AREA:
                    return m_tellMeSessionService.getString(
                            R.string.tellme_rest_area_template_approaching_rest_area,
                            restArea.getAdditionalInformation().get(NEAREST_TOWN_KEY),
                            distanceToRestAreaString
                    );
                case PARKING_LOT:
                    return m_tellMeSessionService.getString(
                            R.string.tellme_rest_area_template_approaching_parking_area,
                            restArea.getAdditionalInformation().get(NEAREST_TOWN_KEY),
                            distanceToRestAreaString
                    );
                case PRIVATE_REST_AREA:
                    return m_tellMeSessionService.getString(
                            R.string.tellme_rest_area_template_approaching_truck_stop,
                            restArea.getTitle(),
                            distanceToRestAreaString
                    );
            }
        }

        // Reached only for a single area whose type is none of the three handled cases.
        return "";
    }

    private String createUtteranceForSpacesAvailable(ApproachingRestAreasModel approachingRestArea) {
        // A group always reports a total, which may be 0. A single area reports spaces only when
        // it is not static and its data is trusted; otherwise null leaves the sentence out.
        if (approachingRestArea.hasMultiple()) {

            return m_tellMeSessionService.getString(
                    R.string.tellme_rest_area_template_spaces_available_multiple,
                    approachingRestArea.getAvailableSpaces()
            );
        } else {
            RestArea restArea = approachingRestArea.getRestAreas().get(0);

            // OPEN and OPEN_BUSY speak the spot count, while low availability uses a sentence
            // without a number.
            if (!restArea.isStatic() && restArea.getTrustData()) {
                switch (restArea.getUsageRateType()) {
                    case OPEN:
                        return m_tellMeSessionService.getString(
                                R.string.tellme_rest_area_template_spaces_available_green,
                                restArea.getAvailableSpots()
                        );
                    case OPEN_BUSY:
                        return m_tellMeSessionService.getString(
                                R.string.tellme_rest_area_template_spaces_available_yellow,
                                restArea.getAvailableSpots()
                        );
                    case OPEN_LOW_AVAILABILITY:
                        return m_tellMeSessionService.getString(
                                R.string.tellme_rest_area_template_spaces_available_red
                        );
                    default:
                        return "";
                }
            }
        }

        return null;
    }

    private String createUtteranceForNextRestArea(ApproachingRestAreasModel approachingRestArea,
                                                  RoutePoint.RoutePointDirectionComparison directionComparison) {
        int format;
        Object[] param;
        ApproachingRestAreasModel nextRestArea = null;

        // Ascending travel looks for the first group upstream of this one, and descending travel
        // looks downstream.
        switch (directionComparison) {
            case ASCENDING:
                nextRestArea = getRestAreaCollection().getFirstUpstreamFromRestArea(approachingRestArea);
                break;
            case DESCENDING:
                nextRestArea = getRestAreaCollection().getFirstDownstreamFromRestArea(approachingRestArea);
                break;
            default:
                break;
        }

        // A null result, including when the direction is neither case, produces the "none"
        // sentence.
        if (nextRestArea == null) {
            return m_tellMeSessionService.getString(
                    R.string.tellme_rest_area_template_next_approaching_none
            );
        } else {
            String distance = createMilesAwayString(nextRestArea);
            if (nextRestArea.hasMultiple()) {

                return m_tellMeSessionService.getString(
                        R.string.tellme_rest_area_template_next_approaching_multiple,
                        distance,
                        nextRestArea.getLocationDescriptions()
                );
            } else {
                RestArea restArea = nextRestArea.getRestAreas().get(0);
                switch (restArea.getType()) {
                    case REST_AREA:
                    case PARKING_LOT:
                        format = R.string.tellme_rest_area_template_next_approaching_rest_area;
                        param = new Object[] { distance, restArea.getAdditionalInformation().get(NEAREST_TOWN_KEY) };
                        break;
                    case PRIVATE_REST_AREA:
                        format = R.string.tellme_rest_area_template_next_approaching_truck_stop;
                        param = new Object[] { distance, restArea.getTitle() };
                        break;
                    default:
                        return "";
                }

                String resultString = m_tellMeSessionService.getString(format, param);
                // The low-availability note is appended only for a single area; groups get no such
                // suffix.
                if (restArea.getUsageRateType() == RestArea.RestAreaUsageRateType.OPEN_LOW_AVAILABILITY) {
                    resultString += " " + m_tellMeSessionService.getString(R.string.tellme_rest_area_template_next_approaching_low_availability_suffix);
                }

                return resultString;
            }
        }
    }

    /**
     * The distance is the absolute difference of linear references, cut to one decimal from its
     * string form rather than rounded. For example, 3.46 becomes "3.4" and 2.0 stays "2.0".
     */
    private String createMilesAwayString(ApproachingRestAreasModel approachingRestArea) {
        // Without a route point there is no reference position, so the sentence gets an empty
        // distance.
        if (m_currentRoutePoint == null) {
            return "";
        } else {
            double distance = Math.abs(approachingRestArea.getLinearReference() - m_currentRoutePoint.getLinearReference());
            String distanceToRestAreaString = String.valueOf(distance);
            String[] split = distanceToRestAreaString.split("\\.");

            if (split.length == 1) {
                return split[0];
            } else {
                return split[0] + "." + split[1].charAt(0);
            }
        }
    }
    //endregion
}
