package crc.apikit.geometries;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Screen-space helpers for drawing on the map.
 */
public class GeometryHelper
{
    /**
     * Places direction arrows along a path as the map shows it now (distances in screen pixels of
     * the map's projection): the first arrow minFromStart along the path, then one every
     * minSpacing, the last at least minFromEnd before the path's end. Each point carries the
     * heading of the segment it lies on. With maskOnIntersection, an arrow that would land within
     * minSpacing of an earlier, not neighbouring arrow (where the path runs over itself, as an
     * out-and-back detour does) is left out.
     */
    public static ArrayList<InterpolatedPoint> getDirectionPoints(ArrayList<LatLng> path, GoogleMap map, float minSpacing,
                                                                 float minFromStart, float minFromEnd, boolean maskOnIntersection)
    {
        ArrayList<InterpolatedPoint> points = new ArrayList<>();
        // Spacing of zero or less would never advance the loop below, so it gives an empty list
        // like a path too short to have a segment.
        if (path == null || path.size() < 2 || minSpacing <= 0)
        {
            return points;
        }
        // Pixel positions for the current camera; the arrows fit only this view and need
        // recomputing after the map moves.
        Projection projection = map.getProjection();
        int count = path.size();
        double[] x = new double[count];
        double[] y = new double[count];
        double[] along = new double[count];
        for (int i = 0; i < count; i++)
        {
            Point screen = projection.toScreenLocation(path.get(i));
            x[i] = screen.x;
            y[i] = screen.y;
            // Running pixel length: screen points (0,0), (30,40), (30,100) give 0, 50, 110.
            along[i] = i == 0 ? 0 : along[i - 1] + Math.hypot(x[i] - x[i - 1], y[i] - y[i - 1]);
        }
        // A path shorter than minFromStart + minFromEnd skips the loop and gets no arrows.
        double end = along[count - 1] - minFromEnd;
        ArrayList<double[]> placed = new ArrayList<>();
        int segment = 0;
        for (double distance = minFromStart; distance <= end; distance += minSpacing)
        {
            // Distances only grow, so the segment only moves forward; the count - 2 cap keeps
            // segment + 1 in range. With 0, 50, 110 and distance 60 this stops at segment 1,
            // fraction 10/60.
            while (segment < count - 2 && along[segment + 1] < distance)
            {
                segment++;
            }
            double length = along[segment + 1] - along[segment];
            // A repeated point projects to a zero-length segment; skipping it avoids dividing by
            // zero, and that arrow leaves no entry in placed.
            if (length == 0)
            {
                continue;
            }
            double fraction = (distance - along[segment]) / length;
            double dx = x[segment + 1] - x[segment];
            double dy = y[segment + 1] - y[segment];
            double px = x[segment] + fraction * dx;
            double py = y[segment] + fraction * dy;
            if (maskOnIntersection && overlapsEarlierArrow(placed, px, py, minSpacing))
            {
                // A masked arrow keeps a null slot so the last entry is still the arrow just
                // before the next one.
                placed.add(null);
                continue;
            }
            placed.add(new double[] {px, py});
            // screen y grows downward, so up the screen is -dy
            double heading = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
            LatLng from = path.get(segment);
            LatLng to = path.get(segment + 1);
            LatLng coordinate = new LatLng(from.latitude + fraction * (to.latitude - from.latitude),
                    from.longitude + fraction * (to.longitude - from.longitude));
            points.add(new InterpolatedPoint(coordinate, heading));
        }
        return points;
    }

    /**
     * The last placed entry is the neighbour and does not count; masked entries are null.
     */
    private static boolean overlapsEarlierArrow(ArrayList<double[]> placed, double px, double py, float minSpacing)
    {
        for (int i = 0; i < placed.size() - 1; i++)
        {
            double[] earlier = placed.get(i);
            if (earlier != null && Math.hypot(earlier[0] - px, earlier[1] - py) < minSpacing)
            {
                return true;
            }
        }
        return false;
    }
}
