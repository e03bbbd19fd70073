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
 * map moved over a marker of it, a tap on the marker's icon, and the screen the app then starts.
 */
final class LayerAlbumRun
{
    private LayerAlbumRun()
    {
    }

    /** Opens the layers menu, taps the layer's row and closes the menu again. */
    static void chooseLayer(RootActivity activity, String layerName)
    {
        activity.findViewById(R.id.layer_button).performClick();
        StickyListHeadersListView menu = activity.findViewById(R.id.layer_menu);
        ListAdapter adapter = menu.getWrappedList().getAdapter();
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
        menu.getWrappedList().performItemClick(null, position, position);
        activity.findViewById(R.id.layer_button).performClick();
    }

    /** The visible marker at the position, once the app has drawn it. */
    static Marker markerAt(GoogleMap map, LatLng position)
    {
        final Marker[] found = new Marker[1];
        RootActivityRun.waitFor("a marker at " + position, () -> {
            for (Marker marker : MapContents.shapes(map, Marker.class))
            {
                if (marker.isVisible() && Math.abs(marker.getPosition().latitude - position.latitude) < 1e-6
                        && Math.abs(marker.getPosition().longitude - position.longitude) < 1e-6)
                {
                    found[0] = marker;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Centres the map on the position at the zoom (as a user's pan and pinch would), then lets the app refetch. */
    static void moveTo(GoogleMap map, LatLng position, float zoom)
    {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoom));
        RootActivityRun.settle();
    }

    /** A finger's tap on the map view over the marker's position. */
    static void tap(GoogleMap map, Marker marker)
    {
        View view = MapContents.viewOf(map);
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /**
     * The scripts the app runs in a page of the web view once the page has loaded. The test host's
     * web view loads no page, so the app's own client is told the page finished, as a device's
     * web view would; the scripts it and later callbacks run are kept in the returned list.
     */
    static List<String> scriptsOnceLoaded(WebView webView)
    {
        final List<String> scripts = new ArrayList<>();
        WebViewClient appClient = shadowOf(webView).getWebViewClient();
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
            {
                scripts.add(url);
            }
        });
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        appClient.onPageFinished(webView, "file://");
        // the web view reports each script from the main looper
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return scripts;
    }

    /** The texts shown in the view and its children. */
    static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<>();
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

    /** The next screen of the type that the start screen started, skipping others (its permission request); null if none. */
    static Intent nextStarted(RootActivity activity, Class<? extends Activity> type)
    {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
        {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName()))
            {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the screen of the type that the start screen starts next, and starts it with the app's intent. */
    static <T extends Activity> ActivityController<T> startedScreen(RootActivity activity, Class<T> type)
    {
        final Intent[] started = new Intent[1];
        RootActivityRun.waitFor(type.getSimpleName(), () -> (started[0] = nextStarted(activity, type)) != null);
        ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
        OPENED.add(controller);
        return controller;
    }

    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    /** Ends the screens opened from the start screen, then the start screens, so that their timers and fetches stop with the test. */
    static void closeAll()
    {
        for (ActivityController<? extends Activity> controller : OPENED)
        {
            controller.pause().stop().destroy();
        }
        OPENED.clear();
        RootActivityRun.stopAll();
    }
}
