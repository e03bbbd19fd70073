package crc.carsapp.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import crc.carsapp.R;
import crc.carsapp.activities.AlbumActivity;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.presentationEvents.album.PresentationEventAlbumActivity;
import crc.carsapp.modules.snowplows.album.PlowLocationPresentationAlbumActivity;
import crc.carsapp.start.MapContents;
import crc.carsapp.testing.BackendRule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Screens of the camera, event and snowplow albums, each opened from its marker on the map as in
 * the tests, written to target/album-*.png with their texts in target/album-*.txt (the host's
 * WebView draws no page, so a page's text is listed from its HTML). The album's map stand-in
 * draws only its background, so its markers and lines are drawn over it.
 *
 * Run with: mvn -B -q test -Dtest=AlbumScreens  (its name keeps it out of the test run)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlbumScreens
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @Test
    public void writeTheAlbums() throws Exception
    {
        RootActivityRun.startedBefore();
        RootActivity activity = RootActivityRun.launch().get();
        GoogleMap map = RootActivityRun.loadedMap(activity);
        AlbumRun.chooseLayer(activity, "Road Conditions");
        AlbumRun.chooseLayer(activity, "Snowplow Cameras");
        AlbumRun.chooseLayer(activity, "Snowplow Locations");
        AlbumRun.chooseLayer(activity, "Cameras");
        activity.findViewById(R.id.layer_button).performClick();
        RootActivityRun.waitFor("the markers", () -> AlbumRun.markerAt(map, new LatLng(41.5915, -93.665)) != null
                && AlbumRun.markerAt(map, new LatLng(41.621, -93.82)) != null);
        RootActivityRun.settle();

        // the crash's event album, then its roadwork page with the camera film strip
        AlbumRun.tapMarker(map, new LatLng(41.5925, -93.65));
        PresentationEventAlbumActivity events = AlbumRun.open(PresentationEventAlbumActivity.class,
                AlbumRun.startedFrom(activity, PresentationEventAlbumActivity.class)).get();
        RootActivityRun.waitFor("the small map", () -> events.getCurrentItemFragment() != null
                && events.getCurrentItemFragment().getView().findViewById(R.id.mapview_container).getVisibility() == View.VISIBLE);
        RootActivityRun.settle();
        write(events, "album-event");
        EventAlbumTest.pageTo(events, "Roadwork");
        RootActivityRun.settle();
        write(events, "album-event-roadwork");

        // the camera album, the map's crash hidden so the camera under it can be tapped
        AlbumRun.chooseLayer(activity, "Incidents");
        activity.findViewById(R.id.layer_button).performClick();
        RootActivityRun.waitFor("the crash to go", () -> AlbumRun.markerAt(map, new LatLng(41.5925, -93.65)) == null);
        AlbumRun.tapMarker(map, new LatLng(41.5915, -93.665));
        ImageWithLocationAlbumActivity cameras = AlbumRun.open(ImageWithLocationAlbumActivity.class,
                AlbumRun.startedFrom(activity, ImageWithLocationAlbumActivity.class)).get();
        RootActivityRun.settle();
        write(cameras, "album-camera");

        // a plow's camera and a plow's place
        AlbumRun.tapMarker(map, new LatLng(41.624, -93.76));
        ImageWithLocationAlbumActivity plowCamera = AlbumRun.open(ImageWithLocationAlbumActivity.class,
                AlbumRun.startedFrom(activity, ImageWithLocationAlbumActivity.class)).get();
        RootActivityRun.settle();
        write(plowCamera, "album-plow-camera");
        AlbumRun.tapMarker(map, new LatLng(41.621, -93.82));
        PlowLocationPresentationAlbumActivity plow = AlbumRun.open(PlowLocationPresentationAlbumActivity.class,
                AlbumRun.startedFrom(activity, PlowLocationPresentationAlbumActivity.class)).get();
        RootActivityRun.waitFor("the small map", () -> plow.getCurrentItemFragment() != null
                && plow.getCurrentItemFragment().getView().findViewById(R.id.mapview_container).getVisibility() == View.VISIBLE);
        RootActivityRun.settle();
        write(plow, "album-plow");
        RootActivityRun.stopAll();
    }

    private static void write(AlbumActivity album, String name) throws Exception
    {
        View decor = album.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        if (album.getMapFragment().getView() != null && album.getMapFragment().getView().isShown())
        {
            GoogleMap map = AlbumRun.mapOf(album.getMapFragment());
            drawMap(canvas, map, album.getMapFragment().getView());
            for (String line : MapContents.describe(map))
            {
                texts.add("[map] " + line);
            }
        }
        File target = new File("target");
        target.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(target, name + ".png")))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(target, name + ".txt").toPath(), texts, StandardCharsets.UTF_8);
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView)view).getText().toString().trim().length() > 0)
        {
            texts.add(((TextView)view).getText().toString().trim());
        }
        if (view instanceof WebView && shadowOf((WebView)view).getLastLoadDataWithBaseURL() != null)
        {
            String html = shadowOf((WebView)view).getLastLoadDataWithBaseURL().data;
            texts.add("[page] " + html.replaceAll("(?s)<script.*?</script>|<style.*?</style>", "").replaceAll("<[^>]*>", " ")
                    .replaceAll("\\s+", " ").trim());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup)view).getChildAt(i), texts);
            }
        }
    }

    private static void drawMap(Canvas canvas, GoogleMap map, View mapView)
    {
        int[] offset = new int[2];
        mapView.getLocationInWindow(offset);
        int save = canvas.save();
        canvas.translate(offset[0], offset[1]);
        canvas.clipRect(0, 0, mapView.getWidth(), mapView.getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Polyline line : MapContents.shapes(map, Polyline.class))
        {
            Path path = new Path();
            for (int i = 0; i < line.getPoints().size(); i++)
            {
                Point point = map.getProjection().toScreenLocation(line.getPoints().get(i));
                if (i == 0)
                {
                    path.moveTo(point.x, point.y);
                }
                else
                {
                    path.lineTo(point.x, point.y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(3, line.getWidth()));
            paint.setColor(MapContents.<Integer>field(line, "m_color"));
            canvas.drawPath(path, paint);
        }
        for (Marker marker : MapContents.shapes(map, Marker.class))
        {
            if (!marker.isVisible())
            {
                continue;
            }
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (icon != null)
            {
                canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight() / 2f, null);
            }
            else
            {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.RED);
                canvas.drawCircle(point.x, point.y, 12, paint);
            }
        }
        canvas.restoreToCount(save);
    }
}
