/*
 * Drives the map screen under Robolectric: it taps the marker at a fixed crash position, checks
 * the intent that starts the event album, and opens the album from that same intent. It then walks
 * the album's pages with the previous and next buttons, reading each page's title, HTML, small
 * map, film strip and background. Every static helper reads the album's current item fragment, so
 * each helper is only usable after a wait has seen that fragment non-null. The second test routes
 * HTTP through a refusing proxy while the marker is tapped and waits until the shown progress
 * dialogs have closed.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import crc.carsapp.R;
import crc.carsapp.modules.presentationEvents.album.PresentationEventAlbumActivity;
import crc.carsapp.modules.presentationEvents.models.PresentationEventItem;
import crc.carsapp.start.MapContents;
import crc.carsapp.testing.BackendRule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** An event's album opened from its marker on the map. */
@RunWith(RobolectricTestRunner.class)
public class EventAlbumTest
{
    /**
     * A ClassRule wraps the whole class once, so all tests share one backend.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** The crash on I-235 of the sample data. */
    private static final LatLng CRASH = new LatLng(41.5925, -93.65);

    /**
     * Runs after every test, whether it passed or failed, so activities one test launched do not
     * carry over into the next.
     */
    @After
    public void tearDown()
    {
        RootActivityRun.stopAll();
    }

    /**
     * Throws NullPointerException while no page fragment exists yet, so callers first wait for
     * getCurrentItemFragment to be non-null.
     */
    static View page(PresentationEventAlbumActivity album)
    {
        return album.getCurrentItemFragment().getView();
    }

    static String title(PresentationEventAlbumActivity album)
    {
        return ((TextView)page(album).findViewById(R.id.album_view_title)).getText().toString();
    }

    /**
     * Robolectric's shadow records the last loadDataWithBaseURL call; the result is null until one
     * is made, which openCrashAlbum waits on.
     */
    static ShadowWebView.LoadDataWithBaseURL html(PresentationEventAlbumActivity album)
    {
        return shadowOf((WebView)page(album).findViewById(R.id.album_webview)).getLastLoadDataWithBaseURL();
    }

    /** The page's event as the system gives it back from the page's saved arguments, after it ended the app. */
    static PresentationEventItem restoredItem(PresentationEventAlbumActivity album)
    {
        // Writes the arguments to a Parcel and reads them back, so the event goes through the same
        // marshalling as when the system recreates the fragment.
        Parcel parcel = Parcel.obtain();
        album.getCurrentItemFragment().getArguments().writeToParcel(parcel, 0);
        // Rewinds to the start; without it readBundle would read from the end of what was just
        // written.
        parcel.setDataPosition(0);
        // The event's class loader lets the bundle unparcel PresentationEventItem values.
        Bundle restored = parcel.readBundle(PresentationEventItem.class.getClassLoader());
        parcel.recycle();
        // The argument key is not used here: the first value that is a PresentationEventItem is
        // returned.
        for (String key : restored.keySet())
        {
            if (restored.get(key) instanceof PresentationEventItem)
            {
                return (PresentationEventItem)restored.get(key);
            }
        }
        throw new AssertionError("no event in " + restored.keySet());
    }

    /** Pages through the album with its buttons to the event of the title. */
    static void pageTo(PresentationEventAlbumActivity album, String title)
    {
        // Rewinds to the first page, so the forward search below covers the whole album whatever
        // page is current.
        View previous = album.findViewById(R.id.album_previous_btn);
        while (previous.getVisibility() == View.VISIBLE)
        {
            previous.performClick();
            // Each click replaces the page, so the loop waits for a current fragment before
            // checking the button again.
            RootActivityRun.waitFor("the page before", () -> album.getCurrentItemFragment() != null);
        }
        View next = album.findViewById(R.id.album_next_btn);
        // The assert ends the loop with a message on the last page instead of clicking a hidden
        // next button forever.
        while (!title(album).equals(title))
        {
            assertEquals(title + " is in the album", View.VISIBLE, next.getVisibility());
            next.performClick();
            RootActivityRun.waitFor("the next page", () -> album.getCurrentItemFragment() != null);
        }
    }

