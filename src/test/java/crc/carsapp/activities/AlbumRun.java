package crc.carsapp.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.R;
import crc.carsapp.start.MapContents;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The way a user goes from the start screen's map to an album: layers chosen in the layers menu,
 * a tap on the map where a marker is drawn, and the screen the app then starts, built from the
 * intent the app made.
 */
final class AlbumRun
{
    private AlbumRun()
    {
    }

    /**
     * Taps the named layer in the start screen's layers menu, once the start's event fetches,
     * which answer in any order, have all landed.
     */
    static void chooseLayer(RootActivity activity, String name)
    {
        RootActivityRun.settle();
        StickyListHeadersListView menu = activity.findViewById(R.id.layer_menu);
        if (menu.getVisibility() != View.VISIBLE)
        {
            activity.findViewById(R.id.layer_button).performClick();
        }
        ListAdapter adapter = menu.getWrappedList().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View row = adapter.getView(i, null, menu.getWrappedList());
            if (name.equals(((TextView)row.findViewById(R.id.menu_item_textview)).getText().toString()))
            {
                menu.getWrappedList().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not in the layers menu");
    }

    /** The visible marker drawn at the position, or null. */
    static Marker markerAt(GoogleMap map, LatLng position)
    {
        for (Marker marker : MapContents.shapes(map, Marker.class))
        {
            if (marker.isVisible() && Math.abs(marker.getPosition().latitude - position.latitude) < 1e-6
                    && Math.abs(marker.getPosition().longitude - position.longitude) < 1e-6)
            {
                return marker;
            }
        }
        return null;
    }

    /** The map of an album's map fragment, once it is ready. */
    static GoogleMap mapOf(com.google.android.gms.maps.SupportMapFragment fragment)
    {
        final GoogleMap[] map = new GoogleMap[1];
        RootActivityRun.waitFor("the album's map", () -> {
            if (map[0] == null && fragment.getView() != null)
            {
                fragment.getMapAsync(googleMap -> map[0] = googleMap);
            }
            return map[0] != null;
        });
        return map[0];
    }

    /** Taps the marker at the position once the map has settled (layer changes redraw markers). */
    static void tapMarker(GoogleMap map, LatLng position)
    {
        RootActivityRun.waitFor("the marker at " + position, () -> markerAt(map, position) != null);
        RootActivityRun.settle();
        RootActivityRun.waitFor("the marker at " + position + " redrawn", () -> markerAt(map, position) != null);
        tapMap(map, position);
    }

    /** A finger's tap on the map view at the position, apart from the one before (not a double tap). */
    static void tapMap(GoogleMap map, LatLng position)
    {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout() + 100));
        View view = MapContents.viewOf(map);
        Point point = map.getProjection().toScreenLocation(position);
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Waits for the screen the activity starts and returns the intent it started it with. */
    static Intent startedFrom(Activity activity, Class<? extends Activity> screen)
    {
        RootActivityRun.waitFor(screen.getSimpleName(), () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName());
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens a screen with the intent the app built, as the system would. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        OPENED.add(controller);
        return controller;
    }

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Ends the screens open() opened, so that their cycling timers stop with the test. */
    static void closeAll()
    {
        for (ActivityController<?> controller : OPENED)
        {
            controller.pause().stop().destroy();
        }
        OPENED.clear();
    }

    /** The texts shown in the view and below it. */
    static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
        if (!view.isShown())
        {
            return texts;
        }
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
        {
            texts.add(((TextView)view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
            }
        }
        return texts;
    }

    static void assertShows(View view, String text)
    {
        assertTrue("shows \"" + text + "\" among " + texts(view), texts(view).contains(text));
    }
}
