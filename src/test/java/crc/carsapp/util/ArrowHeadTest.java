/*
 * Builds a bare activity holding a map fragment, gets its map and centres the camera. It then
 * takes the first direction point along a short northward line. For both `reverse` values, it
 * checks that `ArrowHead.buildOpenArrowWithPoint` returns two legs that start at that point, are
 * about 40 px long at 45 degrees, and lie one on each side. The legs trail below the tip when
 * forward and lie above it when reversed.
 */
package crc.carsapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import crc.apikit.geometries.GeometryHelper;
import crc.apikit.geometries.InterpolatedPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detour and direction lines carry open arrow heads: two 40 px legs at 45 degrees either side of
 * the line, behind the tip so the arrow points along the path, or ahead of it when reversed.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrowHeadTest {
    @Test
    public void openArrowPointsAlongThePathAndFlipsWhenReversed() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        SupportMapFragment mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions());
        // `commitNow` attaches the fragment synchronously, so the map request below has a live
        // fragment.
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), mapFragment).commitNow();
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        // The map callback arrives on the main looper; without this idle `map[0]` would still be
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.0, -93.0), 12));

        // A line heading north, with arrows placed as the map fragment places them.
        ArrayList<LatLng> path = new ArrayList<>(Arrays.asList(new LatLng(44.98, -93.0), new LatLng(45.02, -93.0)));
        // Only the first returned point is used as the arrow's tip.
        List<InterpolatedPoint> points = GeometryHelper.getDirectionPoints(path, map[0], 20, 20, 30, true);
        assertFalse(points.isEmpty());
        InterpolatedPoint point = points.get(0);

        Projection projection = map[0].getProjection();
        Point tip = projection.toScreenLocation(point.getCoordinate());
        for (boolean reverse : new boolean[] {false, true}) {
            List<Polyline> legs = ArrowHead.buildOpenArrowWithPoint(point, map[0], reverse, activity);
            assertEquals(2, legs.size());
            List<Integer> sides = new ArrayList<>();
            for (Polyline leg : legs) {
                // Each leg starts exactly at the tip coordinate, so only its second point shows
                // the leg's direction.
                assertEquals(point.getCoordinate(), leg.getPoints().get(0));
                Point end = projection.toScreenLocation(leg.getPoints().get(1));
                int dx = end.x - tip.x;
                int dy = end.y - tip.y;
                // The 2 px tolerance absorbs rounding, since screen locations are whole pixels.
                assertEquals(40.0, Math.hypot(dx, dy), 2.0);
                // Equal horizontal and vertical offsets mean a 45 degree leg. For example, dx = dy
                // = 28 gives a length of about 39.6 px, within tolerance.
                assertEquals(Math.abs(dx), Math.abs(dy), 2);
                // Screen y grows downward: a northward arrow has its legs below the tip.
                assertTrue(reverse ? dy < 0 : dy > 0);
                // The sign of dx records which side of the line the leg lies on.
                sides.add(Integer.signum(dx));
            }
            assertTrue(sides.contains(1) && sides.contains(-1));
        }
    }
}
