/*
 * Loads the drawn shape of one route, identified by fips and route designator, from the locations
 * API and converts it into map paths and bounds. A fetch requests a TGRouteShape.
 * processJSONResponse turns its GeoJSON-style geometry into lists of LatLng, one per line, and
 * stores the response's bounds. Failures and unexpected response types are only logged.
 */
package crc.carsapp.models.routes;

import android.content.Context;
import android.net.Uri;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import crc.apikit.ApiResponseWrapper;
import crc.apikit.CrcLogger;
import crc.apikit.Fetchable;
import crc.apikit.json.TGGeometry;
import crc.carsapp.R;
import crc.carsapp.models.routes.json.TGRouteShape;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class RouteShape extends Fetchable {

    private static final String LOG_TAG = "RouteShape";

    private LatLngBounds m_bounds;
    private String m_routeKey = "";

    private final ArrayList<ArrayList<LatLng>> m_paths =  new ArrayList<>();

    public RouteShape(int fips, String routeDesignator){
        // Builds the "fips:designator" key, so fips 8 and "I-70" give "8:I-70"; Locale.US keeps
        // the number in ASCII digits.
        m_routeKey = String.format(Locale.US, "%d:%s", fips, routeDesignator);
    }

    @Override
    public String getURL(Context context) {
        // Uri.encode escapes the colon and any spaces in the designator, so "8:I-70" becomes
        // "8%3AI-70" in the path.
        return context.getString(R.string.tglocations_api_base) + "/shapes/routes/" + Uri.encode(m_routeKey);
    }

    @Override
    public void fetch(Context context) {
        fetch(context, TGRouteShape.class, null, null);
    }

    @Override
    public void fetch(Context context, Map<String, String> params) {
        fetch(context, TGRouteShape.class, params, null);
    }

    @Override
    public Object processJSONResponse(ApiResponseWrapper wrapper) {
        if (wrapper.wasRequestSuccessful()) {
            Object o = wrapper.getFirstInstance();
            if (o != null && o instanceof TGRouteShape){
                TGRouteShape routeShapesArray = (TGRouteShape)o;

                // Paths are appended, so a second successful response on the same object adds its
                // lines after the first set, while the bounds are replaced.
                addPathFromTGGeometry(routeShapesArray.getGeometry());

                m_bounds = routeShapesArray.getBounds().asLatLngBounds();
            }else{
                CrcLogger.LOG_ERROR(LOG_TAG, "Response object was not a TGRouteShape as expected");
            }
        } else {
            CrcLogger.LOG_ERROR(LOG_TAG, "Response from server was " + wrapper.getErrorMessage());
        }
        return null;
    }

    private void addPathFromTGGeometry(TGGeometry geometry){
        ArrayNode coords = geometry.getCoordinates();
        // Any other geometry type adds no path and is not logged.
        if ("LineString".equals(geometry.getType())) {
            addPathFromArrayNode(coords);
        }else if ("MultiLineString".equals(geometry.getType())){
            int numLines = coords.size();
            for (int i = 0; i < numLines; i++){
                // Each element of a MultiLineString is itself a line's coordinate array and
                // becomes its own path.
                ArrayNode node = (ArrayNode)coords.get(i);
                addPathFromArrayNode(node);
            }
        }
    }

    private void addPathFromArrayNode(ArrayNode coordinates) {
        int numCoords = coordinates.size();
        ArrayList<LatLng> path = new ArrayList<>(numCoords);

        for (int i = 0; i < numCoords; i++) {
            ArrayNode coord = (ArrayNode) coordinates.get(i);
            // Geometry objects internally store the longitude first
            double latitude = coord.get(1).asDouble();
            double longitude = coord.get(0).asDouble();
            LatLng latLng = new LatLng(latitude, longitude);
            path.add(latLng);
        }

        m_paths.add(path);
    }

    public LatLngBounds getBounds() {
        return m_bounds;
    }

    public ArrayList<ArrayList<LatLng>> getPaths() {
        // Returns the live list that processJSONResponse appends to, not a copy.
        return m_paths;
    }

}
