/*
 * Starts the backend on a data file, launches the app's launcher activity under Robolectric, and
 * pumps the main looper until the map first holds shapes plus a settle period, or until the load
 * limit passes. It then draws the activity window, the map's shapes and any shown dialog windows
 * into one bitmap saved as a PNG. The visible texts go to a text file. `drawScreen` and
 * `collectTexts` fill one shared `texts` list, which `start` then extends and writes. The server
 * is stopped in every case, so the port is released even when launching fails.
 */
package crc.carsapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/**
 * The app's start command (README): starts the backend stand-in on its sample data, launches the
 * app through its manifest's launcher intent under Robolectric, lets it load, then writes what is
 * on the screen to target/start-screen.png and its visible texts to target/start-screen.txt.
 * The map stand-in draws only its background, so the markers, lines and areas the app put on the
 * map are drawn over it here, where the map's projection places them.
 *
 * Run with: mvn -B -q test -Dtest=AppStart  (its name keeps it out of the test run)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart
{
    /**
     * Upper bound on the loading wait, in milliseconds. It can be raised from the command line,
     * e.g. `-Dstart.loadMillis=20000`; otherwise it is 10000.
     */
    private static final long LOAD_MILLIS = Long.getLong("start.loadMillis", 10000);
    /**
     * Extra time allowed after the map first shows shapes, so later answers and animations can
     * finish.
     */
    private static final long SETTLE_MILLIS = 1000;

    @Test
    public void start() throws Exception
    {
        // The `start.data` system property picks another data file; without it the server's
        // default file is used.
        String dataFile = System.getProperty("start.data", BackendServer.DEFAULT_DATA_FILE);
        BackendServer server = startServer(new File(dataFile));
        try
        {
            Application app = RuntimeEnvironment.getApplication();
            // Null when no activity in the manifest is declared as the package's launcher entry.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null)
            {
                throw new IllegalStateException("The manifest names no launcher activity");
            }
            // `asSubclass` throws `ClassCastException` if the launcher component is not an
            // `Activity`.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // `setup()` drives the activity through create, start, resume and visible, so it has a
            // laid-out window to draw.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            // Let the app load: its fetches run on their own threads and answer on the main looper.
            // Wait until the map shows what the service sent, then a moment more for the rest.
            long end = System.currentTimeMillis() + LOAD_MILLIS;
            // `Long.MAX_VALUE` marks "map not ready yet", so the loop bound is just `end`. For
            // example, shapes first seen at 3.2 s stop the wait at 4.2 s; no shapes at all stop it
            // at 10 s.
            long settled = Long.MAX_VALUE;
            while (System.currentTimeMillis() < Math.min(end, settled))
            {
                // the looper's clock follows real time, so animations and delayed posts run as on a device
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                // A real sleep gives the fetch threads time to post their answers before the next
                // idle.
                Thread.sleep(50);
                // Checked only until `settled` is first set, so the deadline is not pushed forward
                // on every pass.
                if (settled == Long.MAX_VALUE && activity instanceof FragmentActivity)
                {
                    GoogleMap map = MapContents.mapOf((FragmentActivity)activity);
                    if (map != null && !MapContents.shapes(map).isEmpty())
                    {
                        settled = System.currentTimeMillis() + SETTLE_MILLIS;
                    }
                }
            }

            File target = new File("target");
            // Creates the output directory if needed; an existing directory is left as it is.
            target.mkdirs();
            List<String> texts = new ArrayList<>();
            Bitmap screen = drawScreen(activity, texts);
            try (FileOutputStream out = new FileOutputStream(new File(target, "start-screen.png")))
            {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Robolectric records an activity the app asked to start but does not launch it, so
            // only its name is noted.
            Intent next = shadowOf(activity).peekNextStartedActivity();
            if (next != null && next.getComponent() != null)
            {
                texts.add("[screen started on top: " + next.getComponent().getShortClassName() + "]");
            }
            Files.write(new File(target, "start-screen.txt").toPath(), texts, StandardCharsets.UTF_8);
            System.out.println("Wrote target/start-screen.png and target/start-screen.txt:");
            for (String text : texts)
            {
                System.out.println("  " + text);
            }
        }
        finally
        {
            // Runs even when launching or drawing throws, freeing the port for the next run.
            server.stop();
        }
    }

    /** The port is the one the app's settings name; another run on this machine may hold it for a while. */
    private static BackendServer startServer(File dataFile) throws IOException, InterruptedException
    {
        // Tries up to 60 times, 2 s apart, so about two minutes before the last `BindException`
        // propagates. Other `IOException`s propagate at once.
        for (int attempt = 1; ; attempt++)
        {
            try
            {
                return BackendServer.start(BackendServer.DEFAULT_PORT, dataFile);
            }
            catch (java.net.BindException e)
            {
                if (attempt == 60)
                {
                    throw e;
                }
                System.out.println("Port " + BackendServer.DEFAULT_PORT + " is busy; waiting for it");
                Thread.sleep(2000);
            }
        }
    }

    /** Draws every window, the activity's first and its dialogs over it, and collects their texts. */
    private static Bitmap drawScreen(Activity activity, List<String> texts) throws ReflectiveOperationException
    {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        collectTexts(decor, texts);

        // The map's shapes are drawn over the window but before any dialog, so a dialog's dimming
        // covers them too.
        if (activity instanceof FragmentActivity)
        {
            GoogleMap map = MapContents.mapOf((FragmentActivity)activity);
            if (map != null)
            {
                View mapView = MapContents.viewOf(map);
                drawMap(canvas, map, mapView);
                for (String line : MapContents.describe(map))
                {
                    texts.add("[map] " + line);
                }
            }
        }

        for (View root : rootViews())
        {
            // The activity window is already drawn. Hidden windows are skipped, matched by
            // identity against the decor view.
            if (root == decor || !root.isShown())
            {
                continue;
            }
            // a dialog: dim the screen, then draw the window centred
            canvas.drawColor(0x99000000);
            // A window never laid out is given 9/10 of the screen width and at most its height.
            // For example, a 720 px bitmap gives a 648 px window.
            if (root.getWidth() == 0)
            {
                root.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            int save = canvas.save();
            // Centres the window. For example, (720 − 648) / 2 = 36 px from the left.
            canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
            texts.add("[window]");
            collectTexts(root, texts);
        }
        return bitmap;
    }

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() throws ReflectiveOperationException
    {
        // `WindowManagerGlobal` keeps every attached root view in its private `mViews` list. It is
        // copied so later window changes do not disturb the loop.
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>)views.get(WindowManagerGlobal.getInstance()));
    }

    private static void drawMap(Canvas canvas, GoogleMap map, View mapView)
    {
        // Without a map view the offset stays 0,0 and no clip is set, so shapes are placed
        // relative to the bitmap's corner.
        int[] offset = new int[2];
        if (mapView != null)
        {
            mapView.getLocationInWindow(offset);
        }
        int save = canvas.save();
        canvas.translate(offset[0], offset[1]);
        if (mapView != null)
        {
            // Clips to the map's bounds so projected points outside it do not paint over the rest
            // of the window.
            canvas.clipRect(0, 0, mapView.getWidth(), mapView.getHeight());
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Areas and lines are drawn in a first pass and markers in a second, so markers sit on top
        // whatever order the app added them in.
        for (Object shape : MapContents.shapes(map))
        {
            if (shape instanceof Polygon)
            {
                // Polygon points are read from the `m_points` field. The path is closed so the
                // last point joins the first.
                Path path = path(map, MapContents.<List<LatLng>>field(shape, "m_points"));
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(MapContents.<Integer>field(shape, "m_fillColor"));
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(MapContents.<Integer>field(shape, "m_strokeColor"));
                canvas.drawPath(path, paint);
            }
            else if (shape instanceof Polyline)
            {
                paint.setStyle(Paint.Style.STROKE);
                // Lines narrower than 3 px are drawn at 3 px so they stay visible.
                paint.setStrokeWidth(Math.max(3, ((Polyline)shape).getWidth()));
                paint.setColor(MapContents.<Integer>field(shape, "m_color"));
                canvas.drawPath(path(map, ((Polyline)shape).getPoints()), paint);
            }
        }
        for (Object shape : MapContents.shapes(map))
        {
            if (shape instanceof Marker && ((Marker)shape).isVisible())
            {
                Marker marker = (Marker)shape;
                Point point = map.getProjection().toScreenLocation(marker.getPosition());
                // A marker without an icon bitmap is drawn as a red circle of radius 10 at its
                // position.
                Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
                if (icon != null)
                {
                    // Centres the icon on the marker's screen point.
                    canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight() / 2f, null);
                }
                else
                {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.RED);
                    canvas.drawCircle(point.x, point.y, 10, paint);
                }
            }
        }
        canvas.restoreToCount(save);
    }

    private static Path path(GoogleMap map, List<LatLng> points)
    {
        // Each point is projected to screen pixels: the first starts the path and the others
        // extend it. An empty list gives an empty path.
        Path path = new Path();
        for (int i = 0; i < points.size(); i++)
        {
            Point point = map.getProjection().toScreenLocation(points.get(i));
            if (i == 0)
            {
                path.moveTo(point.x, point.y);
            }
            else
            {
                path.lineTo(point.x, point.y);
            }
        }
        return path;
    }

    private static void collectTexts(View view, List<String> texts)
    {
        // `isShown` is false when the view or any ancestor is not visible, so the whole hidden
        // subtree is skipped.
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView)view).getText();
            // Blank texts are dropped and kept texts are trimmed.
            if (text != null && text.toString().trim().length() > 0)
            {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup)view).getChildAt(i), texts);
            }
        }
    }
}
