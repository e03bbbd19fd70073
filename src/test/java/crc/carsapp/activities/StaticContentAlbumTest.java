/*
 * Opens a weigh station's album from the start screen and checks its web page. It checks the
 * title, the map region, the template the page's script fills, the distance shown when the device
 * position is set, and the dialog shown when it is not. Each test goes through openAlbum(), which
 * stores the earlier-start flags, grants fine location, turns the layer on, centres the map on the
 * station and taps its marker. The page's JavaScript bridge is reached through the WebView
 * shadow's interface named "Android", so the test can make the calls the page's script would make
 * directly, including after the album has closed.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import crc.carsapp.R;
import crc.carsapp.modules.staticContent.StaticContentAlbumActivity;
import crc.carsapp.modules.staticContent.StaticContentAlbumItemFragment;
import crc.carsapp.testing.BackendRule;

import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A static content layer (the weigh stations), an item's marker and its album. */
@RunWith(RobolectricTestRunner.class)
public class StaticContentAlbumTest
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @After
    public void tearDown()
    {
        RootActivityRun.stopAll();
    }

    /** From the start screen: the weigh stations layer on, a tap on the one on I-80. */
    static ActivityController<StaticContentAlbumActivity> openAlbum()
    {
        RootActivityRun.startedBefore();
        // With the permission granted, an unknown position leads to the cannot-find-location
        // dialog rather than a permission message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootActivity activity = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(activity);
        LayerAlbumRun.chooseLayer(activity, "Weigh Stations");
        // One point serves as both the camera centre and the tap target; at zoom 13 the marker
        // sits at the map's centre.
        LatLng station = new LatLng(41.64, -93.7);
        LayerAlbumRun.moveTo(map, station, 13);
        LayerAlbumRun.tapMarker(map, station);
        return LayerAlbumRun.startedScreen(activity, StaticContentAlbumActivity.class);
    }

    /** With the device's position known, the page that opened shows its distance by road (the Directions stand-in). */
    @Test
    public void theOpenedItemShowsItsDistanceFromTheDevice()
    {
        // Set before the album opens, so the location manager already has a fix when the page asks
        // for the distance.
        RootActivityRun.setDevicePosition(41.60, -93.60);
        StaticContentAlbumActivity album = openAlbum().get();
        List<String> scripts = LayerAlbumRun.scriptsOnceLoaded(album.getCurrentItemFragment().getView().findViewById(R.id.static_content_webview));
        // The last loaded script is polled, so the check passes once the newest one is the
        // distance update, with one decimal place, e.g. "12.3 mi".
        RootActivityRun.waitFor("the distance", () -> scripts.get(scripts.size() - 1).matches("javascript:updateDistanceUI\\(\"[0-9]+\\.[0-9] mi\"\\)"));
    }

    /** The device's position unknown. */
    @Test
    public void anItemsMarkerOpensItsSectionsAndAskingForTheDistanceWithoutAPositionTellsSo()
    {
        StaticContentAlbumActivity album = openAlbum().get();
        View page = album.getCurrentItemFragment().getView();
        assertEquals("I-80 Weigh Station", ((TextView)page.findViewById(R.id.album_view_title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.map_region).getVisibility());

        // the page's template filled with the item's sections
        WebView sections = page.findViewById(R.id.static_content_webview);
        // The loaded template holds the call its distance link makes, which reaches
        // requestUserLocation through the "Android" bridge.
        assertTrue(shadowOf(sections).getLastLoadDataWithBaseURL().data.contains("Android.requestUserLocation()"));
        String fill = LayerAlbumRun.scriptsOnceLoaded(sections).get(0);
        // The first script fills the template with the item's sections as JSON; the Hours section
        // enables the distance UI and lists its opening times.
        assertTrue(fill, fill.startsWith("javascript:fillTemplate([{\"title\":\"Hours\",\"displayDistanceUI\":true,")
                && fill.contains("{\"label\":\"Open\",\"value\":\"6 AM to 10 PM\"}"));

        // the page's distance link, with no position known
        ((StaticContentAlbumItemFragment)shadowOf(sections).getJavascriptInterface("Android")).requestUserLocation();
        // The dialog comes from posted work, so the main looper has to run before it exists.
        RootActivityRun.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The title tells the user the position is unknown, not that permission is missing.
        assertEquals(album.getString(R.string.cannot_find_location_title), shadowOf(dialog).getTitle().toString());
    }

    /** The page's script asks for the distance after the user has left the album: nothing happens. */
    @Test
    public void askingForTheDistanceAfterTheAlbumClosedDoesNothing()
    {
        // The bridge object is kept before the album closes, so it can still be called afterwards.
        WebView sections = openAlbum().get().getCurrentItemFragment().getView().findViewById(R.id.static_content_webview);
        StaticContentAlbumItemFragment script = (StaticContentAlbumItemFragment)shadowOf(sections).getJavascriptInterface("Android");
        LayerAlbumRun.closeAll();
        // The test has no assertion: it passes as long as this call throws nothing once the album
        // is gone.
        script.requestUserLocation();
    }
}
