/*
 * Draws direction symbols at an interpolated point on a Google map: a filled triangle, an open
 * arrow made of two polylines, or a colored circle. Both arrow builders share
 * buildLeftRightCoordinates, which works in screen pixels through the map's current projection. As
 * a result, arrows have a fixed on-screen size at the zoom level in use when they are built. The
 * reverse flag turns arrows against the point's heading and changes the circle from green to red.
 */
package crc.carsapp.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import crc.apikit.geometries.InterpolatedPoint;
import crc.carsapp.R;

import java.util.ArrayList;
import java.util.List;

public class ArrowHead {
    /**
     * Multiplied by scaledDensity, so a value of 3 on a screen with scaledDensity 2.0 draws 6 px.
     */
    private static final float DETOUR_ARROW_WIDTH = 3;

	static public Polygon buildClosedArrowWithPoint(InterpolatedPoint point, GoogleMap mMap, boolean reverse, Context context) {
        List<LatLng> leftRightCoordinates = buildLeftRightCoordinates(point, mMap, reverse);

        PolygonOptions triangle = new PolygonOptions();
        // The tip is added both first and last, closing the triangle through tip, left barb and
        // right barb.
        triangle.add(point.getCoordinate());
        triangle.add(leftRightCoordinates.get(0));
        triangle.add(leftRightCoordinates.get(1));
        triangle.add(point.getCoordinate());

        // Polygon options
        float detourArrowWidthToUse = DETOUR_ARROW_WIDTH*context.getResources().getDisplayMetrics().scaledDensity;

        triangle.strokeColor(ContextCompat.getColor(context, R.color.detour_polyline));
        triangle.strokeWidth(detourArrowWidthToUse);
        triangle.fillColor(ContextCompat.getColor(context, R.color.detour_polyline));

        return mMap.addPolygon(triangle);
	}

    /**
     * Returns two separate polylines, one from the tip to each barb, left first.
     */
    static public ArrayList<Polyline> buildOpenArrowWithPoint(InterpolatedPoint point, GoogleMap mMap, boolean reverse, Context context) {
        List<LatLng> leftRightCoordinates = buildLeftRightCoordinates(point, mMap, reverse);
        ArrayList<Polyline> arrow = new ArrayList<>(2);

        // First path
        List<LatLng> firstLineCoordinates = new ArrayList<>(2);
        firstLineCoordinates.add(point.getCoordinate());
        firstLineCoordinates.add(leftRightCoordinates.get(0));

        PolylineOptions firstLeg = new PolylineOptions();
        firstLeg.addAll(firstLineCoordinates);

        float detourArrowWidthToUse = DETOUR_ARROW_WIDTH*context.getResources().getDisplayMetrics().scaledDensity;
        firstLeg.color(ContextCompat.getColor(context, R.color.detour_polyline));
        firstLeg.width(detourArrowWidthToUse);
        arrow.add(mMap.addPolyline(firstLeg));

        // Second path
        List<LatLng> secondLineCoordinates = new ArrayList<>(2);
        secondLineCoordinates.add(point.getCoordinate());
        secondLineCoordinates.add(leftRightCoordinates.get(1));

        PolylineOptions secondLeg = new PolylineOptions();
        secondLeg.addAll(secondLineCoordinates);
        secondLeg.color(ContextCompat.getColor(context, R.color.detour_polyline));
        secondLeg.width(detourArrowWidthToUse);
        arrow.add(mMap.addPolyline(secondLeg));

        return arrow;
	}

    /**
     * Returns the left barb, then the right barb. Each sits 40 screen pixels from the point, 45
     * degrees to either side of the direction opposite the heading, and is mapped back to
     * coordinates.
     */
    static private ArrayList<LatLng> buildLeftRightCoordinates(InterpolatedPoint point, GoogleMap mMap, boolean reverse) {
        Projection projection = mMap.getProjection();
        Point screenCoordinate = projection.toScreenLocation(point.getCoordinate());

        int arrowLength = 40;
        // Turns a compass heading in degrees into a math angle in radians: heading 90 gives 0, and
        // heading 0 gives pi/2.
        double bearing = -(point.getHeading()-90)*(Math.PI/180);
        double leftArrowBearing = bearing+Math.PI/4;
        double rightArrowBearing = bearing-Math.PI/4;

        Point leftArrowTipLocation;
        Point rightArrowTipLocation;

        // Worked example for heading 90 without reverse: the barb angles are pi/4 and -pi/4, so
        // both barbs land 28 px left of the point, at y plus 28 and y minus 28, and the arrow
        // points east. Reverse negates both offsets, which moves the barbs ahead of the point so
        // the arrow points west.
        if (!reverse) {
            leftArrowTipLocation = new Point(
                    (int)(screenCoordinate.x-arrowLength*Math.cos(leftArrowBearing)),
                    (int)(screenCoordinate.y+arrowLength*Math.sin(leftArrowBearing)));

            rightArrowTipLocation = new Point(
                    (int)(screenCoordinate.x-arrowLength*Math.cos(rightArrowBearing)),
                    (int)(screenCoordinate.y+arrowLength*Math.sin(rightArrowBearing)));
        }
        else {
            leftArrowTipLocation = new Point(
                    (int)(screenCoordinate.x+arrowLength*Math.cos(leftArrowBearing)),
                    (int)(screenCoordinate.y-arrowLength*Math.sin(leftArrowBearing)));

            rightArrowTipLocation = new Point(
                    (int)(screenCoordinate.x+arrowLength*Math.cos(rightArrowBearing)),
                    (int)(screenCoordinate.y-arrowLength*Math.sin(rightArrowBearing)));
        }

        // Converting back through the same projection ties the barbs' distance on the ground to
        // the zoom at build time.
        LatLng leftArrowCoordinate = projection.fromScreenLocation(leftArrowTipLocation);
        LatLng rightArrowCoordinate = projection.fromScreenLocation(rightArrowTipLocation);

        ArrayList<LatLng> leftRightCoordinates = new ArrayList<>(2);
        leftRightCoordinates.add(leftArrowCoordinate);
        leftRightCoordinates.add(rightArrowCoordinate);

        return leftRightCoordinates;
    }

    /**
     * The radius is 160 meters, so unlike the arrows the circle scales with zoom; the stroke width
     * of 3 is not scaled for density.
     */
    static public Circle buildCircleWithPoint(InterpolatedPoint point, GoogleMap mMap, boolean reverse) {
        int fillColor = reverse ? Color.RED : Color.GREEN;

        CircleOptions roundView = new CircleOptions();
        roundView.center(point.getCoordinate());
        roundView.radius(160);

        roundView.strokeColor(fillColor);
        roundView.fillColor(fillColor);
        roundView.strokeWidth(3);

        return mMap.addCircle(roundView);
    }
}
