package crc.carsapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.imageWithLocation.StreamingVideoActivity;
import crc.carsapp.testing.BackendRule;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A camera's album opened from its marker, its pages, views and live video. */
@RunWith(RobolectricTestRunner.class)
public class CameraAlbumTest
{
    /**
     * One backend serves every test in the class.
     */
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    /** Camera 201 of the sample data, I-235 at 42nd St. */
    private static final LatLng CAMERA_201 = new LatLng(41.5915, -93.665);
    /** The HLS playlist of camera 202's stream, which the data names by its f4m manifest. */
    private static final String STREAM_202 = "http://localhost:8585/tgcameras/streams/cam-202/playlist.m3u8";

    @After
    public void tearDown()
    {
        // Stopping every activity keeps one test's screens and map from carrying into the next.
        RootActivityRun.stopAll();
    }

    private static View page(ImageWithLocationAlbumActivity album)
    {
        return album.getCurrentItemFragment().getView();
    }

    private static String title(ImageWithLocationAlbumActivity album)
    {
        return ((TextView)page(album).findViewById(R.id.album_view_title)).getText().toString();
    }

    /** The image view of the page that is shown. */
    private static ImageView shownImage(ImageWithLocationAlbumActivity album)
    {
        // The container holds one image view per view of the camera and shows only one at a time;
        // failing to find a visible one ends the test.
        ViewGroup container = page(album).findViewById(R.id.image_view_container);
        for (int i = 0; i < container.getChildCount(); i++)
        {
            if (container.getChildAt(i).getVisibility() == View.VISIBLE)
            {
                return (ImageView)container.getChildAt(i);
            }
        }
        throw new AssertionError("no image shown");
    }

    private static int resourceOf(ImageView image)
    {
        // Telling images apart by the resource they were made from lets the test recognise the
        // loading and unavailable placeholders.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aCameraMarkerOpensTheCamerasInViewAndTheirVideo()
    {
        RootActivityRun.startedBefore();
        RootActivity activity = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(activity);
        LayerAlbumRun.chooseLayer(activity, "Cameras");
        // the crash on I-235 is drawn over the camera at this zoom
        LayerAlbumRun.chooseLayer(activity, "Incidents");
        RootActivityRun.waitFor("the crash to go", () -> LayerAlbumRun.markerAt(map, new LatLng(41.5925, -93.65)) == null);

        LayerAlbumRun.tapMarker(map, CAMERA_201);
        Intent intent = LayerAlbumRun.startedFrom(activity, ImageWithLocationAlbumActivity.class);
        // The map passes only the camera's id; the album builds its pages from the cameras in
        // view.
        assertEquals("201", intent.getStringExtra("selectedId"));
        ImageWithLocationAlbumActivity album = LayerAlbumRun.open(ImageWithLocationAlbumActivity.class, intent).get();

        // the public cameras in view, the tapped one shown with its image from the service
        ViewPager pager = album.findViewById(R.id.album_view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("I-235: I-235 at 42nd St - I-235 at 42nd St looking east", title(album));
        // The page first shows the loading placeholder, so the wait goes past it before checking
        // that the image is not the unavailable one.
        RootActivityRun.waitFor("the image", () -> shownImage(album).getDrawable() != null && resourceOf(shownImage(album)) != R.drawable.image_loading);
        assertTrue(resourceOf(shownImage(album)) != R.drawable.image_unavailable);
        // A camera with a single still view has neither the cycle button nor the video button.
        assertEquals(View.GONE, page(album).findViewById(R.id.cycle_image_button).getVisibility());
        assertEquals(View.GONE, page(album).findViewById(R.id.load_video_button).getVisibility());

        // sorted by route, the tapped camera is the last; the one before has a stale view, which
        // is fetched again and then shows as unavailable
        assertEquals(View.INVISIBLE, album.findViewById(R.id.album_next_btn).getVisibility());
        album.findViewById(R.id.album_previous_btn).performClick();
        RootActivityRun.waitFor("the stale view", () -> title(album).equals("I-80: I-80 at US 65 - I-80 at US 65 looking east")
                && resourceOf(shownImage(album)) == R.drawable.image_unavailable);

        // the first camera has a still image and a stream, shown in turn
        album.findViewById(R.id.album_previous_btn).performClick();
        RootActivityRun.waitFor("the first page", () -> title(album).startsWith("I-35: I-35 at mile 72"));
        assertEquals(View.INVISIBLE, album.findViewById(R.id.album_previous_btn).getVisibility());
        assertEquals(View.VISIBLE, page(album).findViewById(R.id.cycle_image_button).getVisibility());
        // Cycling shows the still view and the stream's view in turn; the video button appears
        // only while the stream's view is shown.
        RootActivityRun.waitFor("the still view", () -> title(album).endsWith(" - I-35 at mile 72 looking north"));
        assertEquals(View.GONE, page(album).findViewById(R.id.load_video_button).getVisibility());
        RootActivityRun.waitFor("the stream's view", () -> title(album).endsWith(" - I-35 at mile 72 video"));
        assertEquals(View.VISIBLE, page(album).findViewById(R.id.load_video_button).getVisibility());

        // a finger's tap on the cycle button, under the album's own buttons on the screen, stops the cycling
        ImageView cycleButton = page(album).findViewById(R.id.cycle_image_button);
        // A real touch goes through the album's overlapping buttons, so the album must not finish
        // and the button must go back to its start image.
        LayerAlbumRun.tapOnScreen(album, cycleButton);
        assertFalse(album.isFinishing());
        assertEquals(R.drawable.cycle_phase_start, resourceOf(cycleButton));

        // its video plays from the stream's HLS playlist
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_202), new ShadowMediaPlayer.MediaInfo(60000, 0));
        page(album).findViewById(R.id.load_video_button).performClick();
        Intent videoIntent = LayerAlbumRun.startedFrom(album, StreamingVideoActivity.class);
        StreamingVideoActivity video = LayerAlbumRun.open(StreamingVideoActivity.class, videoIntent).get();
        // The play/pause button is shown only once the player has prepared, and it reads "pause"
        // because playback starts by itself.
        RootActivityRun.waitFor("the video", () -> video.findViewById(R.id.play_pause_video).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, video.findViewById(R.id.video_not_available_msg).getVisibility());
        assertEquals(album.getString(R.string.pause_video), ((TextView)video.findViewById(R.id.play_pause_video)).getText().toString());
        LayerAlbumRun.assertShows(video.getWindow().getDecorView(), "I-35: I-35 at mile 72 - I-35 at mile 72 video");
        video.findViewById(R.id.streaming_video_close_btn).performClick();
        assertTrue(video.isFinishing());
    }
}
