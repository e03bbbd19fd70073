/*
 * A point on a route, with coordinates, two linear references, a route id and a route name, that
 * can be filled from the server by snapping a position to a nearby route. fetchNear sends the
 * request on a background thread, and processJSONResponse copies the returned point into this
 * object. Listeners are then told of success or of the error code. The two inherited fetch methods
 * throw, so loading goes through fetchNear. linearDirectionFrom compares positions along one
 * route.
 */
package crc.carsapp.models.routes;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.Fetchable;
import crc.apikit.NetworkingHelper;
import crc.carsapp.R;

import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.NotImplementedException;

public class RoutePoint extends Fetchable {

    /**
     * Result of linearDirectionFrom: where this point lies along its route relative to another
     * point.
     */
    public enum RoutePointDirectionComparison {
        INDETERMINATE,
        EQUAL,
        ASCENDING,
        DESCENDING
    }

    private double m_latitude;
    private double m_longitude;
    private double m_linearReference;
    private double m_dotLinearReference;

    private int m_routeId;
    private String m_routeName;

    /**
     * Jackson builds response objects through this constructor, mapping each JSON property name to
     * its parameter.
     */
    @JsonCreator
    public RoutePoint(@JsonProperty("latitude") double latitude,
                      @JsonProperty("longitude") double longitude,
                      @JsonProperty("linearReference") double linearReference,
                      @JsonProperty("dotLinearReference") double dotLinearReference,
                      @JsonProperty("routeId") int routeId,
                      @JsonProperty("routeName") String routeName){
        m_latitude = latitude;
        m_longitude = longitude;

        m_linearReference = linearReference;
        m_dotLinearReference = dotLinearReference;

        m_routeId = routeId;
        m_routeName = routeName;
    }

    /**
     * Leaves every field at its default, zero numbers and a null route name, until
     * processJSONResponse fills it.
     */
    public RoutePoint(){

    }

    public double getLatitude() {
        return m_latitude;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public double getLinearReference() {
        return m_linearReference;
    }

    public double getDotLinearReference() {
        return m_dotLinearReference;
    }

    public int getRouteId() {
        return m_routeId;
    }

    public String getRouteName() {
        return m_routeName;
    }

    ///////////////////////
    //   Utility methods //
    ///////////////////////

    public RoutePointDirectionComparison linearDirectionFrom(RoutePoint other) {
        // Points on different routes, by route id, cannot be ordered and give INDETERMINATE.
        if (other == null || m_routeId != other.m_routeId)
            return RoutePointDirectionComparison.INDETERMINATE;

        // Only m_linearReference is compared. Example: this point at 12.5 and the other at 10.0
        // give 2.5, so ASCENDING; swapped they give DESCENDING, and equal values give EQUAL.
        double result = m_linearReference - other.m_linearReference;
        if (result < 0){
            return RoutePointDirectionComparison.DESCENDING;
        }else if (result > 0){
            return RoutePointDirectionComparison.ASCENDING;
        }else {
            return RoutePointDirectionComparison.EQUAL;
        }
    }

    ////////////////////
    // Fetchable impl //
    ////////////////////

    @Override
    public String getURL(Context context) {
        return context.getString(R.string.tglocations_api_base) + "/snapToRoutePoint";
    }

    @Override
    public void fetch(Context context) {
        throw new NotImplementedException("fetch(Context) not implemented. Call fetchNear(Context, double, double, double)");
    }

    @Override
    public void fetch(Context context, Map<String, String> extraParams) {
        throw new NotImplementedException("fetch(Context, Map) not implemented. Call fetchNear(Context, double, double, double)");
    }

    public void fetchNear(Context context, double latitude, double longitude, double maxDistanceMiles) {
        // Doubles are appended with Java's default formatting, so 39.5 becomes "39.5".
        final String url = getURL(context) + "?latitude=" + latitude
                + "&longitude=" + longitude + "&maxDistanceMiles=" + maxDistanceMiles;

        // Each call creates a new single-thread executor, and the listener callbacks then run on
        // that worker thread, not on the caller's.
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                // The request body is null and all inputs travel in the query string. The reply is
                // parsed as a RoutePoint.
                ApiResponseWrapper responseWrapper = NetworkingHelper.jsonPOSTRequest(url, null, RoutePoint.class);

                processJSONResponse(responseWrapper);

                if (responseWrapper.wasRequestSuccessful()) {
                    notifyListenersOfUpdate();
                } else {
                    notifyListenersOfError(responseWrapper.getError().getErrorCode());
                }
            }
        });
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper wrapper) {
        // On failure or an unexpected type, the fields keep their previous values. The return
        // value is always null.
        if (wrapper.wasRequestSuccessful()) {
            Object o = wrapper.getFirstInstance();
            if (o instanceof RoutePoint) {
                RoutePoint routePoint = (RoutePoint) o;

                m_latitude = routePoint.m_latitude;
                m_longitude = routePoint.m_longitude;

                m_linearReference = routePoint.m_linearReference;
                m_dotLinearReference = routePoint.m_dotLinearReference;

                m_routeId = routePoint.m_routeId;
                m_routeName = routePoint.m_routeName;
            }
        }
        return null;
    }
}
