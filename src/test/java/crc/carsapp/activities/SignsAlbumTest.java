package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import crc.carsapp.R;
import crc.carsapp.modules.signs.SignsAlbumActivity;
import crc.carsapp.start.MapContents;
import crc.carsapp.testing.BackendRule;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The message signs layer; an inactive sign's info window, an active sign's album. */
@RunWith(RobolectricTestRunner.class)
public class SignsAlbumTest
{
    /**
     * Set up once for all the class's tests.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @After
    public void tearDown()
    {
        // Stops every screen so none carries into the next test.
        RootActivityRun.stopAll();
    }

    /**
     * From the start screen: the message signs layer on, the map over the sample data's two signs,
     * a tap on the blank one (its info window opens, no album), then on the one with a message.
     */
    static ActivityController<SignsAlbumActivity> openAlbum()
    {
        // Marks the app as started before, so no onboarding or disclaimer gets in the way.
        RootActivityRun.startedBefore();
        RootActivity activity = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(activity);
        LayerAlbumRun.chooseLayer(activity, "Message Signs");
        LayerAlbumRun.moveTo(map, new LatLng(41.57, -93.69), 10);

        Marker blank = LayerAlbumRun.tapMarker(map, new LatLng(41.54, -93.76));
        // Compared by identity, so the info window must be on this very marker.
        RootActivityRun.waitFor("the info window", () -> MapContents.field(map, "m_infoWindowMarker") == blank);
        assertEquals("I-35 NB at mile 70", blank.getTitle());
        assertEquals(activity.getString(R.string.sign_not_active), blank.getSnippet());
        // Null means the blank sign started no album.
        assertNull(LayerAlbumRun.nextStarted(activity, SignsAlbumActivity.class));

        // zoomed in, clear of the crash's icon beside it
        LatLng message = new LatLng(41.5935, -93.628);
        LayerAlbumRun.moveTo(map, message, 14);
        LayerAlbumRun.tapMarker(map, message);
        return LayerAlbumRun.startedScreen(activity, SignsAlbumActivity.class);
    }

    @Test
    public void aBlankSignShowsItsInfoWindowAndASignWithAMessageOpensItsPagesInTurn()
    {
        SignsAlbumActivity album = openAlbum().get();
        TextView text = album.getCurrentItemFragment().getView().findViewById(R.id.sign_text);
        assertEquals("CRASH AHEAD\nAT 42ND ST\nRIGHT LANE CLOSED", text.getText().toString());
        // the sign's font, from the app's assets
        assertNotNull(text.getTypeface());
        // The pages turn on their own. Waiting for the first page again shows the album loops
        // rather than stopping on the last.
        RootActivityRun.waitFor("the second page", () -> "DOWNTOWN\n8 MIN".equals(text.getText().toString()));
        RootActivityRun.waitFor("the first page again", () -> text.getText().toString().startsWith("CRASH AHEAD"));
    }
}
