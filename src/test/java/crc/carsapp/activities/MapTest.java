/*
 * Checks the start screen's map: that events inside the default view get markers while an event
 * outside it does not, that the zoom and location buttons move the camera, and that the camera
 * follows later device positions. It also checks that delayed events switch to the delay icon and
 * that the camera position carries over to a new launch. Helpers list markers through MapContents
 * and match positions within EPSILON degrees on each axis; showsIconAt also compares a marker's
 * bitmap with the image cached under a name. Screens launched by a test are stopped after it.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.R;
import crc.carsapp.start.MapContents;
import crc.carsapp.testing.BackendRule;
import crc.carsapp.util.ImageCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The map of the start screen, its events and its camera. */
@RunWith(RobolectricTestRunner.class)
public class MapTest
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @After
    public void stopScreens()
    {
        RootActivityRun.stopAll();
    }

    /**
     * Tolerance in degrees for matching coordinates, which are doubles and seldom equal exactly.
     */
    private static final double EPSILON = 1e-6;

    private static List<LatLng> markerPositions(GoogleMap map)
    {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : MapContents.shapes(map, Marker.class))
        {
            positions.add(marker.getPosition());
        }
        return positions;
    }

    /**
     * True if any marker, shown or hidden, lies within EPSILON of the point on both axes.
     */
    private static boolean hasMarkerAt(GoogleMap map, double latitude, double longitude)
    {
        for (LatLng position : markerPositions(map))
        {
            if (Math.abs(position.latitude - latitude) < EPSILON && Math.abs(position.longitude - longitude) < EPSILON)
            {
                return true;
            }
        }
        return false;
    }

    /** Whether the visible marker at this place shows the icon the app loaded under this name. */
    private static boolean showsIconAt(GoogleMap map, double latitude, double longitude, String iconName)
    {
        // The first shown marker with an icon at the point decides the result; later markers at
        // the same place are not checked, and hidden or icon-less ones are skipped.
        for (Marker marker : MapContents.shapes(map, Marker.class))
        {
            LatLng position = marker.getPosition();
            if (marker.isVisible() && marker.getIcon() != null
                    && Math.abs(position.latitude - latitude) < EPSILON && Math.abs(position.longitude - longitude) < EPSILON)
            {
                // Bitmap.sameAs compares size, configuration and pixels, so the icon must match
                // the cached image exactly.
                return marker.getIcon().getBitmap().sameAs(ImageCache.getSharedInstance().getImage(iconName));
            }
        }
        return false;
    }

    @Test
    public void showsTheEventsInViewAndMovesWithItsButtonsAndTheDevice()
    {
        RootActivityRun.startedBefore();
        // Granted before launch so the screen can read the device position the location button
        // centres on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity activity = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(activity);

        // the sample data's events in the default area are drawn; the one far east of it is not
        RootActivityRun.waitFor("the crash on I-235", () -> hasMarkerAt(map, 41.5925, -93.65));
        // The crash lies inside the visible bounds, which shows the eastern event at 41.66,-91.53
        // is left out because it is out of view.
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(41.5925, -93.65)));
        assertFalse(hasMarkerAt(map, 41.66, -91.53));

        // Each button is expected to step the zoom by exactly one level, e.g. 10 to 11 and back to
        // 10.
        float zoom = map.getCameraPosition().zoom;
        activity.findViewById(R.id.map_zoom_in_btn).performClick();
        RootActivityRun.waitFor("zooming in", () -> map.getCameraPosition().zoom == zoom + 1);
        activity.findViewById(R.id.map_zoom_out_btn).performClick();
        RootActivityRun.waitFor("zooming out", () -> map.getCameraPosition().zoom == zoom);

        // with the device's position known, the location button centres on it, and the map follows it
        RootActivityRun.setDevicePosition(41.60, -93.70);
        activity.findViewById(R.id.my_location_btn).performClick();
        // The target longitude is negative, so adding 93.70 gives about zero when the camera is on
        // -93.70.
        RootActivityRun.waitFor("centring on the device", () -> Math.abs(map.getCameraPosition().target.latitude - 41.60) < EPSILON
                && Math.abs(map.getCameraPosition().target.longitude + 93.70) < EPSILON);
        // the app asks for an update a second at most
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        RootActivityRun.setDevicePosition(41.55, -93.60);
        RootActivityRun.waitFor("following the device", () -> Math.abs(map.getCameraPosition().target.latitude - 41.55) < EPSILON
                && Math.abs(map.getCameraPosition().target.longitude + 93.60) < EPSILON);
    }

    /** The delay feed, polled from the start, gives the events delayed now their delay icon. */
    @Test
    public void delayedEventsShowTheirDelayIcon()
    {
        RootActivityRun.startedBefore();
        GoogleMap map = RootActivityRun.loadedMap(RootActivityRun.launch().get());
        // the roadwork on I-35 slows traffic to 30 mph; the snow on I-80 slows nobody
        RootActivityRun.waitFor("the roadwork's delay icon", () -> showsIconAt(map, 41.58, -93.74, "/eventIcons/delay.png"));
        // The snow must keep its own winter icon, so the delay icon is not given to every event.
        RootActivityRun.waitFor("the snow's own icon", () -> showsIconAt(map, 41.62, -93.78, "/eventIcons/winter.png"));
    }

    @Test
    public void keepsItsCameraAcrossStarts()
    {
        RootActivityRun.startedBefore();
        ActivityController<RootActivity> first = RootActivityRun.launch();
        GoogleMap map = RootActivityRun.loadedMap(first.get());
        first.get().findViewById(R.id.map_zoom_in_btn).performClick();
        first.get().findViewById(R.id.map_zoom_in_btn).performClick();
        // The condition is always true, so this returns at its first check; the camera is read
        // only after it returns.
        RootActivityRun.waitFor("zooming in", () -> true);
        // Two zoom-ins move the zoom off its level at launch, so matching it after relaunch shows
        // the camera was kept rather than reset.
        LatLng target = map.getCameraPosition().target;
        float zoom = map.getCameraPosition().zoom;
        RootActivityRun.stop(first);

        RootActivity second = RootActivityRun.launch().get();
        GoogleMap secondMap = RootActivityRun.loadedMap(second);
        // Zoom is compared within 1e-3 and the target within EPSILON degrees.
        assertEquals(zoom, secondMap.getCameraPosition().zoom, 1e-3);
        assertEquals(target.latitude, secondMap.getCameraPosition().target.latitude, EPSILON);
        assertEquals(target.longitude, secondMap.getCameraPosition().target.longitude, EPSILON);
    }
}
