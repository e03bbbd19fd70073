package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.R;
import crc.carsapp.modules.restAreas.RestAreaAlbumActivity;
import crc.carsapp.start.MapContents;
import crc.carsapp.testing.BackendRule;

import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rest areas layer, a rest area's marker and its album. */
@RunWith(RobolectricTestRunner.class)
public class RestAreaAlbumTest
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @After
    public void tearDown()
    {
        RootActivityRun.stopAll();
    }

    /**
     * From the start screen, with the device at 41.60,-93.60: the rest areas layer on, the map over
     * the sample data's three rest areas, a tap on Mitchellville's marker (open, with an image).
     */
    static ActivityController<RestAreaAlbumActivity> openAlbum()
    {
        // A start marked as not the first skips the tutorial, leaving the map free to tap.
        RootActivityRun.startedBefore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // This position is where the album's distances by road are measured from.
        RootActivityRun.setDevicePosition(41.60, -93.60);

        RootActivity activity = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(activity);
        LayerAlbumRun.chooseLayer(activity, "Rest Areas");
        // At zoom 10 around this centre, the three rest areas are in view, and that sets the
        // album's page count.
        LayerAlbumRun.moveTo(map, new LatLng(41.63, -93.52), 10);
        // This is Mitchellville's marker.
        LayerAlbumRun.tapMarker(map, new LatLng(41.663, -93.47));
        return LayerAlbumRun.startedScreen(activity, RestAreaAlbumActivity.class);
    }

    private static View page(RestAreaAlbumActivity album)
    {
        // The view is null until the current page's fragment has created it.
        return album.getCurrentItemFragment().getView();
    }

    private static String text(View page, int id)
    {
        return ((TextView)page.findViewById(id)).getText().toString();
    }

    @Test
    public void aRestAreaMarkerOpensItsAlbumOnAPageByTheRestAreasState()
    {
        RestAreaAlbumActivity album = openAlbum().get();
        ViewPager pager = album.findViewById(R.id.album_view_pager);
        // the rest areas in view, opened on the one tapped
        assertEquals(3, pager.getAdapter().getCount());
        View open = page(album);
        assertEquals("Mitchellville Rest Area", text(open, R.id.album_view_title));

        // its image, from the rest area's image URL
        ViewGroup images = open.findViewById(R.id.camera_image_view_container);
        RootActivityRun.waitFor("the image", () -> images.getChildCount() == 1
                && ((ImageView)images.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        // its info panel: the page's template, filled with the amenities and their icons
        WebView info = open.findViewById(R.id.rest_area_info_web_view);
        // The template comes from data loaded with a base URL, not from a page URL.
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("function fillTemplate"));
        List<String> openScripts = LayerAlbumRun.scriptsOnceLoaded(info);
        // The fill is the first script recorded. Slashes in its JSON are escaped as \/.
        String fill = openScripts.get(0);
        assertTrue(fill, fill.startsWith("javascript:fillTemplate(") && fill.contains("\"label\":\"Wi-Fi\"")
                && fill.contains("\"icon\":\"http:\\/\\/localhost:8585\\/icons\\/restAreas\\/amenities\\/wifi.png\""));
        // and its distance from the device by road (the Directions stand-in)
        String distance = "javascript:updateDistanceUI\\(\"[0-9]+\\.[0-9] mi\"\\)";
        // The distance arrives after the fill, so only the last script is checked.
        RootActivityRun.waitFor("the distance", () -> openScripts.get(openScripts.size() - 1).matches(distance));

        // the next is open without images: its place on a satellite map with the map's disclaimer,
        // and its distance
        album.findViewById(R.id.album_next_btn).performClick();
        RootActivityRun.settle();
        View mapPage = page(album);
        assertEquals("Pleasant Hill Truck Parking", text(mapPage, R.id.album_view_title));
        assertEquals(album.getString(R.string.rest_area_satellite_view_disclaimer_text), text(mapPage, R.id.disclaimer_footer));
        GoogleMap[] albumMap = new GoogleMap[1];
        album.getMapFragment().getMapAsync(ready -> albumMap[0] = ready);
        RootActivityRun.waitFor("the rest area on the map", () -> albumMap[0] != null && !MapContents.shapes(albumMap[0], Marker.class).isEmpty());
        // The map type is read from the map's internal field. Hybrid means satellite imagery with
        // labels.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int)MapContents.<Integer>field(albumMap[0], "m_mapType"));
        // LatLng equality is exact, so the marker must sit at the rest area's stored position.
        assertEquals(new LatLng(41.52, -93.502), MapContents.shapes(albumMap[0], Marker.class).get(0).getPosition());
        List<String> scripts = LayerAlbumRun.scriptsOnceLoaded(mapPage.findViewById(R.id.rest_area_info_web_view));
        RootActivityRun.waitFor("the distance", () -> scripts.get(scripts.size() - 1).matches(distance));

        // the first is closed: the closed sign and the closure's message
        album.findViewById(R.id.album_previous_btn).performClick();
        album.findViewById(R.id.album_previous_btn).performClick();
        RootActivityRun.settle();
        View closed = page(album);
        assertEquals("Ankeny Rest Area", text(closed, R.id.album_view_title));
        assertTrue(LayerAlbumRun.texts(closed).contains("CLOSED"));
        assertEquals("Closed for repairs until spring.", text(closed, R.id.status_message_text_view));
    }
}
