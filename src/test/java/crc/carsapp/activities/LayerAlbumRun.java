package crc.carsapp.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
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
 * The way a user reaches an album from the start screen: a layer chosen in the layers menu, the
 * map moved over a marker of it, a tap on the marker's icon, and the screen the app then starts,
 * built from the intent the app made.
 */
final class LayerAlbumRun
{
    /**
     * Only static helpers live here, so the class has no instances.
     */
    private LayerAlbumRun()
    {
    }

    /**
     * Opens the layers menu, taps the layer's row and closes the menu again, once the start's
     * event fetches, which answer in any order, have all landed.
     */
    static void chooseLayer(RootActivity activity, String layerName)
    {
        // The menu's rows are built from what those fetches return, so reading the rows any
        // earlier could miss a layer.
        RootActivityRun.settle();
        StickyListHeadersListView menu = activity.findViewById(R.id.layer_menu);
        // The layer button toggles the menu, so it is pressed only while the menu is closed;
        // pressing it on an open menu would close it.
        if (menu.getVisibility() != View.VISIBLE)
        {
            activity.findViewById(R.id.layer_button).performClick();
        }
        // Rows are inflated fresh through the adapter with no view to reuse, and they are matched
        // by their shown text rather than by the adapter's items.
        ListAdapter adapter = menu.getWrappedList().getAdapter();
        // This stays -1 when no row matches, which the assert below catches. If two rows share the
        // name, the last one wins.
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View row = adapter.getView(i, null, menu.getWrappedList());
            if (layerName.equals(((TextView)row.findViewById(R.id.menu_item_textview)).getText().toString()))
            {
                position = i;
            }
        }
        assertTrue(layerName + " is in the menu", position >= 0);
        // The position is also passed as the row id, and no row view is given.
        menu.getWrappedList().performItemClick(null, position, position);
        // This press closes the menu again, so the method always leaves it closed, whichever state
        // it found.
        activity.findViewById(R.id.layer_button).performClick();
    }

    /** The visible marker drawn at the position, or null. */
    static Marker markerAt(GoogleMap map, LatLng position)
    {
        for (Marker marker : MapContents.shapes(map, Marker.class))
        {
            // Positions match within 1e-6 degrees (about 0.11 m of latitude) rather than exactly.
            // Hidden markers are passed over.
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
        // A one-element array lets the lambda store the map, because captured locals must be
        // effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        RootActivityRun.waitFor("the album's map", () -> {
            // The map is asked for only once the fragment has a view, and on each poll until the
            // callback has delivered it.
            if (map[0] == null && fragment.getView() != null)
            {
                fragment.getMapAsync(googleMap -> map[0] = googleMap);
            }
            return map[0] != null;
        });
        return map[0];
    }

    /** Centres the map on the position at the zoom (as a user's pan and pinch would), then lets the app refetch. */
    static void moveTo(GoogleMap map, LatLng position, float zoom)
    {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        RootActivityRun.settle();
    }

    /** Taps the marker at the position once the map has settled (layer changes redraw markers); returns the marker tapped. */
    static Marker tapMarker(GoogleMap map, LatLng position)
    {
        // Finding the marker, settling, then finding it again is deliberate. A layer change can
        // redraw the markers, and the marker returned must be one drawn after that.
        RootActivityRun.waitFor("the marker at " + position, () -> markerAt(map, position) != null);
        RootActivityRun.settle();
        RootActivityRun.waitFor("the marker at " + position + " redrawn", () -> markerAt(map, position) != null);
        Marker marker = markerAt(map, position);
        // a finger's tap on the map view at the position, apart from the one before (not a double tap)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getDoubleTapTimeout() + 100));
        Point point = map.getProjection().toScreenLocation(position);
        // The projection gives pixels within the map's own view, so the tap goes to that view and
        // not to the window.
        tap(MapContents.viewOf(map), point.x, point.y);
        return marker;
    }

    /** A finger's tap at the point of the view (down, then up 50 ms later). */
    static void tap(View view, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, so they form a single gesture. The 50 ms hold stays
        // well under the long-press timeout.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // The events come from a shared pool and are handed back here. They must not be touched
        // afterwards.
        down.recycle();
        up.recycle();
    }

    /**
     * A finger's tap through the activity's window at the centre of the control on screen, once a
     * page turn has ended; whatever lies on top there takes it.
     */
    static void tapOnScreen(Activity activity, View control)
    {
        // the test host draws no frames, and a pager's page turn ends only in the frames a device draws
        View window = activity.getWindow().getDecorView();
        // The window must already be laid out, because createBitmap rejects a width or height of
        // zero.
        android.graphics.Canvas frame = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // Each round moves the clock a second and then draws. Work that advances only inside a
        // draw sees time pass twice.
        for (int i = 0; i < 2; i++)
        {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            window.draw(frame);
        }
        int[] location = new int[2];
        control.getLocationOnScreen(location);
        // The tap goes to the decor view rather than to the control, so a view lying over the
        // control's centre receives it instead.
        tap(window, location[0] + control.getWidth() / 2f, location[1] + control.getHeight() / 2f);
        // This runs what the tap posted, such as the click a view performs after its up event.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The scripts the app runs in a page of the web view once the page has loaded. The test host's
     * web view loads no page, so the app's own client is told the page finished, as a device's
     * web view would; the scripts it and later callbacks run are kept in the returned list.
     */
    static List<String> scriptsOnceLoaded(WebView webView)
    {
        final List<String> scripts = new ArrayList<>();
        // The app's client is fetched before it is replaced, so it can still be called directly
        // below.
        WebViewClient appClient = shadowOf(webView).getWebViewClient();
        // Each later page start appends its URL to the list. For the app's scripts, that URL is
        // the script text itself.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
            {
                scripts.add(url);
            }
        });
        // These shadow callbacks reach the recording client only. The app's own client hears of
        // the load solely through the next line.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        appClient.onPageFinished(webView, "file://");
        // the web view reports each script from the main looper
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The list is live: later callbacks keep appending to it, and callers poll its last entry.
        return scripts;
    }

    /** The texts shown in the view and its children. */
    static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
        // A text counts only while its view and all its parents are visible. Children are still
        // searched under a hidden parent, but they fail this check.
        if (view instanceof TextView && view.isShown())
        {
            texts.add(((TextView)view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup)
        {
            for (int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
            {
                texts.addAll(texts(((android.view.ViewGroup)view).getChildAt(i)));
            }
        }
        return texts;
    }

    static void assertShows(View view, String text)
    {
        assertTrue("shows \"" + text + "\" among " + texts(view), texts(view).contains(text));
    }

    /** The next screen of the type that the activity started, skipping others (its permission request); null if none. */
    static Intent nextStarted(Activity activity, Class<? extends Activity> type)
    {
        Intent intent;
        // Each call consumes started intents, including the skipped ones, so a later call will not
        // see them again.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
        {
            // Intents without a component are skipped, as are screens of other types.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
            {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the screen of the type that the activity starts next and returns the intent it started it with. */
    static Intent startedFrom(Activity activity, Class<? extends Activity> type)
    {
        final Intent[] started = new Intent[1];
        // The assignment sits inside the condition, so every poll consumes what was started since
        // the previous one.
        RootActivityRun.waitFor(type.getSimpleName(), () -> (started[0] = nextStarted(activity, type)) != null);
        return started[0];
    }

    /** Opens a screen with the intent the app built, as the system would. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent)
    {
        // setup() carries the screen through create, start and resume, and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller;
    }

    /** Waits for the screen of the type that the start screen starts next, and opens it with the app's intent. */
    static <T extends Activity> ActivityController<T> startedScreen(RootActivity activity, Class<T> type)
    {
        return open(type, startedFrom(activity, type));
    }

    /**
     * This list is static and shared by every test, so it stays empty only if closeAll() runs
     * after each one.
     */
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    /** Ends the screens open() opened, so that their cycling timers stop with the test (RootActivityRun.stopAll). */
    static void closeAll()
    {
        for (ActivityController<? extends Activity> controller : OPENED)
        {
            // The lifecycle is walked down in order from the resumed state that setup() left.
            controller.pause().stop().destroy();
        }
        OPENED.clear();
    }
}