    /** Opens the album of the crash on I-235 from its marker, as the user does. */
    static PresentationEventAlbumActivity openCrashAlbum()
    {
        RootActivityRun.startedBefore();
        RootActivity activity = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(activity);
        // Tapping CRASH must select evt-101, which the intent carries as selectedId.
        LayerAlbumRun.tapMarker(map, CRASH);
        Intent intent = LayerAlbumRun.startedFrom(activity, PresentationEventAlbumActivity.class);
        assertEquals("evt-101", intent.getStringExtra("selectedId"));
        // The album is built from the captured intent, as the system would start it.
        PresentationEventAlbumActivity album = LayerAlbumRun.open(PresentationEventAlbumActivity.class, intent).get();
        // Waits for both the fragment and its HTML, so callers can read title and html at once.
        RootActivityRun.waitFor("the page", () -> album.getCurrentItemFragment() != null && html(album) != null);
        return album;
    }

    @Test
    public void anEventMarkerOpensTheEventsInViewWithTheirPageMapAndCameras()
    {
        PresentationEventAlbumActivity album = openCrashAlbum();
        // containsAll allows further classifications; only these three must be present.
        assertTrue(album.getEventClassifications().containsAll(Arrays.asList("incidents", "roadwork", "closures")));

        // the crash: its page and its place on the small map; no camera is on its stretch of road
        assertEquals("Crash", title(album));
        // With the asset folder as base URL, relative references in the HTML resolve to bundled
        // assets.
        assertEquals("file:///android_asset/", html(album).baseUrl);
        assertTrue(html(album).data, html(album).data.contains("A crash blocks the right lane of I-235 westbound near 42nd Street."));
        assertTrue(html(album).data, html(album).data.contains("State Department of Transportation"));
        GoogleMap smallMap = LayerAlbumRun.mapOf(album.getMapFragment());
        RootActivityRun.waitFor("the small map", () -> page(album).findViewById(R.id.mapview_container).getVisibility() == View.VISIBLE
                && LayerAlbumRun.markerAt(smallMap, CRASH) != null);
        // GONE, not INVISIBLE: with no camera the strip takes no space.
        assertEquals(View.GONE, page(album).findViewById(R.id.recycler_view).getVisibility());

        // the roadwork on I-35, with the camera on its stretch in the film strip
        pageTo(album, "Roadwork");
        RecyclerView filmStrip = page(album).findViewById(R.id.recycler_view);
        RootActivityRun.waitFor("the film strip", () -> filmStrip.getVisibility() == View.VISIBLE && filmStrip.getAdapter().getItemCount() == 1);
        // Checks that the images survive the parcel round trip, not only the live event.
        assertTrue("the camera's images after a restore", restoredItem(album).hasImages());

        // the road closure, a high-impact event, with its detour on the small map
        pageTo(album, "Road closed");
        // The cast requires the page background to be a ColorDrawable.
        assertEquals(album.getColor(R.color.album_background_high_impact), ((ColorDrawable)page(album).getBackground()).getColor());
        // List.equals compares point by point and in order, so a reversed or rounded detour would
        // not match.
        List<LatLng> detour = Arrays.asList(new LatLng(41.5, -93.5), new LatLng(41.51, -93.53), new LatLng(41.54, -93.53), new LatLng(41.55, -93.5));
        // The polylines may come after the page shows, so the search is repeated inside the wait.
        RootActivityRun.waitFor("the detour", () -> {
            for (Polyline line : MapContents.shapes(smallMap, Polyline.class))
            {
                if (line.getPoints().equals(detour))
                {
                    return true;
                }
            }
            return false;
        });
    }

    /** With the network down, the progress dialog of a tapped event closes when its album can't load. */
    @Test
    public void anEventAlbumThatCannotLoadClosesItsProgressDialog() throws Exception
    {
        RootActivityRun.startedBefore();
        RootActivity activity = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(activity);
        // try-with-resources restores the previous ProxySelector even if the wait fails.
        try (NetworkDown down = new NetworkDown())
        {
            LayerAlbumRun.tapMarker(map, CRASH);
            RootActivityRun.waitFor("the progress dialog closed", () -> {
                // Only progress dialogs count, and at least one must have been shown, so a dialog
                // that never appeared does not pass as closed.
                List<Dialog> progress = ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog).collect(Collectors.toList());
                return !progress.isEmpty() && progress.stream().noneMatch(Dialog::isShowing);
            });
        }
    }
}
