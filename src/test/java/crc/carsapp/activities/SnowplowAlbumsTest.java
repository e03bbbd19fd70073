/*
 * Drives the map screen under Robolectric to check the snowplow layers. The first test turns on
 * road conditions and both plow layers and waits for markers at two known coordinates. It then
 * taps each marker, checks the intent the root activity started, builds the album from that intent
 * and inspects its page. The second test stops the screen, runs the plow poll with the network
 * down, restarts the screen, and checks that no dialog shows the cannot-load text and that the
 * plow marker remains. tearDown calls RootActivityRun.stopAll after each test.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import crc.carsapp.R;
import crc.carsapp.fragments.MapManagerFragment;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.snowplows.album.PlowLocationPresentationAlbumActivity;
import crc.carsapp.testing.BackendRule;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The snowplow layers, a plow's camera and a plow's location opened from their markers. */
@RunWith(RobolectricTestRunner.class)
public class SnowplowAlbumsTest
{
    /**
     * As a JUnit class rule it is applied once around all tests of the class, not around each
     * test.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** PLOW-12 of the sample data, on I-80 with a camera. */
    private static final LatLng PLOW_CAMERA = new LatLng(41.624, -93.76);
    /** PLOW-7, on the same road without one. */
    private static final LatLng PLOW_LOCATION = new LatLng(41.621, -93.82);
    /** The icon of the snow on I-80 west of Des Moines, a road condition the plow album shows around a plow. */
    private static final LatLng SNOW = new LatLng(41.62, -93.78);

    @After
    public void tearDown()
    {
        RootActivityRun.stopAll();
    }

    @Test
    public void thePlowLayersShowThePlowsWhoseCameraAndPlaceOpenTheirAlbums()
    {
        RootActivityRun.startedBefore();
        RootActivity activity = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(activity);
        // at this zoom the snow on I-80 is drawn over the plows
        LayerAlbumRun.chooseLayer(activity, "Road Conditions");
        LayerAlbumRun.chooseLayer(activity, "Snowplow Cameras");
        LayerAlbumRun.chooseLayer(activity, "Snowplow Locations");
        // Plow markers come from an asynchronous fetch, so both must exist before a tap can find
        // them.
        RootActivityRun.waitFor("the plows", () -> LayerAlbumRun.markerAt(map, PLOW_CAMERA) != null && LayerAlbumRun.markerAt(map, PLOW_LOCATION) != null);

        // the plow's camera: the image album on its latest image
        LayerAlbumRun.tapMarker(map, PLOW_CAMERA);
        // Tapping a marker only records the started intent; the test builds the album itself from
        // that intent, so the selected id is checked there.
        Intent cameraIntent = LayerAlbumRun.startedFrom(activity, ImageWithLocationAlbumActivity.class);
        assertEquals("PLOW-12", cameraIntent.getStringExtra("selectedId"));
        ImageWithLocationAlbumActivity cameraAlbum = LayerAlbumRun.open(ImageWithLocationAlbumActivity.class, cameraIntent).get();
        View cameraPage = cameraAlbum.getCurrentItemFragment().getView();
        String cameraTitle = ((TextView)cameraPage.findViewById(R.id.album_view_title)).getText().toString();
        assertTrue(cameraTitle, cameraTitle.startsWith("Snowplow Camera I-80: "));
        ViewGroup images = cameraPage.findViewById(R.id.image_view_container);
        // The first image shows the loading drawable until its download answers; waiting for a
        // different resource separates "loaded" from "still loading".
        RootActivityRun.waitFor("the plow's image", () -> {
            ImageView image = (ImageView)images.getChildAt(0);
            return image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.image_loading;
        });
        // After loading, the image must also differ from the unavailable drawable, so a failed
        // download fails here.
        assertTrue(shadowOf(((ImageView)images.getChildAt(0)).getDrawable()).getCreatedFromResId() != R.drawable.image_unavailable);
        cameraAlbum.findViewById(R.id.album_close_btn).performClick();
        // The close button finishes the album, which is why isFinishing is true right after the
        // click.
        assertTrue(cameraAlbum.isFinishing());

        // the plow's place: its page and the road conditions around it
        LayerAlbumRun.tapMarker(map, PLOW_LOCATION);
        Intent plowIntent = LayerAlbumRun.startedFrom(activity, PlowLocationPresentationAlbumActivity.class);
        assertEquals("PLOW-7", plowIntent.getStringExtra("selectedId"));
        PlowLocationPresentationAlbumActivity plowAlbum = LayerAlbumRun.open(PlowLocationPresentationAlbumActivity.class, plowIntent).get();
        // The page fragment may not exist right after setup, so the test waits before reading its
        // view.
        RootActivityRun.waitFor("the page", () -> plowAlbum.getCurrentItemFragment() != null);
        View page = plowAlbum.getCurrentItemFragment().getView();
        assertEquals("I-80: Plow Truck: Applying Sand material", ((TextView)page.findViewById(R.id.album_view_title)).getText().toString());
        // The page text reaches the WebView as HTML data with a base URL, so the shadow's last
        // such load holds the whole page.
        String html = shadowOf((WebView)page.findViewById(R.id.album_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("2 miles east of Waukee") && html.contains("is applying Sand material"));
        GoogleMap smallMap = LayerAlbumRun.mapOf(plowAlbum.getMapFragment());
        // The snow marker on the small map shows that road conditions near the plow are drawn, not
        // just the plow itself.
        RootActivityRun.waitFor("the plow and the snow on the small map", () -> page.findViewById(R.id.mapview_container).getVisibility() == View.VISIBLE
                && LayerAlbumRun.markerAt(smallMap, PLOW_LOCATION) != null && LayerAlbumRun.markerAt(smallMap, SNOW) != null);
    }

    /** A plow poll that fails while the app is in the background shows no dialog there, and the map comes back. */
    @Test
    public void aPlowPollThatFailsInTheBackgroundShowsNothing() throws Exception
    {
        RootActivityRun.startedBefore();
        ActivityController<RootActivity> screen = RootActivityRun.launch();
        RootActivity activity = screen.get();
        GoogleMap map = RootActivityRun.loadedMap(activity);
        LayerAlbumRun.chooseLayer(activity, "Snowplow Locations");
        RootActivityRun.waitFor("the plows", () -> LayerAlbumRun.markerAt(map, PLOW_LOCATION) != null);

        // Pausing and stopping first makes the poll below fail while the activity is in the
        // background.
        screen.pause().stop();
        try (NetworkDown down = new NetworkDown())
        {
            // the polling timer's task (its period is minutes)
            java.lang.reflect.Method poll = MapManagerFragment.class.getDeclaredMethod("fetchSnowplows");
            poll.setAccessible(true);
            poll.invoke(activity.getSupportFragmentManager().findFragmentById(R.id.map));
            // Settling inside the try lets the failed request finish before the network comes
            // back.
            RootActivityRun.settle();
        }
        screen.restart().resume();
        // Settling after resume gives any dialog deferred until the foreground a chance to show.
        RootActivityRun.settle();
        String cannotLoad = activity.getString(R.string.cannot_load_plows_body);
        // Every shown dialog is checked, so the test also passes when no dialog was shown at all.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
        {
            assertFalse(LayerAlbumRun.texts(dialog.getWindow().getDecorView()).contains(cannotLoad));
        }
        // The marker loaded before the failed poll must still be on the map.
        assertTrue(LayerAlbumRun.markerAt(map, PLOW_LOCATION) != null);
    }
}
