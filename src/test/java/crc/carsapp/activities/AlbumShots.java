package crc.carsapp.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import crc.carsapp.testing.BackendRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Pictures of the albums that the map opens for rest areas, weather stations, signs and static
 * content, and of the statewide messages' list, reached as their tests reach them, written to
 * target/albums/*.png. Web views and the map stand-in draw nothing of their own.
 *
 * Run with: mvn -B -q test -Dtest=AlbumShots  (its name keeps it out of the test run)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlbumShots
{
    @ClassRule
    public static final BackendRule BACKEND = new BackendRule();

    @After
    public void tearDown()
    {
        LayerAlbumRun.closeAll();
    }

    private static void write(Activity activity, String name) throws IOException
    {
        RootActivityRun.settle();
        android.view.View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File directory = new File("target/albums");
        directory.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(directory, name + ".png")))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/albums/" + name + ".png: " + LayerAlbumRun.texts(decor));
    }

    @Test
    public void restArea() throws IOException
    {
        write(RestAreaAlbumTest.openAlbum().get(), "rest-area");
    }

    @Test
    public void weatherStation() throws IOException
    {
        write(RwisAlbumTest.openAlbum().get(), "weather-station");
    }

    @Test
    public void sign() throws IOException
    {
        write(SignsAlbumTest.openAlbum().get(), "sign");
    }

    @Test
    public void staticContent() throws IOException
    {
        write(StaticContentAlbumTest.openAlbum().get(), "static-content");
    }

    @Test
    public void statewideMessages() throws IOException
    {
        RootActivityRun.startedBefore();
        RootActivity activity = RootActivityRun.launch().get();
        RootActivityRun.waitFor("the messages", () -> activity.findViewById(crc.carsapp.R.id.tv_alert).getVisibility() == android.view.View.VISIBLE);
        write(activity, "map-with-messages");
        activity.findViewById(crc.carsapp.R.id.rl_notification).performClick();
        write(Robolectric.buildActivity(crc.carsapp.modules.floodgates.FloodgateActivity.class,
                LayerAlbumRun.nextStarted(activity, crc.carsapp.modules.floodgates.FloodgateActivity.class)).setup().get(), "statewide-messages");
    }
}
