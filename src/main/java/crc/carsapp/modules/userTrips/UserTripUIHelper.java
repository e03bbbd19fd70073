/*
 * Draws a UserTrip onto a GoogleMap. Each line of the trip's GeoJSON multi-line becomes one
 * polyline. Every waypoint that has a coordinate becomes a marker whose icon is a bitmap drawn at
 * runtime: a coloured circle holding the waypoint's letter. The letter comes from the waypoint's
 * list position through UserTripViewHelper. The colour comes from colorForWaypoint, which picks
 * one colour for the destination and another for all other waypoints.
 */
package crc.carsapp.modules.userTrips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.carsapp.R;
import crc.usertripskit.UserTripViewHelper;
import crc.usertripskit.models.UserTrip;
import crc.usertripskit.models.Waypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws trips on a map: the route as a line per leg and each waypoint as a lettered marker, the
 * destination in its own colour.
 */
public class UserTripUIHelper {

    /**
     * Polyline width, which GoogleMap takes in screen pixels.
     */
    private static final float ROUTE_WIDTH = 8f;
    /**
     * Marker diameter in dp. markerBitmap scales it by the display density, so at density 3.0 it
     * gives 84 px.
     */
    private static final int MARKER_SIZE_DP = 28;

    public static int colorForWaypoint(boolean isDestination, Context context) {
        return ContextCompat.getColor(context, isDestination ? R.color.your511_destination_waypoint_color : R.color.your511_waypoint_color);
    }

    /**
     * The trip's route (its GeoJSON multi-line) and its waypoints.
     */
    public static void addUserTripToMap(GoogleMap map, UserTrip userTrip, Context context) {
        ObjectNode multiLine = userTrip.getMultiLineTripRepresentation();
        if (multiLine != null) {
            // path() gives a missing node instead of null when there is no "coordinates" field,
            // and iterating that node runs the loop zero times.
            for (JsonNode line : multiLine.path("coordinates")) {
                ArrayList<LatLng> points = new ArrayList<>();
                for (JsonNode point : line) {
                    // GeoJSON positions are [longitude, latitude]. Index 1 is the latitude, which
                    // LatLng takes first, and index 0 is the longitude.
                    points.add(new LatLng(point.get(1).asDouble(), point.get(0).asDouble()));
                }
                map.addPolyline(new PolylineOptions().addAll(points).width(ROUTE_WIDTH)
                        .color(ContextCompat.getColor(context, R.color.your511_route_color)));
            }
        }
        displayWaypointsOnMap(map, userTrip.waypointsForUserTrip(), true, context);
    }

    /**
     * Every located waypoint; with lastIsDestination the last of two or more is drawn as the
     * destination.
     */
    public static void displayWaypointsOnMap(GoogleMap map, List<Waypoint> waypoints, boolean lastIsDestination, Context context) {
        for (int i = 0; i < waypoints.size(); i++) {
            // A single waypoint is never drawn as the destination. With three waypoints and
            // lastIsDestination, only i == 2 is the end.
            boolean isEnd = lastIsDestination && waypoints.size() > 1 && i == waypoints.size() - 1;
            // i is passed even when an earlier waypoint is skipped for lacking a coordinate, so
            // letters keep following list order.
            displayWaypointOnMap(map, waypoints.get(i), i, isEnd, context);
        }
    }

    public static void displayWaypointOnMap(GoogleMap map, Waypoint waypoint, int position, boolean isEndWaypoint, Context context) {
        if (waypoint.getCoordinate() == null) {
            return;
        }
        String letter = UserTripViewHelper.letterForWaypoint(position);
        map.addMarker(new MarkerOptions().position(waypoint.getCoordinate()).title(letter).snippet(waypoint.getDisplayName())
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap(letter, colorForWaypoint(isEndWaypoint, context), context))));
    }

    /** A filled circle with the waypoint's letter in white. */
    private static Bitmap markerBitmap(String letter, int color, Context context) {
        // The cast truncates, so 28 dp at density 1.5 gives 42 px, and at density 2.625 it gives
        // 73 px (73.5 truncated).
        int size = (int) (MARKER_SIZE_DP * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(ContextCompat.getColor(context, R.color.white));
        paint.setTextSize(size * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Centres the text vertically. ascent is negative, so an ascent of -40 and a descent of 10
        // put the baseline 15 px below the centre.
        canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return bitmap;
    }
}
