/*
 * Each album is started with an intent selecting item "201" after the shared data under its class
 * name is set to null, so it opens with nothing to show. The helper then waits for the message
 * dialog fragment, checks that the dialog shows the album's title string, presses its positive
 * button and waits until the activity is finishing.
 */
package crc.carsapp.activities;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import crc.apikit.SharedDataWrapper;
import crc.carsapp.R;
import crc.carsapp.modules.imageWithLocation.ImageWithLocationAlbumActivity;
import crc.carsapp.modules.presentationEvents.album.PresentationEventAlbumActivity;
import crc.carsapp.modules.snowplows.album.PlowLocationPresentationAlbumActivity;
import crc.uikit.UserMessageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera, event and snowplow albums opened again after the app's process was ended: the items
 * the map handed them are gone, so each says it cannot load and closes when the user answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumsWithoutTheirItemsTest
{
    private static void saysItCannotLoadAndCloses(Class<? extends FragmentActivity> album, int title)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), album);
        intent.putExtra("selectedId", "201");
        // The key passed here is the album's class name, and null under that key is what leaves
        // the album without its items.
        SharedDataWrapper.getInstance().setData(null, album.getName());
        FragmentActivity activity = LayerAlbumRun.open(album, intent).get();
        // The fragment may appear only after setup returns, so it is polled by its tag before the
        // dialog is read from it.
        RootActivityRun.waitFor("the dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("UserMessageDialogFragment") != null);
        AlertDialog dialog = (AlertDialog)((UserMessageDialogFragment)activity.getSupportFragmentManager()
                .findFragmentByTag("UserMessageDialogFragment")).getDialog();
        assertNotNull(dialog);
        LayerAlbumRun.assertShows(dialog.getWindow().getDecorView(), activity.getString(title));
        // The positive button is the user's answer, and the album must react to it by finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RootActivityRun.waitFor("the album to close", ((Activity)activity)::isFinishing);
    }

    @Test
    public void eachAlbumSaysItCannotLoadAndCloses()
    {
        // The three albums run in turn within one test, each with its own key and its own title
        // string.
        saysItCannotLoadAndCloses(ImageWithLocationAlbumActivity.class, R.string.cannot_load_image_with_location_album_title);
        saysItCannotLoadAndCloses(PresentationEventAlbumActivity.class, R.string.cannot_load_event_album_title);
        saysItCannotLoadAndCloses(PlowLocationPresentationAlbumActivity.class, R.string.cannot_load_plow_location_album_title);
    }
}
