package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import crc.carsapp.R;
import crc.carsapp.modules.rwis.RwisAlbumActivity;
import crc.carsapp.testing.BackendRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The weather stations layer, a station's marker and its album. */
@RunWith(RobolectricTestRunner.class)
public class RwisAlbumTest
{
    /**
     * One backend serves every test in the class.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @After
    public void tearDown()
    {
        // Without this, the screens' timers and fetches would keep running into the next test.
        RootActivityRun.stopAll();
    }

    /** From the start screen: the weather stations layer on, the map over both stations, a tap on the one at Altoona. */
    static ActivityController<RwisAlbumActivity> openAlbum()
    {
        // Must come before launch(), which reads these preferences.
        RootActivityRun.startedBefore();
        RootActivity activity = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(activity);
        LayerAlbumRun.chooseLayer(activity, "Weather Stations");
        // Centred between the two stations at zoom 10, so that both markers are on the map.
        LayerAlbumRun.moveTo(map, new LatLng(41.64, -93.675), 10);
        // The marker is found by its position: the station at Altoona.
        LayerAlbumRun.tapMarker(map, new LatLng(41.6645, -93.52));
        return LayerAlbumRun.startedScreen(activity, RwisAlbumActivity.class);
    }

    /** The field list's rows, each as "name value". */
    private static List<String> rows(ListView fields)
    {
        List<String> rows = new ArrayList<>();
        // getView with a null convertView builds every row afresh, so rows scrolled off screen are
        // read as well.
        for (int i = 0; i < fields.getAdapter().getCount(); i++)
        {
            View row = fields.getAdapter().getView(i, null, fields);
            // trim() drops the trailing space left by a row with an empty value, such as "Show
            // more".
            rows.add((((TextView)row.findViewById(R.id.rwis_station_field_name)).getText() + " "
                    + ((TextView)row.findViewById(R.id.rwis_station_value)).getText()).trim());
        }
        return rows;
    }

    @Test
    public void aStationMarkerOpensItsReportInTheUsersUnitsWithTheNearestCamerasImage()
    {
        RwisAlbumActivity album = openAlbum().get();
        View page = album.getCurrentItemFragment().getView();
        // One page for each of the two stations.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager)album.findViewById(R.id.album_view_pager)).getAdapter().getCount());
        // The message lists the page's texts, so a failure shows what was there instead.
        assertTrue(LayerAlbumRun.texts(page).toString(), LayerAlbumRun.texts(page).contains("I-80: I-80 at Altoona"));

        // the nearby camera's view is stale, so its views are fetched after the page started: the
        // first shows as soon as they land (well before the first cycling tick), the second waits
        ViewGroup images = page.findViewById(R.id.camera_image_view_container);
        RootActivityRun.waitFor("the camera's views", () -> images.getChildCount() > 0);
        assertEquals(2, images.getChildCount());
        assertEquals(View.VISIBLE, images.getChildAt(0).getVisibility());
        // The second view stays GONE until the first cycling tick shows it.
        assertEquals(View.GONE, images.getChildAt(1).getVisibility());

        // the display config's top fields, converted from NTCIP (tenths of a degree Celsius) to its units
        ListView fields = page.findViewById(R.id.data_fields_list_view);
        // For example, 37 °F is about 2.8 °C, which is an NTCIP value of about 28 tenths.
        assertEquals(java.util.Arrays.asList("Air Temperature 37 °F", "Surface Status Dry", "Show more"), rows(fields));
        // Position 2 is the "Show more" row. The id passes the same 2, and no row view is needed.
        fields.performItemClick(null, 2, 2);
        assertEquals(java.util.Arrays.asList("Air Temperature 37 °F", "Surface Status Dry", "Wind Speed 8 mph", "Wind Direction S",
                "Visibility 1 mi", "Precipitation None", "Show less"), rows(fields));
        String updated = ((TextView)page.findViewById(R.id.last_updated_timestamp_view)).getText().toString();
        // The pattern is a 12-hour time in Central time, and it accepts both CST and CDT so the
        // test holds in any season.
        assertTrue(updated, updated.matches("Last updated [0-9]{1,2}:[0-9]{2} [AP]M C[SD]T"));

        // the image of the camera 500 m away (the one 9 km from the other station is too far)
        RootActivityRun.waitFor("the camera's image", () -> images.getChildCount() > 0
                && ((ImageView)images.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
    }
}
